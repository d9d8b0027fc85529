/*
 * Checked exception that carries a message and a numeric code; the no-argument constructor leaves
 * the code at 0.
 */
package ru.calbeto.connection;

public class ConnectionException extends Exception {

    int errorCode;

    public ConnectionException() {
    }

    public ConnectionException(String txt, int code) {
        super(txt);
        errorCode = code;
    }
}
