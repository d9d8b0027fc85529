/*
 * Shows a timer record as one scrolling text value between optional name and description labels,
 * with a light green or light red background chosen by the record's inversion flag. bind stores
 * the listener and the record, registers this view as the record's listener, and sets the text and
 * colours. After that, each onTimerChanged runs the record's action steps the same way DigitsView
 * does and then applies the reversed flag.
 */
package ru.calbeto.taxi.driver.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Enumeration;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemSelectionListener;
import ru.calbeto.taxi.driver.ui.NumberedItem;
import ru.calbeto.taxi.driver.ui.TimerListener;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.ui.TypedItem;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class DigitsViewNew extends TableLayout implements TimerListener {

	FrameLayout container;

	TextView prefixText;
	TextView postfixText;

	TextView valueText;

	/**
	 * Must be set before the first setValue, because applyLabels reads it only once.
	 */
	public TimerRecord indicator;

	ItemSelectionListener handler;
	/**
	 * Becomes true on the first applyLabels call and is never reset.
	 */
	boolean labelsApplied = false;
	ActionListener controller;

	public DigitsViewNew(Context context) {
		super(context);

		setupIndicator(null);

	}

	public DigitsViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupIndicator(null);

	}

	/**
	 * This constructor inflates the layout into the given frame; the others, into a frame of its
	 * own inside this view.
	 */
	public DigitsViewNew(ActionListener actionListener, Context context, FrameLayout parent) {
		super(context);
		controller = actionListener;
		setupIndicator(parent);

	}

	/**
	 * With a null parent a frame is created and added to this view. Otherwise the layout goes into
	 * the caller's frame, which this view does not add to itself. The layout must provide the
	 * pre-text, value and post-text ids.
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

			inflater.inflate(R.layout.indicator_text, container, true);

			prefixText = (TextView) container
					.findViewById(R.id.id_ind_pre_text);

			valueText = (TextView) container.findViewById(R.id.id_ind_value);
			valueText.setSelected(true); // set focus to scroll string if long

			postfixText = (TextView) container
					.findViewById(R.id.id_ind_post_text);

		}

	}

	private void applyLabels() {
		if (labelsApplied)
			return;

		labelsApplied = true;

		if ((indicator != null)
				&& (!FormatUtils.isEmpty(indicator.getName()))) {
			prefixText.setVisibility(VISIBLE);
			prefixText.setText(indicator.getName());
		} else {
			prefixText.setVisibility(GONE);
		}
		;

		if ((indicator != null)
				&& (!FormatUtils.isEmpty(indicator.getDescription()))) {

			postfixText.setVisibility(VISIBLE);
			postfixText.setText(indicator.getDescription());
		} else {

			postfixText.setVisibility(GONE);
		}
		;

	}

	protected void paintGreen() {

		if (valueText != null) {
			valueText.setBackgroundColor(getResources().getColor(
					R.color.green_light_2));
		}

	}

	/**
	 * Recolours only when the inversion actually changes.
	 */
	protected void setState(byte newState, TimerRecord t) {

		if (t.getInverted() != newState) {

			t.setInverted(newState);
			updateColors(t);
		}
	}

	protected void setCounterColor(int colr) {

		if (AppConfig.isDebug())
			Logger.logDebug("Задали цвет счётчика: " + colr);
	}

	/**
	 * Steps run first. The reversed flag is then applied over whatever inversion they left.
	 */
	@Override
	public void onTimerChanged(TimerRecord timer) {

		processActions(timer);
		setState(timer.getReversed(), timer);
		invalidate();
	}

	private int value;

	/**
	 * Order matters: indicator is stored before setValue so the one-time labels come from this
	 * record. updateColors runs last so the background matches the record's current inversion,
	 * even when no setState call has seen a change.
	 */
	public void bind(TimerRecord t, ItemSelectionListener listener) {
		handler = listener;
		indicator = t;
		t.setListener(this);
		String txt = t.getText(this.getContext());
		setValue(txt);

		updateColors(indicator);

		invalidate();
	}

	protected void paintRed() {

		if (valueText != null) {
			valueText.setBackgroundColor(getResources().getColor(
					R.color.color_red_light));
		}

	}

	/**
	 * Inversion 0 paints the value green; any other value paints it red.
	 */
	void updateColors(TimerRecord t) {

		if (t.getInverted() == 0) {

			paintGreen();

		} else {
			paintRed();
		}

	}

	/**
	 * An empty step list sets state 1 and returns. An unsupported type, or a cast of a step that
	 * is not a NumberedItem, throws; the exception is logged and the steps after it are skipped.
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

					stepParam = -1;
					if (step instanceof NumberedItem) {
						stepParam = ((NumberedItem) step).value;
					}

					// A negative or absent number sets state 3 and reports a click; otherwise the
					// number is passed on as a selection index.
					if (stepParam < 0) {
						t.setState((byte) 3);
						handler.onItemClicked(t);
					} else {
						handler.onItemSelected(stepParam);
					}

					break;
				case 3:
					if (controller != null) {
						controller.sendValue((byte) ((NumberedItem) step).value, 0);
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
					setState((byte) (((NumberedItem) step).value), t);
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
			Logger.logError("Ошибка при обработке нулевого значения индикатора: "
					+ e1.getMessage(), e1);
		}

	}

	public int getValue() {
		return value;
	}

	public void setController(ActionListener actionListener) {
		controller = actionListener;

	}

	/**
	 * Empty or null text leaves the previous value shown, though labels are still applied on the
	 * first call.
	 */
	public void setValue(String val) {

		applyLabels();

		if (FormatUtils.isEmpty(val))
			return;
		valueText.setText(val);

	}
}
