/*
 * Finish screen the processor opens: an OrderItem built from the same arguments as its superclass,
 * holding the processor, whose isAllowed accepts only action code 7 and refuses every other
 * action.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.ui.OrderItem;

class PhotoInspectionScreen extends OrderItem {
    final PhotoInspectionProcessor owner;

    public PhotoInspectionScreen(PhotoInspectionProcessor owner, boolean locked, int id, String title, Vector items, Vector stops, Vector actions, int options, Vector hiddenCodes, Hashtable resourceMap, String style, int codeId, short lockedCode1, int lockedValue1, short lockedCode2, int lockedValue2, boolean canSend, boolean locked2, byte kind) {
        super(locked, id, title, items, stops, actions, options, hiddenCodes, resourceMap, style, codeId, lockedCode1, lockedValue1, lockedCode2, lockedValue2, canSend, locked2, kind);
        this.owner = owner;
    }

    @Override
    public boolean isAllowed(int action) {
        return action == 7;
    }
}
