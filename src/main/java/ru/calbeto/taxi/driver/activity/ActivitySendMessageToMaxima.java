/*
 * Screen with a message field plus send and cancel buttons. Send passes the text to ServiceBus and
 * closes with RESULT_OK; cancel closes with RESULT_CANCELED. On screens that ServerConfig does not
 * treat as small, both buttons get icons mapped through StatusIconProvider.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemMapper;
import ru.calbeto.taxi.driver.ui.StatusIconProvider;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;

public class ActivitySendMessageToMaxima extends ActivityBase {
	 
	 ImgButton sendButton;
	 ImgButton cancelButton;
	 TextView messageView;
	 /**
	  * onCreate replaces this with the current configuration's orientation.
	  */
	 protected int orientation = Configuration.ORIENTATION_PORTRAIT;
	 ItemMapper iconResolver;
	 /**
	  * An img of 0 leaves the button untouched. Otherwise the index is mapped through
	  * iconResolver; with no resolver the id becomes 0 and is still set.
	  */
	 private void setButtonIcon(ImgButton button, int img, int orientation) {
		int id;
		if (img != 0) {
			if (iconResolver == null) id = 0;
			else id = iconResolver.mapIndex(img);
			if (id != 0 && button != null) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) button.setDrawable(id);
				else button.setDrawable(id);
			} else {
				button.setDrawable(id);
			}
		}
	}
		
	@Override
	protected int getLayoutResId() {
		return R.layout.message_to_maxima;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.message_to_maxima);
	}

	@Override
	protected String getSubtitleText() {
		return "";
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		orientation = getResources().getConfiguration().orientation; 
		iconResolver = new StatusIconProvider(this);
		sendButton = (ImgButton)findViewById(R.id.id_smm_btn_send);
		cancelButton = (ImgButton)findViewById(R.id.id_smm_btn_cancel);
		messageView = (TextView)findViewById(R.id.id_smm_message);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		sendButton.setOnClickListener(new SendClickListener(this));
		// On small screens this is skipped, and the buttons keep what the layout gives them.
		if (! ServerConfig.getInstance().isSmallScreen(this)) {
			setButtonIcon(sendButton, 0x25, orientation);
			setButtonIcon(cancelButton, 0x07, orientation);
		}
	}
}
