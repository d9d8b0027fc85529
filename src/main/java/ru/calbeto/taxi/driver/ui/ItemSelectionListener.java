package ru.calbeto.taxi.driver.ui;

/**
 * Receives selection-by-position, click and versioned change events for list items.
 */
public interface ItemSelectionListener {

    void onItemSelected(int position);
    void onItemClicked(TimerRecord parkingData);
    void onItemChanged(TimerRecord parkingData, int version);

}
