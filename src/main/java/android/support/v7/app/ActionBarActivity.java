package android.support.v7.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards lifecycle, menu, title and content-view calls to the delegate mImpl, which onCreate
 * creates.
 */
public class ActionBarActivity extends FragmentActivity implements TaskStackBuilder.SupportParentable, b_2 {

    ActionBarActivityDelegate mImpl;

    @Override
    public Intent getSupportParentActivityIntent() {
        return NavUtils.getParentActivityIntent(this);
    }

    public void onCreateSupportNavigateUpTaskStack(TaskStackBuilder builder) {
        builder.addParentStack(this);
    }

    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
    }

    /**
     * The package-private super... methods call the FragmentActivity versions directly. The public
     * overrides route into mImpl, so calling them from there would loop back.
     */
    void superSetContentView(View view) {
        super.setContentView(view);
    }

    void superSetContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return this.mImpl.supportRequestWindowFeature(featureId);
    }

    boolean superOnCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    boolean superOnMenuItemSelected(int featureId, MenuItem menuItem) {
        return super.onMenuItemSelected(featureId, menuItem);
    }

    boolean superOnPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }

    public boolean supportShouldUpRecreateTask(Intent intent) {
        return NavUtils.shouldUpRecreateTask(this, intent);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        return this.mImpl.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        this.mImpl.addContentView(view, layoutParams);
    }

    void superSetContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void supportNavigateUpTo(Intent intent) {
        NavUtils.navigateUpTo(this, intent);
    }

    public void onPrepareSupportNavigateUpTaskStack(TaskStackBuilder builder) {
    }

    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
    }

    void superAddContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.addContentView(view, layoutParams);
    }

    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        this.mImpl.setSupportProgressBarIndeterminateVisibility(visible);
    }

    boolean superOnPrepareOptionsPanel(View view, Menu menu) {
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // The super call runs only on API 14 and above; mImpl's runs on every level.
        if (Build.VERSION.SDK_INT >= 14) {
            super.supportInvalidateOptionsMenu();
        }
        this.mImpl.supportInvalidateOptionsMenu();
    }

    public ActionBar getSupportActionBar() {
        return this.mImpl.getSupportActionBar();
    }

    /**
     * Returns false only when getSupportParentActivityIntent() gives no intent, and true otherwise.
     * If supportShouldUpRecreateTask(intent) holds, a new TaskStackBuilder is filled by
     * onCreateSupportNavigateUpTaskStack, then onPrepareSupportNavigateUpTaskStack, and started.
     * If finishing after that throws IllegalStateException, finish() is used instead. Otherwise the
     * intent goes to supportNavigateUpTo(intent).
     */
    public boolean onSupportNavigateUp() {
        Intent intent = getSupportParentActivityIntent();
        if (intent == null) {
            return false;
        }
        if (supportShouldUpRecreateTask(intent)) {
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            onCreateSupportNavigateUpTaskStack(builder);
            onPrepareSupportNavigateUpTaskStack(builder);
            builder.startActivities();
            try {
                android.support.v4.app.ActivityCompat.finishAffinity(this);
            } catch (IllegalStateException e) {
                finish();
            }
        } else {
            supportNavigateUpTo(intent);
        }
        return true;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.mImpl.getMenuInflater();
    }

    public void onSupportContentChanged() {
    }

    @Override
    public void onBackPressed() {
        // The delegate gets the back press first; the default runs only when it returns false.
        if (!this.mImpl.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.mImpl.onConfigurationChanged(configuration);
    }

    @Override
    public final void onContentChanged() {
        this.mImpl.onContentChanged();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // mImpl is assigned before super.onCreate because every override here dereferences it,
        // including any reached during that call.
        this.mImpl = ActionBarActivityDelegate.createDelegate(this);
        super.onCreate(bundle);
        this.mImpl.onCreate(bundle);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.mImpl.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // Only panel 0 goes to the delegate; other panels keep the framework view.
        return featureId == 0 ? this.mImpl.onCreatePanelView(featureId) : super.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        // The delegate sees the item first. If it declines, only the home item under the flag
        // below reaches onSupportNavigateUp(); anything else returns false.
        if (!this.mImpl.onMenuItemSelected(featureId, menuItem)) {
            ActionBar actionBar = getSupportActionBar();
            // the home item navigates up only while DISPLAY_HOME_AS_UP is set
            if (!(menuItem.getItemId() != android.R.id.home || actionBar == null || (actionBar.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) == 0)) {
                return onSupportNavigateUp();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.mImpl.onPostResume();
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.mImpl.onPreparePanel(featureId, view, menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.mImpl.onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        this.mImpl.onTitleChanged(charSequence);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.mImpl.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        this.mImpl.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        this.mImpl.setContentView(view, layoutParams);
    }
}
