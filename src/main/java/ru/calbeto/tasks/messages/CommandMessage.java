/*
 * A plain holder with public, non-final fields. The constructor sets all three and nothing here
 * checks them, so seconds may be zero or negative.
 */
package ru.calbeto.tasks.messages;

/**
 * Payload of UI messages 800 and 8000: a message box with a title and text that closes itself
 * after the given seconds.
 */
public class CommandMessage {
    public String title;
    public String text;
    public int seconds;

    public CommandMessage(String title, String text, int seconds) {
        this.title = title;
        this.text = text;
        this.seconds = seconds;
    }
}
