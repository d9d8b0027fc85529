/*
 * Shows the activity_monitor layout and does nothing else.
 */
package ru.calbeto.taxi.driver;

import android.app.Activity;
import android.os.Bundle;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class MonitorActivity extends Activity {

	@Override
	public void onCreate(Bundle b) {					
		super.onCreate(b);
		setContentView(R.layout.activity_monitor);
	}

}
