// Stand-in for the Android support library (support-v4 FragmentActivity): a framework
// android.app.Activity whose fragments are the framework's, with the members the app calls.
// Not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.Window;

public class FragmentActivity extends Activity {

    /**
     * Returns a new wrapper on every call, unlike the support library, which always returns the
     * same manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** The options panel is prepared through onPrepareOptionsPanel, which subclasses may override. */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL && menu != null) {
            return onPrepareOptionsPanel(view, menu);
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        return super.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, view, menu);
    }
}
