// Stand-in for the Android support library (appcompat-v7 ActionBarActivityDelegate): works over
// the framework window and android.app.ActionBar, which do the work themselves. Not the real
// library.
package android.support.v7.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content views and panel menus go back to the framework through ActionBarActivity's
 * package-private super calls. The hooks the framework covers itself do nothing here.
 */
class ActionBarActivityDelegate {

    private final ActionBarActivity activity;
    private ActionBar actionBar;
    private MenuInflater menuInflater;

    private ActionBarActivityDelegate(ActionBarActivity activity) {
        this.activity = activity;
    }

    static ActionBarActivityDelegate createDelegate(ActionBarActivity activity) {
        return new ActionBarActivityDelegate(activity);
    }

    /**
     * Empty here; the library's delegate reads the AppCompat theme attributes at this point and
     * throws if the theme lacks them.
     */
    void onCreate(Bundle savedInstanceState) {
    }

    /** Null while the window has no action bar. */
    ActionBar getSupportActionBar() {
        if (actionBar == null) {
            android.app.ActionBar bar = activity.getActionBar();
            if (bar != null) {
                actionBar = new ActionBar(bar);
            }
        }
        return actionBar;
    }

    MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            // A plain framework MenuInflater, so menu XML is read only through android:
            // attributes; the library's delegate makes its own support inflater, which also reads
            // attributes such as app:showAsAction.
            menuInflater = new MenuInflater(activity);
        }
        return menuInflater;
    }

    void setContentView(int layoutResId) {
        activity.superSetContentView(layoutResId);
    }

    void setContentView(View view) {
        activity.superSetContentView(view);
    }

    void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        activity.superSetContentView(view, layoutParams);
    }

    void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        activity.superAddContentView(view, layoutParams);
    }

    boolean supportRequestWindowFeature(int featureId) {
        return activity.requestWindowFeature(featureId);
    }

    void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /** The framework rebuilds its menu itself. */
    void supportInvalidateOptionsMenu() {
    }

    /** There is no action mode to close, so the default runs. */
    boolean onBackPressed() {
        return false;
    }

    void onContentChanged() {
    }

    void onPostResume() {
    }

    void onStop() {
    }

    /** The framework action bar shows the title. */
    void onTitleChanged(CharSequence title) {
    }

    void onConfigurationChanged(Configuration configuration) {
    }

    /** The framework builds the panel. */
    View onCreatePanelView(int featureId) {
        return null;
    }

    boolean onCreatePanelMenu(int featureId, Menu menu) {
        return activity.superOnCreatePanelMenu(featureId, menu);
    }

    boolean onMenuItemSelected(int featureId, MenuItem item) {
        return activity.superOnMenuItemSelected(featureId, item);
    }

    boolean onPreparePanel(int featureId, View view, Menu menu) {
        return activity.superOnPreparePanel(featureId, view, menu);
    }

    boolean onPrepareOptionsPanel(View view, Menu menu) {
        return activity.superOnPrepareOptionsPanel(view, menu);
    }
}
