package ru.calbeto.taxi.driver.activity;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
	final ActivityCustomizing customizing;

	TabChangeListener(ActivityCustomizing activity) {
		this.customizing = activity;
	}

	@Override
	public void onTabChanged(final String id) {

		// Each tab switch shows the content of the tab named by the tab id.
		customizing.showTab(id);
	}

}
