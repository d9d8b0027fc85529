/*
 * Centred white text cell for one digit or a separator. Both constructors run init, so cells made
 * in code and cells inflated from XML look the same.
 */
package ru.calbeto.taxi.driver.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One cell of a DigitsView: shows a single digit or the ':' separator. The owner sets the
 * background colour.
 */
public class OneDigitView extends TextView {

	public OneDigitView(Context context) {
		super(context);
		init();
	}

	public OneDigitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}

	public void setCurrentDigit(int digit) {
		// A value outside 0 to 9 is shown in full, e.g. 12 as "12" and -3 as "-3".
		setText(String.valueOf(digit));
	}

	public void setCurrentSymbol(String symbol) {
		setText(symbol);
	}
}
