/*
 * Mutable pair of a timestamp and text, stored as given.
 */
package ru.calbeto.tasks.messages;

public class LogEntry {
    public long timestamp;
    public String text;

    public LogEntry(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}
