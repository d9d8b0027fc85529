/*
 * Hands out increasing ids starting at 1; once the counter passes Long.MAX_VALUE - 10 it restarts
 * at 1.
 */
package ru.calbeto.http.request;

public final class IdGenerator {
    static long counter = 0;
    static Object lock = new Object();
    public static synchronized long nextId() {
        if (counter > Long.MAX_VALUE - 10) {
            counter = 0;
        }
        return ++counter;
    }
}
