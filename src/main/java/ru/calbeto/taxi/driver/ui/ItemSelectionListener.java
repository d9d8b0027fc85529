package ru.calbeto.taxi.driver.ui;

/**
 * Receives selection-by-position, click and change-by-position events for list items.
 */
public interface ItemSelectionListener {

    void onItemSelected(int position);
    void onItemClicked(TimerRecord timer);
    void onItemChanged(TimerRecord timer, int position);

}
