/*
 * Sends every tab change from the TabHost to ConnectedFragment.selectTab; initTabs attaches it
 * after restoring the tab.
 */
package ru.calbeto.taxi.driver.fragments;

import android.widget.TabHost;

class TabChangeForwarder implements TabHost.OnTabChangeListener {
  final ConnectedFragment fragment;

  TabChangeForwarder(final ConnectedFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onTabChanged(String tabId) {
    this.fragment.selectTab(tabId);
  }
}
