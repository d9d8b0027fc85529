/*
 * A single stop method; TaskScheduler implements it by cancelling its timer.
 */
package ru.calbeto.event;

public interface Stoppable {

    public void stop();
}
