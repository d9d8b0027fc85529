/*
 * TaxiService.onBind returns this binder, and a bound activity in the same process calls the
 * service directly through getService.
 */
package ru.calbeto.taxi.driver.service;

import android.os.Binder;

/**
 * Hands the running service to the activity that binds it (same process).
 */
public class TaxiBinder extends Binder {
    final TaxiService service;

    public TaxiBinder(TaxiService service) {
        this.service = service;
    }

    public TaxiService getService() {
        return service;
    }
}
