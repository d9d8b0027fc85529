/*
 * Sets the height and text size of an AlertDialog's positive and negative buttons from two
 * dimension resources, for only the buttons the flags select.
 */
package ru.calbeto.taxi.driver.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public final class DialogUtil {

    /**
     * Shortcut that resizes only the positive button.
     */
    public static void setButtonSizes(Context context, AlertDialog dialog, boolean positiveButton) {
        setButtonSizes(context, dialog, positiveButton, false);
    }

    public static void setButtonSizes(Context context, AlertDialog dialog, boolean positiveButton, boolean negativeButton) {
        int buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.dialog_buttons_height);
        // getDimension yields pixels, so the size is applied with COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        float textSize = context.getResources().getDimension(R.dimen.dialog_buttons_text_height);

        if (positiveButton) {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A button that getButton returns as null is skipped.
            if (b != null) {
                b.setMinHeight(buttonHeight);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        if (negativeButton) {
            Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (b != null) {
                b.setMinHeight(buttonHeight);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }
}
