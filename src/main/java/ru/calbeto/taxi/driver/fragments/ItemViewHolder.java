/*
 * Holds one form row's widgets so a recycled row can be rebound without searching it again. Only
 * the widgets for that row's type are set.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class ItemViewHolder {
    TextView caption;
    EditText valueEdit;
    CheckBox valueCheck;
    View delimiter;
    TextView groupTitle;
    TextView rangeLeft;
    TextView rangeRight;
    TextView selectorValue;
    SeekBar rangeBar;
}
