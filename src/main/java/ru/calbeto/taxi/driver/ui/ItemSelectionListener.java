package ru.calbeto.taxi.driver.ui;

/**
 * Receives selection, click-by-position and versioned change events for list items.
 */
public interface ItemSelectionListener {

    void onItemSelected(TimerRecord parkingData);
    void onItemClicked(int position);
    void onItemChanged(TimerRecord parkingData, int version);

}
