/*
 * Drives a paged grid of zone cells: it builds the grid from the stored column and row preferences
 * and shows a progress bar while areas are requested through the callbacks. It then fills the
 * shared cells vector from incoming record tables and zone state messages. The cells vector is the
 * one list the adapter pages over. So handleMessage and applyZoneStates change cell fields in
 * place and then ask the adapter and grid to redraw. Cell clicks and the previous and next buttons
 * are handled by separate listener classes that are given this presenter.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.event.Stoppable;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.RecordTable;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.message.ZoneEntry;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.adapter.HighlightPagedAdapter;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.util.ErrorLog;

public class ZoneGridPresenter implements Stoppable {
    HighlightPagedAdapter adapter;
    DistrictRefreshHandler listener;
    ScreenCallbacks callbacks;
    GridCellsView gridView;
    LinearLayout panelLayout;
    ImageButton prevButton;
    ImageButton nextButton;
    ProgressBar progressBar;
    Activity activity;
    protected SharedPreferences preferences;
    /**
     * The list of ListEntry cells that is handed to the adapter by reference. handleMessage clears
     * and refills this same object, so the adapter sees the new cells without being rebuilt.
     */
    Vector cells;
    /**
     * Both dimensions are overwritten from preferences, with a default of 3 each, in setupGrid and
     * onSettingsChanged. Their product is the adapter's page size.
     */
    int columns = 3;
    int rows = 4;
    Vector selectedCells = new Vector();
    /**
     * True from the area request in setupGrid until handleMessage receives the table with id 75.
     */
    boolean loading = false;
    /**
     * Built by loadDistricts. It stays null while no district table has been given.
     */
    Vector districts = null;
    /**
     * Set only by stop.
     */
    boolean ready = false;

    public ZoneGridPresenter(Activity activity, ProgressBar progressBar, GridCellsView gridView, LinearLayout panelLayout, ImageButton imageButtonLeft, ImageButton imageButtonRight, ScreenCallbacks callbacks) {
        this.callbacks = callbacks;
        this.gridView = gridView;
        this.panelLayout = panelLayout;
        this.prevButton = imageButtonLeft;
        this.nextButton = imageButtonRight;
        this.progressBar = progressBar;
        this.activity = activity;
        // Preferences must be assigned before initViews, because setupGrid reads the grid size
        // from them.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        initViews();
        if (listener != null) {
            listener.markDirty();
        }
        loadDistricts(this.callbacks.getDistrictTable());
    }

    /**
     * Turns each record into a ListEntry keyed by the record name parsed as an integer. A
     * non-numeric name throws NumberFormatException out of this method. A null table leaves
     * districts as it was.
     */
    private void loadDistricts(RecordTable recordTable) {
        if (recordTable != null) {
            districts = new Vector();
            Iterator iterator = recordTable.rows.iterator();
            while (iterator.hasNext()) {
                Record child = (Record) iterator.next();
                districts.add(new ListEntry(Integer.parseInt(child.name), child.text, child.number));
            }
        }
    }

    /**
     * Rebuilds the grid from scratch. The old adapter and cells are emptied, then the grid and
     * paging panel are disabled and the progress bar is shown until handleMessage receives table
     * 75. The adapter page size is columns times rows, so a 3 by 3 grid gives 9 cells per page.
     * Any exception, including one from a non-numeric size preference, is logged rather than
     * thrown. If it happens after the disabling steps, the grid stays disabled.
     */
    private void setupGrid(GridCellsView gridView) {
        if (gridView != null) {
            try {
                if (adapter != null) {
                    adapter.clear();
                }
                if (cells != null) {
                    cells.clear();
                }
                this.columns = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
                this.rows = Integer.parseInt(preferences.getString("grid_rows_count", "3"));
                gridView.setGridSize(this.rows, this.columns, false);
                cells = new Vector();
                loading = true;
                this.gridView.setEnabled(false);
                panelLayout.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                callbacks.requestAreas();
                adapter = new HighlightPagedAdapter(activity, this.columns * this.rows, 0, R.layout.grid_item, 0, R.id.id_ib_text, R.id.id_grid_cell_common_text, cells, false, null, ServiceBus.getInstance().getDisplaySettings());
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new ZoneCellClickListener(this));
                refresh();
            } catch (Exception e) {
                ErrorLog.log("Ошибка при обновлении содержимого стоянок", e);
            }
        }
    }

    /**
     * First resets every cell to description "0, 0" and order 0, so a zone missing from the
     * message loses its earlier state. Each ZoneEntry then updates only the first cell whose id
     * equals its zoneId. For example, firstValue 3 and secondValue 5 become "5, 3", and order is
     * set to the entry's state. A null vector just leaves all cells reset.
     */
    private void applyZoneStates(Vector vector) {
        int i;
        int i2;
        for (i = 0; i < cells.size(); i++) {
            ListEntry listEntry;
            listEntry = (ListEntry) cells.elementAt(i);
            listEntry.description = formatPair(0, 0);
            listEntry.order = 0;
        }
        if (vector != null) {
            for (i = 0; i < vector.size(); i++) {
                ZoneEntry zoneEntry;
                zoneEntry = (ZoneEntry) vector.elementAt(i);
                for (i2 = 0; i2 < cells.size(); i2++) {
                    ListEntry listEntry2;
                    listEntry2 = (ListEntry) cells.elementAt(i2);
                    if (listEntry2.id == zoneEntry.zoneId) {
                        listEntry2.description = formatPair(zoneEntry.firstValue, zoneEntry.secondValue);
                        listEntry2.order = zoneEntry.state;
                        break;
                    }
                }
            }
        }
        // The cells were changed in place, so the grid and adapter must be told to redraw.
        gridView.refreshCells();
        adapter.clearViews();
    }

    private void initViews() {
        setupGrid(gridView);
        prevButton.setOnClickListener(new ZonePrevClickListener(this));
        nextButton.setOnClickListener(new ZoneNextClickListener(this));
    }

    private void updateEmptyView() {
        if (panelLayout != null) {
            // The paging panel is only needed when the cells exceed one page. With a 3 by 3 grid,
            // 9 cells hide it and 10 show it.
            if (cells == null || cells.size() == 0 || cells.size() <= columns * rows) {
                panelLayout.setVisibility(View.GONE);
            } else {
                panelLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enables previous and next from the adapter's paging position. It does nothing until the
     * buttons and the adapter all exist.
     */
    final void updateButtons() {
        if (!(prevButton == null || nextButton == null || adapter == null)) {
            prevButton.setEnabled(adapter.hasPrevious());
            nextButton.setEnabled(adapter.hasNext());
        }
    }

    // prints the second value first
    String formatPair(int x, int y) {
        return String.format("%d, %d", new Object[]{Integer.valueOf(y), Integer.valueOf(x)});
    }

    @Override
    public void stop() {
        ready = true;
    }

    /**
     * Each item is cast to OptionItem and its name is parsed as a cell id. The matching cell takes
     * the item's hint as its description when the two differ ignoring case. Only the changed cells
     * are passed to the adapter, and nothing is refreshed when none changed. cells must already
     * exist.
     */
    public void updateDistrictNames(Vector districtNames) {
        if (districtNames != null) {
            Vector vector = new Vector();
            boolean updated = false;
            Iterator it = districtNames.iterator();
            while (it.hasNext()) {
                ListItem optionItem = (ListItem) it.next();
                Iterator it2 = cells.iterator();
                while (it2.hasNext()) {
                    ListEntry entry = (ListEntry) it2.next();
                    if (entry.id == Integer.parseInt(((OptionItem) optionItem).getName())) {
                        if (!entry.description.equalsIgnoreCase(((OptionItem) optionItem).getHint())) {
                            entry.description = ((OptionItem) optionItem).getHint();
                            vector.add(entry);
                            updated = true;
                        }
                        break;
                    }
                }
            }
            if (updated) {
                adapter.refreshItems(vector);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The zone id is passed as its decimal string, always with 0 as the second argument. Failures
     * are logged rather than thrown.
     */
    protected void onDistrictSelected(ListEntry listEntry) {
        try {
            callbacks.selectZone(Integer.toString(listEntry.id), 0);
        } catch (Exception e) {
            ErrorLog.log("Ошибка при выборе района", e);
        }
    }

    /**
     * Dispatches on the message code. Code 19 carries a RecordTable, 40 a Vector of ZoneEntry
     * states and 41 an Integer highlight type; other codes are ignored. It returns false in every
     * case.
     */
    public boolean handleMessage(Message2 message) {
        switch (message.code) {
            case 19:
                RecordTable recordTable = (RecordTable) message.payload;
                if (recordTable != null) {
                    // Table 75 replaces the whole cell list and ends the loading state begun in
                    // setupGrid.
                    if (recordTable.id == 75) {
                        loading = false;
                        gridView.setEnabled(true);
                        panelLayout.setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        cells.clear();
                        Iterator it = recordTable.rows.iterator();
                        while (it.hasNext()) {
                            Record record = (Record) it.next();
                            Record row = TableStorage.getInstance().getRow(1, record.name);
                            // The cell name comes from the table 1 row with the same key, or is
                            // empty if there is none. The last argument compares number with
                            // count: number 5 and count 3 give 2, 2 and 3 give 1, and equal values
                            // give 0.
                            cells.add(new ListEntry(Integer.parseInt(record.name), 0, row == null ? "" : row.text, record.description, record.number > record.count ? 2 : record.number < record.count ? 1 : 0));
                        }
                        adapter.notifyDataSetChanged();
                        adapter.notifyDataSetInvalidated();
                        gridView.refreshCells();
                        refresh();
                        gridView.requestLayout();
                        break;
                    } else if (recordTable.id == 1) {
                        boolean changed = false;
                        Vector vector = new Vector();
                        if (cells != null && cells.size() > 0) {
                            Iterator it2 = cells.iterator();
                            while (it2.hasNext()) {
                                ListEntry listEntry = (ListEntry) it2.next();
                                Record row2 = TableStorage.getInstance().getRow(recordTable.id, listEntry.id + "");
                                if (row2 != null) {
                                    listEntry.name = row2.text;
                                    vector.add(listEntry);
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            adapter.refreshItems(vector);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    } else if (recordTable.id == 76) {
                        loadDistricts((RecordTable) message.payload);
                        break;
                    }
                }
                break;
            case 40:
                applyZoneStates((Vector) message.payload);
                break;
            case 41:
                adapter.setHighlightType(((Integer) message.payload).intValue());
                gridView.refreshCells();
                break;
        }
        return false;
    }

    /**
     * Unlike setupGrid, this keeps the existing adapter and cells and only changes the page size
     * and grid shape. A NumberFormatException from a non-numeric preference is not caught in this
     * method.
     */
    protected void onSettingsChanged() {
        columns = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
        rows = Integer.parseInt(preferences.getString("grid_rows_count", "3"));
        if (adapter != null) {
            adapter.setPageSize(rows * columns);
        }
        if (gridView != null) {
            gridView.setGridSize(rows, columns, true);
        }
        refresh();
    }

    /**
     * Called after any change to cell count or page size, so panel visibility and button state
     * follow.
     */
    void refresh() {
        updateEmptyView();
        updateButtons();
    }

    public void refreshListener() {
        if (listener != null) {
            listener.markDirty();
        }
    }
}
