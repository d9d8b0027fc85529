/*
 * Empty marker type; TerminalMonitor only stores one for its subclasses.
 */
package ru.calbeto.event;

public interface MonitorCallback {
}
