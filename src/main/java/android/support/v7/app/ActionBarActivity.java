package android.support.v7.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ad;
import android.support.v4.app.bb;
import android.support.v4.app.bc;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards lifecycle, menu, title and content-view calls to the delegate n_2, which onCreate
 * creates.
 */
public class ActionBarActivity extends FragmentActivity implements bc, b_2 {

    f n_2;

    @Override
    public Intent a() {
        return ad.a(this);
    }

    public void a(bb builder) {
        builder.a(this);
    }

    public void a(android.support.v7.b.a_2 arg) {
    }

    /**
     * The package-private a/b overloads call the FragmentActivity versions directly. The public
     * overrides route into n_2, so calling them from there would loop back.
     */
    void a(View view) {
        super.setContentView(view);
    }

    void a(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
    }

    public boolean a(int i) {
        return this.n_2.b(i);
    }

    boolean a(int i, Menu menu) {
        return super.onCreatePanelMenu(i, menu);
    }

    boolean a(int i, MenuItem menuItem) {
        return super.onMenuItemSelected(i, menuItem);
    }

    boolean a(int i, View view, Menu menu) {
        return super.onPreparePanel(i, view, menu);
    }

    public boolean a(Intent intent) {
        return ad.a(this, intent);
    }

    @Override
    protected boolean a(View view, Menu menu) {
        return this.n_2.a(view, menu);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        this.n_2.b(view, layoutParams);
    }

    void b(int i) {
        super.setContentView(i);
    }

    public void b(Intent intent) {
        ad.b(this, intent);
    }

    public void b(bb builder) {
    }

    public void b(android.support.v7.b.a_2 arg) {
    }

    void b(View view, ViewGroup.LayoutParams layoutParams) {
        super.addContentView(view, layoutParams);
    }

    public void b(boolean z) {
        this.n_2.a(z);
    }

    boolean b(View view, Menu menu) {
        return super.a(view, menu);
    }

    @Override
    public void c() {
        // super.c() runs only on API 14 and above; n_2.f() runs on every level.
        if (Build.VERSION.SDK_INT >= 14) {
            super.c();
        }
        this.n_2.f();
    }

    public ActionBar f() {
        return this.n_2.b();
    }

    /**
     * Returns false only when a() gives no intent, and true otherwise. If a(intent) holds, a new
     * bb is filled by a(bb), then b(bb), and started. If finishing after that throws
     * IllegalStateException, finish() is used instead. Otherwise the intent goes to b(intent).
     */
    public boolean g() {
        Intent intent = a();
        if (intent == null) {
            return false;
        }
        if (a(intent)) {
            bb builder = bb.a((Context) this);
            a(builder);
            b(builder);
            builder.a();
            try {
                android.support.v4.app.a_2.a(this);
            } catch (IllegalStateException e) {
                finish();
            }
        } else {
            b(intent);
        }
        return true;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.n_2.c();
    }

    public void h() {
    }

    @Override
    public void onBackPressed() {
        // The delegate gets the back press first; the default runs only when it returns false.
        if (!this.n_2.g()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.n_2.a(configuration);
    }

    @Override
    public final void onContentChanged() {
        this.n_2.h();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // n_2 is assigned before super.onCreate because every override here dereferences it,
        // including any reached during that call.
        this.n_2 = f.a(this);
        super.onCreate(bundle);
        this.n_2.a(bundle);
    }

    @Override
    public boolean onCreatePanelMenu(int i, Menu menu) {
        return this.n_2.a(i, menu);
    }

    @Override
    public View onCreatePanelView(int i) {
        // Only panel 0 goes to the delegate; other panels keep the framework view.
        return i == 0 ? this.n_2.c(i) : super.onCreatePanelView(i);
    }

    @Override
    public final boolean onMenuItemSelected(int i, MenuItem menuItem) {
        // The delegate sees the item first. If it declines, only the home item under the flag
        // below reaches g(); anything else returns false.
        if (!this.n_2.a(i, menuItem)) {
            ActionBar actionBar = f();
            // the home item navigates up only while display flag 4 is set
            if (!(menuItem.getItemId() != android.R.id.home || actionBar == null || (actionBar.a() & 4) == 0)) {
                return g();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.n_2.e();
    }

    @Override
    public boolean onPreparePanel(int i, View view, Menu menu) {
        return this.n_2.a(i, view, menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.n_2.d();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        this.n_2.a(charSequence);
    }

    @Override
    public void setContentView(int i) {
        this.n_2.a(i);
    }

    @Override
    public void setContentView(View view) {
        this.n_2.a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        this.n_2.a(view, layoutParams);
    }
}
