/*
 * Shows one fixed-size page of a Vector of ListEntry rows in a list view and moves between pages.
 * getCount always reports pageSize. getView maps each row position to the entry at page times
 * pageSize plus position; it inflates and binds one view per entry on first sight, caches it and
 * returns the cached view on later calls. Positions past the data get fresh ViewStubs, and entries
 * whose id ServerConfig does not allow are cached as stubs. setPage, hasNext and hasPrevious move
 * and test the shared page index, and setPageSize resets that index and drops the cached views.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.ui.ItemMapper;
import ru.calbeto.taxi.driver.ui.ListEntry;

public class PagedAdapter extends ArrayAdapter {

    Activity activity;

    LayoutInflater inflater;

    int page;

    Vector slots = new Vector();

    /**
     * One view per entry, built on its first getView and returned on every later call; convertView
     * is not used.
     */
    HashMap viewCache = new HashMap();

    Vector items;

    int itemLayoutId;

    int pageSize;

    int iconId;

    int titleId;

    int subtitleId;

    boolean fillHeight;

    ItemMapper iconProvider;

    AbsListView.LayoutParams layoutParams;

    public PagedAdapter(Activity activity, int pageSize, int page, int itemLayout, int iconId, int titleId, Vector data,
                        boolean fillHeight, ItemMapper iconMap) {
        // Passes subtitleId 0, so no subtitle is bound.
        this(activity, pageSize, page, itemLayout, iconId, titleId, 0, data, fillHeight, iconMap);
    }

    public PagedAdapter(Activity activity, int pageSize, int page, int itemLayout, int iconId, int titleId, int subtitleId, Vector data,
                        boolean fillHeight, ItemMapper iconMap) {
        super(activity, itemLayout, data);
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.page = page;
        this.pageSize = pageSize;
        slots.setSize(pageSize);
        this.items = data;
        this.itemLayoutId = itemLayout;
        this.iconId = iconId;
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        this.fillHeight = fillHeight;
        this.iconProvider = iconMap;
    }

    int pageOffset() {
        return page * pageSize;
    }

    /**
     * Returns null once the position runs past the end of items.
     */
    public ListEntry getItemAt(int position) {
        return pageOffset() + position < items.size() ? (ListEntry) items.get(pageOffset() + position) : null;
    }

    // Moves the current page by the given number of pages.
    public void setPage(int newPage) {
        // Ignores a backward move from page 0. From a later page it ignores any forward move that
        // would start past the data, so the clamp below runs only from page 0. With 12 items and
        // pageSize 5, setPage(1) on page 2 does nothing.
        if (pageOffset() == 0 && newPage <= 0 || pageOffset() != 0 && pageOffset() + pageSize * newPage >= items.size()) {
            return;
        }
        // A backward overshoot from a later page resets to page 0, and the negative branch keeps
        // it there.
        if (pageOffset() != 0 && pageOffset() + pageSize * newPage < 0) {
            page = 0;
        }
        if (newPage >= 0) {
            // Reaching or overshooting the end clamps to the last page. With pageSize 5, 12 items
            // give page (12-2)/5 = 2, and 10 items give 10/5-1 = 1.
            if (pageOffset() + pageSize * newPage >= items.size()){
                if (items.size() % pageSize == 0) {
                    page = items.size() >= pageSize ? items.size() / pageSize - 1 : 0;
                }else{
                    page = (items.size() - items.size() % pageSize) / pageSize;
                }
            } else {
                page += newPage;
            }
        } else {
            // From page 3 with pageSize 5, setPage(-2) targets row 5 and lands on page 1.
            if (pageOffset() + pageSize * newPage <= 0) {
                page = 0;
            } else {
                page += newPage;
            }
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public boolean hasNext(){
        // With 12 items and pageSize 5, this is true on page 1 (10 < 12) and false on page 2.
        return items != null && pageOffset() + pageSize < items.size();
    }

    public boolean hasPrevious(){
        return page > 0;
    }

    @Override
    public void clear() {
        if (items != null) {
            super.clear();
        }
    }

    public void setPageSize(int size) {
        // A changed size returns to page 0 and removes every item's cached view, so rows are
        // inflated again. The list is invalidated only if some view was removed, and an unchanged
        // size does nothing.
        boolean reset = pageSize != size;
        pageSize = size;
        if (reset) {
            page = 0;
            slots = new Vector();
            slots.setSize(this.pageSize);
        }
        boolean invalidate = false;
        if (reset) {
            for(Object item : this.items){
                if(viewCache.containsKey(item)){
                    invalidate = true;
                }
                viewCache.remove(item);
            }
        }
        if(invalidate){
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // Always the page size, so a short last page is padded with stubs.
        return pageSize;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Positions past the data, as on a partly filled last page, each get an empty stub.
        ListEntry item = (items != null && pageOffset() + position < items.size()) ? getItemAt(position) : null;
        View viewItem = null;
        if(item == null){
            viewItem = new ViewStub(this.activity);
        }else {
            if (!viewCache.containsKey(item)) {
                // Entries whose id the server config does not allow are cached as an empty stub
                // of their own. They take a slot, show nothing and are not checked again.
                if(!ServerConfig.getInstance().isAllowedType(item.id)) {
                    viewCache.put(item, new ViewStub(this.activity));
                } else {
                    // The params are built once and shared by every row. With fillHeight each row
                    // gets the parent height divided by the page size, taken on the first call;
                    // for example, 600 px over a page of 6 gives 100 px.
                    if(layoutParams == null){
                        // Integer division drops the remainder: 700 px over 6 rows gives 116 px.
                        // The parent must already have its final height at this first call.
                        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fillHeight ? parent.getHeight() / pageSize : AbsListView.LayoutParams.MATCH_PARENT);
                    }
                    viewItem = inflater.inflate(itemLayoutId, parent, false);
                    viewCache.put(item, viewItem);
                    viewItem.setLayoutParams(layoutParams);

                    // A priority above 0 is the icon resource itself. 0 falls back to
                    // iconProvider, or to 0 without one, and a negative priority leaves the
                    // layout's icon.
                    if (iconId != 0 && item.priority >= 0) {
                        ((ImageView) viewItem.findViewById(iconId)).setImageResource(item.priority != 0 ? item.priority : (iconProvider == null) ? 0 : iconProvider.mapEntry(item));
                    }
                    if (titleId != 0) {
                        ((TextView) viewItem.findViewById(titleId)).setText(item.name);
                    }
                    if (subtitleId != 0) {
                        ((TextView) viewItem.findViewById(subtitleId)).setText(item.description);
                    }
                }
            }
            // Read back so that both new and earlier entries return their one cached view.
            viewItem = (View) viewCache.get(item);
        }


        return viewItem;
    }
}
