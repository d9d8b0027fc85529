// Stand-in for the Android support library (support-v4 MenuItemCompat): forwards to the framework
// MenuItem. Not the real library.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
