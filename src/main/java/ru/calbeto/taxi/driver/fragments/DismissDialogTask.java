/*
 * Closes the fragment's waiting dialog when the delayed task posted by showWaitingDialog runs. The
 * dialog is captured at construction, so a later change of the field does not redirect it. The
 * task skips a dialog that is already closed or whose fragment is being removed, and only logs
 * failures.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Dialog;

import ru.calbeto.taxi.driver.util.Logger;

class DismissDialogTask implements Runnable {
  final ConnectedFragment fragment;
  final Dialog dialog;

  DismissDialogTask(ConnectedFragment fragment) {
    this.fragment = fragment;
    this.dialog = this.fragment.waitingDialog;
  }

  @Override
  public void run() {
    try {
      if (this.dialog != null && this.dialog.isShowing() && !this.fragment.isRemoving()) {
        this.dialog.dismiss();
      }
    } catch (IllegalArgumentException ex) {
      Logger.logException(ex);
    } catch (Exception ex) {
      Logger.logException(ex);
    }
  }
}
