/*
 * Fallback row for unrecognised row types: every field only reaches the logging default, and the
 * row shows a question mark in the plain text layout.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;
import android.widget.TextView;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class UnknownRow extends PacketRow {

	public UnknownRow(byte[] data) {
		super(data);
	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public void bindView(View view) {
		((TextView) view.findViewById(R.id.id_lit_text)).setText("?");
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_text;
	}
}
