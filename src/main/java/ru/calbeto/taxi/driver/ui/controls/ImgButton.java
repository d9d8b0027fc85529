/*
 * Button that shows one drawable resource above its caption, sized to the drawable's own bounds.
 */
package ru.calbeto.taxi.driver.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A command button: its caption with an icon above it.
 */
public class ImgButton extends Button {

	public ImgButton(Context context) {
		super(context);
	}

	public ImgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the icon above the caption; 0 removes it.
	 */
	public void setDrawable(int resId) {
		// The id goes only in the top slot, so any icon on the left, right or bottom is cleared.
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}
}
