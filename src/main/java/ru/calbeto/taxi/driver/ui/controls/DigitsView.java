/*
 * Shows a timer record as a row of single-digit cells with optional name and description labels,
 * and runs the timer's action steps when the timer reports a change. Construction inflates the
 * indicator layout into a frame and takes that layout's first cell as the initial digit. setValue
 * grows the row to the string length, left-pads shorter strings with zeros and pushes each
 * character to its cell. onTimerChanged runs processActions and then applies the timer's reversed
 * flag, which turns every cell red or black. onMeasure derives the view's height from the width of
 * one cell.
 */
package ru.calbeto.taxi.driver.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemSelectionListener;
import ru.calbeto.taxi.driver.ui.NumberedItem;
import ru.calbeto.taxi.driver.ui.TimerListener;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.ui.TypedItem;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class DigitsView extends TableLayout implements TimerListener {

	FrameLayout container;

	TableRow digitRow;
	/**
	 * Cells in left-to-right order. setupIndicator adds the first one, so the list is never empty
	 * once construction finishes; onMeasure relies on this when it divides by the list's size.
	 */
	private Vector digits;

	TextView prefixText;
	TextView postfixText;
	TimerRecord indicator;

	ItemSelectionListener handler;
	ActionListener controller;
	
	/**
	 * Set by the first applyLabels call, so the labels are worked out only once.
	 */
	boolean labelsApplied = false;

	public DigitsView(Context context) {
		super(context);
		digits = new Vector();

		// With a null parent the indicator goes into a frame of its own inside this view.
		setupIndicator(null);

	}

	public DigitsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		digits = new Vector();

		setupIndicator(null);

	}

	/**
	 * With a null parent a new frame is added to this view, so the layout always has a container
	 * to inflate into. The inflated row must already hold a OneDigitView as its first child.
	 */
	private void setupIndicator(FrameLayout parent) {

		setClickable(false);

		if (parent == null) {
			addView(parent = new FrameLayout(getContext()));
		}

		if (parent != null) {

			container = parent;

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			OneDigitView dgt;

			inflater.inflate(R.layout.indicator, container, true);

			prefixText = (TextView) container.findViewById(R.id.id_ind_pre_text);

			digitRow = (TableRow) container.findViewById(R.id.id_indicator_row);

			dgt = (OneDigitView) digitRow.getChildAt(0);
			digits.add(dgt);

			postfixText = (TextView) container.findViewById(R.id.id_ind_post_text);

		}

	}

	/**
	 * Reads indicator only on the first call. If indicator is still null then, both labels stay
	 * hidden for the life of the view.
	 */
	private void applyLabels(){
		if (labelsApplied) return;
		
		labelsApplied = true;
			
		 if ((indicator != null) && (!FormatUtils.isEmpty(indicator.getName()))) {
				prefixText.setVisibility(VISIBLE);
				prefixText.setText(indicator.getName());
			}else{
				prefixText.setVisibility(GONE);
			};
			
			
			
			if ((indicator != null) && (!FormatUtils.isEmpty(indicator.getDescription()))) {
					
				postfixText.setVisibility(VISIBLE);
				postfixText.setText(indicator.getDescription());
			}else{
				
				postfixText.setVisibility(GONE);
			};
		
	}
	
	/**
	 * A new cell starts red when the indicator's initial inversion is non-zero, otherwise black,
	 * and fills the row slot it is given.
	 */
	void addDigit() {
		
		if (digitRow != null) {
			OneDigitView dgt = new OneDigitView(digitRow.getContext());

			dgt.setBackgroundColor((((indicator != null) && (indicator
					.getInitialInverted() != 0)) ? Color.RED
					: Color.BLACK));

			dgt.setLayoutParams(new android.widget.TableRow.LayoutParams(
					android.widget.TableRow.LayoutParams.FILL_PARENT,
					android.widget.TableRow.LayoutParams.FILL_PARENT));
			digitRow.addView(dgt);
			digits.add(dgt);

		}

	}

	/**
	 * Colours are redrawn only when the inversion really changes, so repeated calls with the same
	 * state do no repainting.
	 */
	protected void setState(byte newState, TimerRecord t) {

		if (t.getInverted() != newState) {
			t.setInverted(newState);
			updateColors(t);
		}
	}

	/**
	 * Only logs the requested colour in debug builds; the cells keep their current colour.
	 */
	protected void setCounterColor(int colr) {

		if (AppConfig.isDebug()) Logger.logDebug("Задали цвет счётчика: " + colr);
	}

	/**
	 * The reversed flag is applied after the steps, so it is compared against whatever inversion
	 * the steps left and has the final say.
	 */
	@Override
	public void onTimerChanged(TimerRecord timer) {

		processActions(timer);
		setState(timer.getReversed(), timer);
		invalidate();
	}

	private int value;

	protected void resetColors() {

		if (digits != null)
			for (Object g : digits) {
				((OneDigitView) g).setBackgroundColor(Color.BLACK);
			}

	}

	void updateColors(TimerRecord t) {

		if (t.getInverted() == 0) {

			resetColors();

		} else {
			paintRed();
		}

	}

	protected void paintRed() {

		if (digits != null)
			for (Object g : digits) {
				((OneDigitView) g).setBackgroundColor(Color.RED);
			}

	}

	/**
	 * An empty step list only sets the timer state to 1. Any exception is logged and stops the
	 * remaining steps. This includes an unsupported type, or a step that is not a NumberedItem
	 * where a number is cast.
	 */
	void processActions(TimerRecord t) {
		try {
			TypedItem step;

			if (t.items.size() == 0) {
				t.setState((byte) 1);
				return;
			}

			Enumeration steps = t.items.elements();
			int stepParam = -1;
			while (steps.hasMoreElements()) {
				step = (TypedItem) (steps.nextElement());

				// 1: counter color, 2: click or selection, 3: controller state,
				// 4: value change, 5: inversion state
				switch (step.type) {

				case 0:

					break;
				case 1:
					if (step instanceof NumberedItem) {
						setCounterColor(((NumberedItem) step).value);
					}
					break;
				case 2:

					// Reset for each step, so a plain TypedItem counts as a click rather than
					// reusing the previous step's number.
					stepParam = -1;
					if (step instanceof NumberedItem) {
						stepParam = ((NumberedItem) step).value;
					}

					// A negative or missing number means a click: the timer state becomes 3 before
					// handler is told. A value of 0 or more is passed on as a selection index.
					if (stepParam < 0) {
						t.setState((byte) 3);
						handler.onItemClicked(t);
					} else {

						handler.onItemSelected(stepParam);
					}

					break;
				case 3:
					if (controller != null) {
						controller.sendValue(
								(byte) ((NumberedItem) step).value, 0);
					}
					break;
				case 4:
					int stepValue = ((NumberedItem) step).value;

					handler.onItemChanged(t, stepValue);

					break;
				case 5:
					// Signal 4 is requested only when the inversion actually changes.
					if (t.getInverted() != (byte) ((NumberedItem) step).value) {
						if (controller != null) {
							controller.setStatus(4);
						}
					}
					setState(
							(byte) (((NumberedItem) step).value), t);
					break;
				default:

					throw new Exception(
							FormatUtils
									.replacePlaceholder(
											"Указанное действие для индикатора не поддерживается: {0}",
											String.valueOf(step.type)));

				}

			}
		} catch (Exception e1) {
			Logger.logError("Ошибка при обработке нулевого значения индикатора: " + e1.getMessage(), e1);
		}

	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (AppConfig.isDebug()) Logger.logDebug("DigitsView: onDraw");
		super.onDraw(canvas);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// height taken from the width of one digit
		int digitHeight = (int) FloatMath.ceil(((float) width) / digits.size() * 1.5f);

		// Example: width 300 with 4 cells gives ceil(75 × 1.5) = 113. This replaces the offered
		// height when it is smaller, or when the height spec is 0.
		if (digitHeight < height || height == 0)
			height = digitHeight;
		// The height is then capped at half the root view's height, so one indicator cannot take
		// more than half the screen.
		if (getRootView() != null)

			if (height > getRootView().getHeight() / 2) {

				if (AppConfig.isDebug()) Logger.logInfo("View: слишком большой индикатор");
				height = getRootView().getHeight() / 2;
			}

		setMeasuredDimension(width, height);

	}

	public void setController(ActionListener actionListener) {
		controller = actionListener;

	}

	/**
	 * Each character must be a digit or ':', since every other character goes to Integer.parseInt.
	 * Example: with three cells, "5" becomes "005"; with three cells, "12:30" adds two cells to
	 * reach five.
	 */
	public void setValue(String val) {
	
		applyLabels();
		
		if (FormatUtils.isEmpty(val)) return; 

		boolean redraw = false;

		while (val.length() > digits.size()) {
			addDigit();
			redraw = true;

		}

		while (val.length() < digits.size()) {

			val = "0" + val;

		}
		OneDigitView dgt;
		String currentDigit;
		for (int i = 0; i < val.length(); i++) {
			currentDigit = val.substring(i, i + 1);
			if (":".equalsIgnoreCase(currentDigit)) {
				dgt = (OneDigitView) digits.get(i);
				dgt.setCurrentSymbol(currentDigit);

			} else {
				dgt = (OneDigitView) digits.get(i);
				dgt.setCurrentDigit(Integer.parseInt(currentDigit));
			}

		}

		invalidate();

		// A new cell changes the height worked out in onMeasure, so the root is asked to lay out
		// again.
		if (redraw)
			container.getRootView().forceLayout();

	
	}
}
