/*
 * Positive-button handler for the taxometer's finish-order confirmation: it tells the shared
 * ServiceBus instance to finish the order and then cancels the dialog.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.DialogInterface;

import ru.calbeto.taxi.driver.service.ServiceBus;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final TaxometerFragment owner;

    ConfirmClickListener(TaxometerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServiceBus.getInstance().finishOrder();
        dialog.cancel();
    }
}
