/*
 * Shows a two-button alert whose caption, button labels and actions come from the data source
 * given at construction, which bindViews casts to ChoiceItem. onCreateView inflates the alert
 * layout and hands it to bindViews, which fills the caption and labels and attaches a click
 * listener to each button; the first button's listener reads alertData back from this fragment.
 * findFirstButton and findSecondButton return the same two buttons, and runCommand maps command
 * indices onto the same two actions.
 */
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

public class AlertFragment extends CommandFragment {
	View rootView;

	ImgButton firstActionButton;
	ImgButton secondActionButton;

	ChoiceItem alertData;

	public AlertFragment(ItemListView dataSource, MessageListener messenger, OrderListener orderListener) {
		// No result callback is handed to the superclass; null is passed in its place.
		super(dataSource, messenger, null, orderListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug("FragmentAlert: onCreateView()");

		rootView = inflater.inflate(R.layout.alert, container, false);
		bindViews(rootView);

		return rootView;
	}

	@Override
	protected void bindViews(View currentView) {
		firstActionButton = (ImgButton) currentView.findViewById(R.id.ca_b_first_command);
		secondActionButton = (ImgButton) currentView.findViewById(R.id.ca_b_second_command);

		// The data source must be a ChoiceItem or this cast throws ClassCastException, and
		// alertData has to be set here, before any click, because the button listeners read it
		// from this fragment.
		alertData = (ChoiceItem) dataSource;

		TextView contentText = (TextView) currentView.findViewById(R.id.ca_v_content_text);
		contentText.setText(alertData.caption);

		firstActionButton.setText(alertData.firstLabel);
		firstActionButton.setOnClickListener(new AlertFirstClickListener(this));

		secondActionButton.setText(alertData.secondLabel);
		secondActionButton.setOnClickListener(new AlertSecondClickListener(this));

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
	 * Index 0 runs the first action and any other value runs the second. Both actions receive a
	 * null View.
	 */
	@Override
	protected void runCommand(int index) {
		if (index == 0) {
			alertData.firstAction.onClick(null);
		} else {
			alertData.secondAction.onClick(null);
		}
	}
}
