/*
 * List row showing one string read from field 1 of the packet, placed into the text view of the
 * plain text layout.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;
import android.widget.TextView;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class TextRow extends PacketRow {

	public String text;
	
	public TextRow(byte[] data) {
		super(data);
	}
	
	@Override
	public int getViewType() {
		return 1;
	}	
	
	@Override
	protected void parseField(int id, byte[] data) {
		switch (id) {
		case 1:
			// Other field ids fall through to PacketRow's logging default.
			text = PacketCodec.readString(data);
			break;
		default:
			super.parseField(id, data);
		}
	}

	@Override
	public void bindView(View view) {
		((TextView) view.findViewById(R.id.id_lit_text)).setText(text);
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_text;
	}
}
