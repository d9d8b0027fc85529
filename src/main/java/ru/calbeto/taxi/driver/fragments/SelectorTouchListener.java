/*
 * Consumes only the finger-up touch on a selector row and passes every other action on. It changes
 * no setting.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.MotionEvent;
import android.view.View;

class SelectorTouchListener implements View.OnTouchListener {
    final InputItemAdapter adapter;

    SelectorTouchListener(InputItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            return true;

        }

        return false;
    }
}
