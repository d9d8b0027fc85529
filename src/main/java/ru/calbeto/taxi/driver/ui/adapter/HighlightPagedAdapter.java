/*
 * Shows one fixed-size page of a Vector of ListEntry rows in a list view, moves between pages, and
 * tints some rows with theme colours. getCount always reports pageSize. getView maps each row
 * position to the entry at page times pageSize plus position; it inflates, binds and caches one
 * view per entry, and pads positions past the data with fresh ViewStubs. Cached views are returned
 * in place of convertView, so refreshItems rebinds them in place, while clearViews, setPageSize
 * and setHighlightType drop them so that the next getView builds them again. setPage, hasNext and
 * hasPrevious move and test the page index that every position lookup shares.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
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

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemMapper;
import ru.calbeto.taxi.driver.ui.ListEntry;

public class HighlightPagedAdapter extends ArrayAdapter {

    Activity activity;

    LayoutInflater inflater;

    /**
     * Zero-based index of the shown page; every lookup adds page times pageSize to the row
     * position.
     */
    int page;

    Vector slots = new Vector();

    /**
     * One inflated row view per entry, filled on the first getView for that entry and reused
     * afterwards; entries that are equal as map keys share one view.
     */
    HashMap viewCache = new HashMap();

    Vector items;

    int itemLayoutId;

    int pageSize;

    int iconId;

    int titleId;

    int subtitleId;

    ItemMapper iconProvider;

    View emptyView;

    boolean fillHeight;

    /**
     * Entry id to highlight in green. 0 means none, and only then do order 3 rows turn green.
     */
    int highlightType;

    /**
     * Shared by every row and built on the first inflation, so it reflects fillHeight and the
     * parent height at that moment.
     */
    AbsListView.LayoutParams layoutParams;

    public HighlightPagedAdapter(Activity activity, int pageSize, int page, int itemLayout, int iconId, int titleId, int subtitleId, Vector data,
                                 boolean fillHeight, ItemMapper iconMap, int highlightType) {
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
        this.emptyView = new ViewStub(this.activity);
        this.highlightType = highlightType;
    }

    /**
     * Index in items of the current page's first entry; page 2 with pageSize 5 starts at 10.
     */
    int pageOffset() {
        return page * pageSize;
    }

    public ListEntry getItemAt(int position) {
        return pageOffset() + position < items.size() ? (ListEntry) items.get(pageOffset() + position) : null;
    }

    // Re-binds icon and texts of already created views for the given entries.
    public void refreshItems(Vector items){
        if(items == null) return;
        for(Object item : items){
            ListEntry entry = (ListEntry) item;
            // Entries without a cached view are skipped, because getView binds them when it first
            // inflates them. Highlight colours are not touched here.
            View v = (View) viewCache.get(entry);
            if(v == null) continue;

            if (iconId != 0 && entry.priority >= 0) {
                ((ImageView) v.findViewById(iconId)).setImageResource(entry.priority != 0 ? entry.priority : (iconProvider == null) ? 0 : iconProvider.mapEntry(entry));
            }
            if (titleId != 0) {
                ((TextView) v.findViewById(titleId)).setText(entry.name);
            }
            if (subtitleId != 0) {
                ((TextView) v.findViewById(subtitleId)).setText(entry.description);
            }
        }
    }

    /**
     * Empties the view cache so that each entry is inflated and bound again on its next getView,
     * then tells the list to redraw.
     */
    public void clearViews(){
        viewCache.clear();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    // Moves the current page by the given number of pages.
    public void setPage(int newPage) {
        // Ignores a backward move from page 0. From any later page it ignores a forward move whose
        // first row would fall past the data, so the end clamp below is reached only from page 0.
        // With 12 items and pageSize 5, setPage(1) on page 2 targets row 15 and changes nothing.
        if (pageOffset() == 0 && newPage <= 0 || pageOffset() != 0 && pageOffset() + pageSize * newPage >= items.size()) {
            return;
        }
        // A backward overshoot from a later page resets to page 0, and the negative branch below
        // keeps it there. For example, page 2 with setPage(-3) and pageSize 5 targets row -5.
        if (pageOffset() != 0 && pageOffset() + pageSize * newPage < 0) {
            page = 0;
        }
        if (newPage >= 0) {
            // Reaching or overshooting the end clamps to the last page. For example, 12 items with
            // pageSize 5 give page 2.
            if (pageOffset() + pageSize * newPage >= items.size()) {
                // An exact multiple ends one page earlier: 10 items with pageSize 5 give page 1,
                // and no items give page 0.
                if (items.size() % pageSize == 0) {
                    page = items.size() >= pageSize ? items.size() / pageSize - 1 : 0;
                } else {
                    page = (items.size() - items.size() % pageSize) / pageSize;
                }
            } else {
                page += newPage;
            }
        } else {
            // From page 2 with pageSize 5, setPage(-1) targets row 5 and lands on page 1. A target
            // of 0 or less gives page 0.
            if (pageOffset() + pageSize * newPage <= 0) {
                page = 0;
            } else {
                page += newPage;
            }
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public boolean hasNext() {
        // True while the next page would start inside the data. With 12 items and pageSize 5, page
        // 1 gives 10 < 12, but page 2 gives 15.
        return items != null && pageOffset() + pageSize < items.size();
    }

    public boolean hasPrevious() {
        return page > 0;
    }

    @Override
    public void clear() {
        if (items != null) {
            super.clear();
        }
    }

    public void setPageSize(int size) {
        // A changed size returns to page 0 and removes every item's cached view, so each row is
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
            for (Object item : this.items) {
                if (viewCache.containsKey(item)) {
                    invalidate = true;
                }
                viewCache.remove(item);
            }
        }
        if (invalidate) {
            notifyDataSetInvalidated();
        }
    }

    public void setHighlightType(int highlightType) {
        // getView only ever sets colours on a cached view and never resets them. A changed type
        // therefore drops all cached views, and the rows are rebuilt with their layout colours.
        if(this.highlightType != highlightType){
            this.highlightType = highlightType;
            this.clearViews();
        }
    }

    @Override
    public int getCount() {
        // Always the page size, whatever the amount of data, so a short last page is padded with
        // stubs.
        return pageSize;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the data each get an empty stub of their own, which is never coloured.
        ListEntry entry = (items != null && pageOffset() + position < items.size()) ? getItemAt(position) : null;
        View viewItem = null;
        if (entry == null) {
            viewItem = new ViewStub(this.activity);
        } else {
            if (!viewCache.containsKey(entry)) {
                // Built once and shared. With fillHeight, the height is the parent height at the
                // first call divided by the page size.
                if(layoutParams == null){
                    // Integer division drops the remainder: 500 px over a page of 3 gives 166 px
                    // per row. The parent must already have its final height at this first call.
                    layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fillHeight ? parent.getHeight() / pageSize : AbsListView.LayoutParams.MATCH_PARENT);
                }
                viewItem = inflater.inflate(itemLayoutId, parent, false);
                viewCache.put(entry, viewItem);
                viewItem.setLayoutParams(layoutParams);

                // A priority above 0 is used directly as the icon resource. 0 falls back to
                // iconProvider, or to resource 0 without one, and a negative priority leaves the
                // layout's icon.
                if (iconId != 0 && entry.priority >= 0) {
                    ((ImageView) viewItem.findViewById(iconId)).setImageResource(entry.priority != 0 ? entry.priority : (iconProvider == null) ? 0 : iconProvider.mapEntry(entry));
                }
                if (titleId != 0) {
                    ((TextView) viewItem.findViewById(titleId)).setText(entry.name);
                }
                if (subtitleId != 0) {
                    ((TextView) viewItem.findViewById(subtitleId)).setText(entry.description);
                }
            }
            // Read back from the cache, so an entry seen before gets the same view object each
            // time.
            viewItem = (View) viewCache.get(entry);
            if(viewItem != emptyView) {
                // A nonzero highlightType turns only the entry with that id green. With no
                // highlightType, order 3 turns green. Order 1 turns red unless the entry is the
                // highlighted one. For highlightType 5, an entry with id 7 and order 3 keeps its
                // layout colours.
                if (highlightType != 0 && entry.id == highlightType) {
                    try {
                        int[] attrs = new int[]{R.attr.extra_color__green_background, R.attr.extra_color__green_main, R.attr.extra_color__green_extra};
                        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
                        // If the theme lacks one of these attributes, the id is 0 and getColor
                        // throws. The catch prints the error and leaves whatever colours were set
                        // before the failure.
                        int bkgResId = ta.getResourceId(0, 0);
                        int mainResId = ta.getResourceId(1, 0);
                        int subResId = ta.getResourceId(2, 0);

                        viewItem.setBackgroundColor(getContext().getResources().getColor(bkgResId));
                        TextView tv = (TextView) viewItem.findViewById(titleId);
                        if (tv != null) {
                            tv.setTextColor(getContext().getResources().getColor(mainResId));
                        }
                        tv = (TextView) viewItem.findViewById(subtitleId);
                        if (tv != null) {
                            tv.setTextColor(getContext().getResources().getColor(subResId));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (entry.order == 3 && highlightType == 0) {
                    try {
                        int[] attrs = new int[]{R.attr.extra_color__green_background, R.attr.extra_color__green_main, R.attr.extra_color__green_extra};
                        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
                        int bkgResId = ta.getResourceId(0, 0);
                        int mainResId = ta.getResourceId(1, 0);
                        int subResId = ta.getResourceId(2, 0);

                        viewItem.setBackgroundColor(getContext().getResources().getColor(bkgResId));
                        TextView tv = (TextView) viewItem.findViewById(titleId);
                        if (tv != null) {
                            tv.setTextColor(getContext().getResources().getColor(mainResId));
                        }
                        tv = (TextView) viewItem.findViewById(subtitleId);
                        if (tv != null) {
                            tv.setTextColor(getContext().getResources().getColor(subResId));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (entry.order == 1) {
                    // Same lookup with the red attributes, but here a failing lookup is not caught
                    // and propagates out of getView.
                    int[] attrs = new int[]{R.attr.extra_color__red_background, R.attr.extra_color__red_main, R.attr.extra_color__red_extra};
                    TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
                    int bkgResId = ta.getResourceId(0, 0);
                    int mainResId = ta.getResourceId(1, 0);
                    int subResId = ta.getResourceId(2, 0);

                    viewItem.setBackgroundColor(getContext().getResources().getColor(bkgResId));
                    TextView tv = (TextView) viewItem.findViewById(titleId);
                    if (tv != null) {
                        tv.setTextColor(getContext().getResources().getColor(mainResId));
                    }
                    tv = (TextView) viewItem.findViewById(subtitleId);
                    if (tv != null) {
                        tv.setTextColor(getContext().getResources().getColor(subResId));
                    }
                }
            }

        }


        return viewItem;
    }
}
