/*
 * Writes a range row's seek bar position into its RangedIntSetting when the user lets go of the
 * bar, then refreshes the caption of that row.
 */
package ru.calbeto.taxi.driver.fragments;

import android.widget.SeekBar;
import android.widget.TextView;

import ru.calbeto.taxi.driver.util.ErrorLog;

class RangeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final InputItemAdapter adapter;
    SeekBar seekBar;

    public RangeSeekBarListener(InputItemAdapter adapter,
                                SeekBar seekBar) {
        this.adapter = adapter;
        this.seekBar = seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar eventBar) {
        // The id comes from the bar given at construction, which getView set to the row position.
        int id = seekBar.getId();
        if (id < this.adapter.items.size()) {
            try {
                ru.calbeto.taxi.driver.ui.RangedIntSetting item = (ru.calbeto.taxi.driver.ui.RangedIntSetting) this.adapter.items.elementAt(id);
                // Progress is an offset from min. For example, min 10 with progress 15 stores 25.
                item.setValue(Integer.valueOf(item.min + eventBar.getProgress()));

                TextView caption = (TextView) eventBar.getTag();
                caption.setText(String.format("%s: %d", item.getName(), item.getValue()));
            } catch (Exception e) {
                // Errors are logged, not thrown, for example when the caption tag or the item cast
                // fails.
                ErrorLog.log("Ошибка при обновлении элемента", e);
            }

        }
    }
}
