package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.taxi.driver.cache.RecordTable;

/**
 * Callbacks for showing messages, getting the RecordTable, hiding progress and finishing.
 */
public interface ScreenCallbacks {
    void showMessage(String text, int messageType);

    RecordTable getStateMachine();

    void hideProgress();

    void onFinish();
}
