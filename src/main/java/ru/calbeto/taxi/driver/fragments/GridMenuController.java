/*
 * Drives a paged grid menu: grid rows and columns come from default shared preferences, items come
 * from the selection callback, and both feed a PagedAdapter whose page size is rows times columns.
 * The pager panel is hidden when everything fits on one page, and the previous and next buttons
 * follow the adapter's hasPrevious and hasNext. Page buttons and cell taps are handled by small
 * listener classes that call into this controller's package-visible fields and methods.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemMapper;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.adapter.PagedAdapter;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.util.ErrorLog;

public class GridMenuController {

    /**
     * These 3 by 4 defaults hold only until the grid is first populated, which the constructor
     * triggers when gridView is non-null; both preference keys then default to 3.
     */
    int columnCount = 3;
    int rowCount = 4;

    GridCellsView gridView;

    LinearLayout pagerPanel;
    ImageButton previousButton;
    ImageButton nextButton;

    PagedAdapter adapter;

    ItemSelectionCallback menuHandler;
    Vector items;

    Activity activity;
    protected SharedPreferences preferences;
    ItemMapper adapterCallback;

    public GridMenuController(Activity activity, GridCellsView gridView, LinearLayout pagerPanel, ImageButton prev, ImageButton next,
            ItemSelectionCallback menuHandler, ItemMapper adapterCallback) {
        this.gridView = gridView;
        this.pagerPanel = pagerPanel;
        this.previousButton = prev;
        this.nextButton = next;

        this.menuHandler = menuHandler;

        this.activity = activity;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        this.adapterCallback = adapterCallback;

        bindButtons();
    }

    /**
     * Rebuilds the whole grid by clearing the old adapter and item list, rereading the size,
     * fetching a new item list from menuHandler and installing a fresh adapter. Any exception,
     * such as a non-numeric size preference, is logged and leaves the grid in whatever state it
     * had reached.
     */
    private void populateGrid(GridCellsView gridView) {
        if (gridView == null) {
            return;
        }

        try {

            if (adapter != null) {
                adapter.clear();
            }

            if (items != null) {
                items.clear();
            }

            columnCount = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
            rowCount = Integer.parseInt(preferences.getString("grid_rows_count", "3"));

            gridView.setGridSize(rowCount, columnCount, false);

            items = menuHandler.getItems();

            updatePagerVisibility();

            adapter = new PagedAdapter(activity, columnCount * rowCount, 0, R.layout.grid_item_for_command, R.id.id_ib_image,
                    R.id.id_ib_text, items, false, adapterCallback);

            gridView.setAdapter(adapter);

            updateButtonsEnabled();

            gridView.setOnItemClickListener(new GridItemClickListener(this));

        } catch (Exception ex) {
            ErrorLog.log("Ошибка при обновлении содержимого меню", ex);
        }
    }

    private void bindButtons() {

        populateGrid(gridView);

        previousButton.setOnClickListener(new PreviousPageClickListener(this));
        nextButton.setOnClickListener(new NextPageClickListener(this));
    }

    // The page switcher is shown only when the items do not fit on one page
    private void updatePagerVisibility() {
        if (pagerPanel != null) {
            // Example: 10 items with 3 columns and 3 rows exceed a page size of 9, so the panel is
            // shown; exactly 9 items hide it.
            if (items == null || items.size() == 0 || items.size() <= (columnCount * rowCount)) {
                pagerPanel.setVisibility(View.GONE);
            } else {
                pagerPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    final void updateButtonsEnabled() {
        if (previousButton != null && nextButton != null && adapter != null) {
            previousButton.setEnabled(adapter.hasPrevious());
            nextButton.setEnabled(adapter.hasNext());
        }
    }

    /**
     * populateGrid already makes both updates when it succeeds; running them again here also
     * covers the case where it threw partway and only logged the error.
     */
    public void refresh() {
        populateGrid(gridView);
        updatePagerVisibility();
        updateButtonsEnabled();
    }

    protected void onMenuItemSelected(ListEntry selectedItem) {
        if (selectedItem == null) {
            return;
        }

        try {
            menuHandler.onItemSelected(selectedItem);
        } catch (Exception ex) {
            ErrorLog.log("Ошибка при выборе пункта меню", ex);
        }
    }

    /**
     * Applies new size preferences without rebuilding the items: the existing adapter gets the new
     * page size and the grid is resized with true as the third argument, unlike the false used
     * when populating. A non-numeric preference here is not caught and throws
     * NumberFormatException to the caller.
     */
    public void reloadSettings() {

        columnCount = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
        rowCount = Integer.parseInt(preferences.getString("grid_rows_count", "3"));

        updatePagerVisibility();

        if (adapter != null) {
            adapter.setPageSize(rowCount * columnCount);
        }

        if (gridView != null) {
            gridView.setGridSize(rowCount, columnCount, true);
        }

        updateButtonsEnabled();
    }
}
