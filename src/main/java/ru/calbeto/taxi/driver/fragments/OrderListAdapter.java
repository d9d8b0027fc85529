/*
 * Adds one override to CustomizingListAdapter. bindTimeText fills each row's caption from the
 * item's first count, read as minutes, and from the server setting hideTimeText; all other binding
 * is left to the superclass.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;

import java.util.List;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionsProvider;
import ru.calbeto.taxi.driver.ui.adapter.CustomizingListAdapter;
import ru.calbeto.taxi.driver.ui.adapter.ViewHolder;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.ResultProvider;

/**
 * owner is handed to the superclass and also kept here to reach the host context.
 */
class OrderListAdapter extends CustomizingListAdapter {
    final CustomizingListFragment owner;

    public OrderListAdapter(CustomizingListFragment owner, Activity activity, OptionsProvider optionsProvider, ResultProvider resultProvider, int itemLayoutId, int iconId, int titleId, int subtitleId, int checkLayoutId, int checkTitleId, int checkBoxId, List items, long id, int mode) {
        // The superclass takes owner fourth, after the two providers, so its argument order
        // differs from this constructor's.
        super(activity, optionsProvider, resultProvider, owner, itemLayoutId, iconId, titleId, subtitleId, checkLayoutId, checkTitleId, checkBoxId, items, id, mode);
        this.owner = owner;
    }

    @Override
    protected void bindTimeText(int mode, ViewHolder holder, ListItem listItem) {
        // Rows whose layout has no caption view skip this step instead of failing.
        if (holder.caption != null) {
            // Text is empty unless mode is 1 and hideTimeText is false. Otherwise countFor(0)
            // is taken as minutes, for example 5 gives 300000 ms.
            holder.caption.setText((ServerConfig.getInstance().hideTimeText || mode != 1) ? "" : FormatUtils.formatDuration(owner.getActivity(), listItem.countFor(0) * 60000, true));
        }
    }
}
