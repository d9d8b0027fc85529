package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.ChoiceItem;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Two-button alert whose text, button labels and actions come from the ChoiceItem passed in as the
 * data source.
 */
public class AlertFragment extends CommandFragment {
	View rootView;

	ImgButton firstButton2;
	ImgButton secondButton2;

	ChoiceItem alertData;

	public AlertFragment(ItemListView backdrop, MessageListener messenger, OrderListener dispatcher) {
		super(backdrop, messenger, null, dispatcher);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug("FragmentAlert: onCreateView()");

		rootView = inflater.inflate(R.layout.alert, container, false);
		bindViews(rootView);

		return rootView;
	}

	@Override
	protected void bindViews(View currentView) {
		firstButton2 = (ImgButton) currentView.findViewById(R.id.ca_b_first_command);
		secondButton2 = (ImgButton) currentView.findViewById(R.id.ca_b_second_command);

		// dataSource must be a ChoiceItem here, or the cast throws. Its caption and labels are
		// read immediately.
		alertData = (ChoiceItem) dataSource;

		TextView uiControl = (TextView) currentView.findViewById(R.id.ca_v_content_text);
		uiControl.setText(alertData.caption);

		firstButton2.setText(alertData.firstLabel);
		firstButton2.setOnClickListener(new AlertFirstClickListener(this));

		secondButton2.setText(alertData.secondLabel);
		secondButton2.setOnClickListener(new AlertSecondClickListener(this));

		// The superclass field is assigned before super.bindViews runs.
		buttonBar = (LinearLayout) currentView.findViewById(R.id.ca_ll_buttons);

		super.bindViews(currentView);
	}

	@Override
	protected ImgButton findFirstButton(View contentView) {
		return (ImgButton) contentView.findViewById(R.id.ca_b_first_command);
	}

	@Override
	protected ImgButton findSecondButton(View contentView) {
		return (ImgButton) contentView.findViewById(R.id.ca_b_second_command);
	}

	/**
	 * Result 0 runs the first action and any other value runs the second. Both actions receive a
	 * null View.
	 */
	@Override
	protected void runCommand(int resultCode) {
		if (resultCode == 0) {
			alertData.firstAction.onClick(null);
		} else {
			alertData.secondAction.onClick(null);
		}
	}
}
