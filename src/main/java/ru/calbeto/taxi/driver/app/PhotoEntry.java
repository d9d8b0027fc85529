/*
 * Upload state of one taken photo: its file path, the current upload request id (0 means none sent
 * yet), and flags set by the processor's response and error callbacks.
 */
package ru.calbeto.taxi.driver.app;

class PhotoEntry {
    final PhotoInspectionProcessor owner;
    public boolean failed;
    public String path;
    public boolean confirmed;
    public long uploadId;

    public PhotoEntry(PhotoInspectionProcessor owner, String path) {
        this.owner = owner;
        this.path = path;
        this.confirmed = false;
        this.uploadId = 0L;
    }
}
