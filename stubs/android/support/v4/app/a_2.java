// Stand-in for the Android support library (support-v4 ActivityCompat, ProGuard name a_2):
// forwards to the framework Activity. Not the real library.
package android.support.v4.app;

import android.app.Activity;

public final class a_2 {

    private a_2() {
    }

    /** finishAffinity */
    public static void a(Activity activity) {
        activity.finishAffinity();
    }
}
