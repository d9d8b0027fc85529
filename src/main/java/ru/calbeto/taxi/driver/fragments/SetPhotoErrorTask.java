/*
 * Posted to the fragment's handler when a photo upload fails. It ends the loading state and logs
 * the error text with the transport message on a new line.
 */
package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;

class SetPhotoErrorTask implements Runnable {
    final DriverInfoFragment fragment;
    final String message;

    SetPhotoErrorTask(DriverInfoFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            fragment.finishActivityLoading();
            ErrorLog.log(fragment.getString(R.string.error__set_driver_photo) + "\n" + message);
        } catch (Exception e) {
            // Exceptions, such as those from getString once the fragment is detached, are only
            // logged.
            Logger.logException(e);
        }
    }
}
