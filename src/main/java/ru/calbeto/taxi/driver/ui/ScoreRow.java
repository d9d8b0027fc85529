/*
 * List row for one score record. PacketRow's constructor feeds each field to parseField, which
 * fills order, score, time, route and comment. bindView then writes these into the score layout,
 * colors the score frame and hides the route and comment sections when they are empty.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;
import android.widget.TextView;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class ScoreRow extends PacketRow {

	/**
	 * These fields have no initializers because parseField fills them during the superclass
	 * constructor.
	 */
	public String order;
	public int score;
	public String time;
	public String route;
	public String comment;
	
	public ScoreRow(byte[] data) {
		super(data);
	}

	@Override
	public void bindView(View view) {
		setText(view, R.id.tvOrder, order);
		setText(view, R.id.tvScore, ""+score);
		
		// Scores 1 to 5 each pick their own color; any other score passes 0, which clears the
		// background.
		view.findViewById(R.id.fScore).setBackgroundResource(score == 5 ?
			R.color.color_score_5 : score == 4 ? R.color.color_score_4 : score == 3 ? R.color.color_score_3 : score == 2 ? R.color.color_score_2 : score == 1 ? R.color.color_score_1 : 0);
		
		setText(view, R.id.tvTime, time);
		
		// Both branches set visibility, so the section never keeps a state left over from what the
		// view showed before.
		if (FormatUtils.isEmpty(route)) {
			view.findViewById(R.id.llRoute).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			setText(view, R.id.tvRoute, route);
		}
		
		if (FormatUtils.isEmpty(comment)) {
			view.findViewById(R.id.llComment).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.llComment).setVisibility(View.VISIBLE);
			setText(view, R.id.tvComment, comment);
		}
	}
	
	/**
	 * Skips ids missing from the layout instead of failing.
	 */
	private void setText(View view, int id, String text) {
		View v = view.findViewById(id);
		if (v != null) {
			((TextView) v).setText(text);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_score_info;
	}
		
	@Override
	public int getViewType() {
		// One of 0 to 2, the range counted by ViewTypes.getViewTypeCount().
		return 2;
	}
	
	@Override
	protected void parseField(int id, byte[] data) {
		switch (id) {
		case 1:
			// Field 1 holds the score as a single byte.
			score = PacketCodec.readByte(data);
			break; 
		case 2:
			time = PacketCodec.readString(data);
			break;
		case 3:
			order = PacketCodec.readString(data);
			break;
		case 4:
			route = PacketCodec.readString(data);
			break;
		case 5:
			comment = PacketCodec.readString(data);
			break;
		default:
			super.parseField(id, data);
		}
	}
}
