/*
 * A dialog preference that picks an integer in a min..max range with a seek bar and stores it as
 * an int. Bar progress runs from 0 to max - min and is shifted by minValue in both directions.
 * selectedValue follows the bar, while currentValue is the value the dialog opens at. The view is
 * built in code and loaded from the persisted value; the positive button persists selectedValue
 * and then notifies the change listener.
 */
package ru.calbeto.taxi.driver.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
    private TextView messageView;
    private TextView valueView;
    private SeekBar seekBar;

    private Context context;

    private String suffix;
    private String dialogMessage;
    private int currentValue = 0;
    private int selectedValue = 0;
    private int minValue;
    private int maxValue;
    private int defaultValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // The message may be a string resource reference or literal text. A resource id of 0 means
        // the attribute is plain text or absent, so the raw value is used, and that may be null.
        int dialogMessageAttributeValue = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageAttributeValue == 0) {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = context.getString(dialogMessageAttributeValue);
        }

        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "min", 0);
        // The default is raised to at least min: with min 5 and a declared default of 2 it becomes
        // 5.
        defaultValue = Math.max(minValue, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0));
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public int getPersistedValue() {
        return getPersistedInt(defaultValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Example: min 5, max 30 and currentValue 15 give a bar maximum of 25 and progress 10.
        this.seekBar.setMax(this.maxValue - this.minValue);
        this.seekBar.setProgress(this.currentValue - this.minValue);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button stores and reports the value; any other button leaves the
        // persisted value alone.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (shouldPersist()) {
                persistInt(this.selectedValue);
            }

            callChangeListener(this.selectedValue);
        }
        super.onClick(dialog, which);
    }

    @Override
    protected View onCreateDialogView()
    {
        int paddingPx;
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        paddingPx = 6;
        layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        messageView = new TextView(context);

        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }

        layout.addView(messageView);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);
        seekBar = new SeekBar(context);
        // The listener is attached before setProgress below, so a progress change made there
        // reaches onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The stored value is read each time the view is built, falling back to the clamped
        // default. selectedValue starts equal to it, so confirming without moving the bar stores
        // the same value.
        if (shouldPersist()) {
            currentValue = getPersistedInt(Math.max(minValue,defaultValue));
            selectedValue = currentValue;
        }
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromTouch)
    {
        // Maps progress back to a value: min 5 and progress 10 give 15. The suffix is appended
        // with no separator, so a suffix of "km" shows "15km".
        selectedValue = minValue + newValue;
        String amountHuman = String.valueOf(selectedValue);
        valueView.setText(suffix == null ? amountHuman : amountHuman.concat(suffix));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the value comes from storage with the field default as fallback, or 0
        // when not persisting. Otherwise the default supplied by the framework, which shadows the
        // field here, is cast to Integer.
        int i = 0;
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            if (shouldPersist()) {
                i = getPersistedInt(this.defaultValue);
            }
            currentValue = i;
            selectedValue = i;
            return;
        }

        Integer intValue = (Integer) defaultValue;
        currentValue = intValue;
        selectedValue = intValue;
    }

}
