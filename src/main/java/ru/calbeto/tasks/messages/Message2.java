/*
 * Message with an integer code and an optional payload; neither constructor sets extra, so it
 * starts at 0.
 */
package ru.calbeto.tasks.messages;

public class Message2 {

    public int code;
    public Object payload;
    public int extra;

    public Message2(int code) {
        this(code, null);
    }

    public Message2(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
