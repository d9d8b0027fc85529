package ru.calbeto.taxi.driver;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RetryClickListener(final MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        this.activity.dismissAlertDialog();
    }
}
