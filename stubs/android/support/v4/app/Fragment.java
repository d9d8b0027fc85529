// Stand-in for the Android support library (support-v4 Fragment): a framework android.app.Fragment
// that offers the members the app calls under their ProGuard names. Not the real library.
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Getters under ProGuard names forward to their framework twins. The lifecycle hooks under
 * ProGuard names (c, a, e, h, i, k, o, m, f and a(int,int,Intent)) are called from the framework
 * callback each stands for, after the framework's own work.
 */
public class Fragment extends android.app.Fragment {

    /** getActivity */
    public final FragmentActivity e_() {
        return (FragmentActivity) getActivity();
    }

    /** getParentFragment */
    public final android.app.Fragment e() {
        return getParentFragment();
    }

    /** getResources */
    public final Resources f_() {
        return getResources();
    }

    /** getView */
    public View g() {
        return getView();
    }

    /** getText */
    public final CharSequence a(int resId) {
        return getText(resId);
    }

    /** getString */
    public final String b(int resId) {
        return getString(resId);
    }

    /** setRetainInstance */
    public void b(boolean retain) {
        setRetainInstance(retain);
    }

    /** isRemoving */
    public final boolean f() {
        return isRemoving();
    }

    /** getChildFragmentManager */
    public final FragmentManager d() {
        return new FragmentManager(getChildFragmentManager());
    }

    /** startActivityForResult */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        return getLayoutInflater();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(savedInstanceState);
    }

    /** onCreate */
    public void c(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        e(savedInstanceState);
    }

    /** onActivityCreated */
    public void e(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        h();
    }

    /** onStart */
    public void h() {
    }

    @Override
    public void onResume() {
        super.onResume();
        i();
    }

    /** onResume */
    public void i() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        f(outState);
    }

    /** onSaveInstanceState */
    public void f(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
        k();
    }

    /** onStop */
    public void k() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        o();
    }

    /** onDestroyView */
    public void o() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m();
    }

    /** onDestroy */
    public void m() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
