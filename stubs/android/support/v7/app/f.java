// Stand-in for the Android support library (appcompat-v7 ActionBarActivity delegate, ProGuard
// name f): works over the framework window and android.app.ActionBar, which do the work
// themselves. Not the real library.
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
class f {

    private final ActionBarActivity activity;
    private ActionBar actionBar;
    private MenuInflater menuInflater;

    private f(ActionBarActivity activity) {
        this.activity = activity;
    }

    static f a(ActionBarActivity activity) {
        return new f(activity);
    }

    /** onCreate */
    void a(Bundle savedInstanceState) {
    }

    /** getSupportActionBar; null while the window has no action bar */
    ActionBar b() {
        if (actionBar == null) {
            android.app.ActionBar bar = activity.getActionBar();
            if (bar != null) {
                actionBar = new ActionBar(bar);
            }
        }
        return actionBar;
    }

    /** getMenuInflater */
    MenuInflater c() {
        if (menuInflater == null) {
            menuInflater = new MenuInflater(activity);
        }
        return menuInflater;
    }

    /** setContentView */
    void a(int layoutResId) {
        activity.b(layoutResId);
    }

    /** setContentView */
    void a(View view) {
        activity.a(view);
    }

    /** setContentView */
    void a(View view, ViewGroup.LayoutParams layoutParams) {
        activity.a(view, layoutParams);
    }

    /** addContentView */
    void b(View view, ViewGroup.LayoutParams layoutParams) {
        activity.b(view, layoutParams);
    }

    /** supportRequestWindowFeature */
    boolean b(int featureId) {
        return activity.requestWindowFeature(featureId);
    }

    /** setSupportProgressBarIndeterminateVisibility */
    void a(boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /** supportInvalidateOptionsMenu; the framework rebuilds its menu itself */
    void f() {
    }

    /** onBackPressed; there is no action mode to close, so the default runs */
    boolean g() {
        return false;
    }

    /** onContentChanged */
    void h() {
    }

    /** onPostResume */
    void e() {
    }

    /** onStop */
    void d() {
    }

    /** onTitleChanged; the framework action bar shows the title */
    void a(CharSequence title) {
    }

    /** onConfigurationChanged */
    void a(Configuration configuration) {
    }

    /** onCreatePanelView; the framework builds the panel */
    View c(int featureId) {
        return null;
    }

    /** onCreatePanelMenu */
    boolean a(int featureId, Menu menu) {
        return activity.a(featureId, menu);
    }

    /** onMenuItemSelected */
    boolean a(int featureId, MenuItem item) {
        return activity.a(featureId, item);
    }

    /** onPreparePanel */
    boolean a(int featureId, View view, Menu menu) {
        return activity.a(featureId, view, menu);
    }

    /** onPrepareOptionsPanel */
    boolean a(View view, Menu menu) {
        return activity.b(view, menu);
    }
}
