package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.taxi.driver.cache.RecordTable;

/**
 * Callbacks for showing messages, getting the district table, hiding progress and requesting the
 * areas.
 */
public interface ScreenCallbacks {
    void showMessage(String text, int messageType);

    RecordTable getDistrictTable();

    void hideProgress();

    void requestAreas();
}
