/*
 * Passes the application context to GpsTracker when the process's Application is created.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Application;

import ru.calbeto.gps.GpsTracker;

public class AppAplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		GpsTracker.setContext( getApplicationContext() );

	}

}
