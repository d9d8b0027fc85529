package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.taxi.driver.cache.RecordTable;

/**
 * Callbacks for selecting a zone, getting the district table, hiding progress and requesting the
 * areas.
 */
public interface ScreenCallbacks {
    void selectZone(String zoneId, int commandId);

    RecordTable getDistrictTable();

    void hideProgress();

    void requestAreas();
}
