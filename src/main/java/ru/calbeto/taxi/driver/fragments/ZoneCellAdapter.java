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
class ZoneCellAdapter extends CustomizingListAdapter {
    final CustomizingListFragment owner;

    public ZoneCellAdapter(CustomizingListFragment owner2, Activity activity, OptionsProvider optionsProvider, ResultProvider resultProvider, int itemId, int idResId, int titleResId, int nameResId, int actionCountResId, int timeTextResId, int timeCaptionResId, List items, long checkButtonId, int iconResId) {
        super(activity, optionsProvider, resultProvider, owner2, itemId, idResId, titleResId, nameResId, actionCountResId, timeTextResId, timeCaptionResId, items, checkButtonId, iconResId);
        owner = owner2;
    }

    @Override
    protected void bindTimeText(int caption, ViewHolder holder, ListItem listItem) {
        if (holder.caption != null) {
            // Text is empty unless caption is 1 and hideTimeText is false. Otherwise countFor(0)
            // is taken as minutes, for example 5 gives 300000 ms.
            holder.caption.setText((ServerConfig.getInstance().hideTimeText || caption != 1) ? "" : FormatUtils.formatDuration(owner.getActivity(), listItem.countFor(0) * 60000, true));
        }
    }
}
