/*
 * One-record list that showStatus queues on the finish screen through addPending, carrying the
 * status text as the record's second argument.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.RecordEntry;

class StatusMessageList extends Vector<RecordEntry> {
    final PhotoInspectionProcessor owner;
    final String message;

    StatusMessageList(PhotoInspectionProcessor owner, String message) {
        super();
        this.owner = owner;
        this.message = message;
        this.add(new RecordEntry("1", message, -1, (byte) 2, 0, 0, "", 0));
    }
}
