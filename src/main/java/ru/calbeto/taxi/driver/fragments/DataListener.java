/*
 * Callback told which command fragment has its data ready.
 */
package ru.calbeto.taxi.driver.fragments;

public interface DataListener {

    void onDataReady(BaseCommandFragment sender);
}
