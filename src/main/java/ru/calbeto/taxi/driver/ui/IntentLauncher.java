/*
 * Starts an activity by string tag, either plainly or expecting a result.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Intent;

public interface IntentLauncher {

    void startActivity(Intent intent, String tag);
    void startActivityForResult(Intent intent, String tag);

}
