package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.ui.OrderItem;

/**
 * Finish screen of the inspection. isAllowed accepts only action 7 and refuses every other action
 * while the screen is shown.
 */
class PhotoInspectionScreen extends OrderItem {
    final PhotoInspectionProcessor owner;

    public PhotoInspectionScreen(PhotoInspectionProcessor owner, boolean z, int i, String title, Vector items, Vector vector1, Vector vector2, int i1, Vector vector3, Hashtable hashtable, String s1, int i2, short s2, int i3, short s3, int i4, boolean z1, boolean z2, byte b1) {
        super(z, i, title, items, vector1, vector2, i1, vector3, hashtable, s1, i2, s2, i3, s3, i4, z1, z2, b1);
        this.owner = owner;
    }

    @Override
    public boolean isAllowed(int action) {
        return action == 7;
    }
}
