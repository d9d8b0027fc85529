// Stand-in for the Android support library (support-v4 Fragment): a framework android.app.Fragment
// with the one support member the app calls. Not the real library.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * The app calls the framework's own getters and overrides the framework's own lifecycle
 * callbacks.
 */
public class Fragment extends android.app.Fragment {

    /**
     * Unlike the library's own class, this Fragment extends the framework Fragment.
     */
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        return getLayoutInflater();
    }
}
