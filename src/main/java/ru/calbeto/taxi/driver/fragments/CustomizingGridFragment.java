/*
 * Shows a form's items as a paged grid of buttons whose row and column counts come from the
 * grid_rows_count and grid_columns_count preferences. onCreateView inflates the layout, and
 * bindViews finds the grid and the two paging buttons before loadGrid builds a PagedListAdapter
 * whose page size is rows times columns. The paging listeners, refreshLayout and onListChanged
 * then keep the scroll bar's visibility and the enabled state of the left and right buttons in
 * step with the adapter's current page. gridAdapter and gridView are shared with the button
 * listeners in this package, which read them on every click.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.FormView;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.RangeItem;
import ru.calbeto.taxi.driver.ui.adapter.PagedListAdapter;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.ResultProvider;

public class CustomizingGridFragment extends CommandFragment {

	LinearLayout scrollButtons;
	ImageButton leftButton;
	ImageButton rightButton;
	GridCellsView gridView;
	ResultProvider settings;

	PagedListAdapter gridAdapter;
	/**
	 * These are start values only; loadGrid and refreshLayout overwrite both from preferences,
	 * which default to 3 for each.
	 */
	int columnCount = 3;
	int rowCount = 4;

	View rootView;
	Vector pendingItems = new Vector();

	public CustomizingGridFragment(final FormView struct, final MessageListener dispatcher, ResultProvider settings,
                                   final ResultCallback display, final OrderListener parent) {
		super(struct, dispatcher, display, parent);
        // The superclass constructor does not take settings, so setDependencies keeps it here.
        setDependencies(struct, settings, display, parent);
    }

    /**
     * Rebuilds the adapter from dataSource.getItemsList(). Does nothing when grid is null.
     * Any exception is logged and swallowed, so the grid can be left half built.
     */
    private void loadGrid(GridCellsView grid) {

		try {
			if (grid != null) {

				// The old adapter content and rows are cleared first, so a reload replaces the
				// previous content rather than adding to it.
				if(gridAdapter != null)
					gridAdapter.clear();

				if(this.rows != null)
					this.rows.clear();

					// Preferences hold the counts as strings. A value that is not a number throws
					// here and ends in the catch below, before the grid is resized.
					this.columnCount = Integer
							.parseInt(this.preferences.getString("grid_columns_count", "3"));
					this.rowCount = Integer.parseInt(this.preferences.getString("grid_rows_count",
							"3"));

				grid.setGridSize(this.rowCount, this.columnCount, false);

					this.rows = dataSource.getItemsList();
					// Runs after rows is assigned, so the scroll bar reflects the new item count.
					updateScrollVisibility();

					// The page size is rowCount * columnCount, so 3 rows by 3 columns gives 9
					// cells per page. The other arguments name the cell layout and its text view.
					this.gridAdapter = new PagedListAdapter(getActivity(), this, this.rowCount
							* this.columnCount, 0, R.layout.grid_item, R.id.id_ib_text,
							0, this.rows);
					grid.setAdapter(this.gridAdapter);

					// range items and option items need extra binding before they are shown
					for (ListItem item : (Vector<ListItem>) rows) {
						if (item instanceof RangeItem) {
							// Range items pass their table id and hash to updateRange.
							updateRange(((RangeItem) item).getTableId(),
									((RangeItem) item).getHash());
						} else if (item instanceof OptionItem) {
							OptionItem optItem = (OptionItem) item;
							// Option items are bound to the option looked up by code, name and
							// hash.
							optItem.bindOption(getOption(optItem.getCode(),
									optItem.getName(), optItem.getHash()));
						}
					}

				// Runs after the adapter exists, so the left and right buttons reflect its first
				// page.
				updateButtonsEnabled();

				grid
						.setOnItemClickListener(new GridChoiceClickListener(this));
			}
		} catch (Exception e) {
			ErrorLog.log("Ошибка при обновлении содержимого меню", e);
		}
	}

	final void updateButtonsEnabled() {
		if (rootView != null && gridAdapter != null) {
			leftButton.setEnabled(gridAdapter.hasPreviousPage());
			rightButton.setEnabled(gridAdapter.hasNextPage());
		}
	}

	private void updateScrollVisibility() {
		if (rootView != null) {
			// The bar shows only when the items overflow one page. With a 3 by 3 grid, 9 items
			// hide it and 10 show it.
			if (rows != null && rows.size() != 0 && rows.size() > columnCount * rowCount) {
				rootView.findViewById(R.id.cg_menu_scroll_buttons)
						.setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.cg_menu_scroll_buttons)
						.setVisibility(View.GONE);
			}
		}
	}

    @Override
	public void refreshLayout() {
        // Re-reads the counts without rebuilding the adapter, so only the adapter's page size and
        // the grid size change. The grid call passes true where loadGrid passes false.
        if (preferences != null) {
            columnCount= Integer.parseInt(preferences.getString("grid_columns_count", "3"));
            rowCount= Integer.parseInt(preferences.getString("grid_rows_count", "3"));
            updateScrollVisibility();
            gridAdapter.setPageSize(rowCount * columnCount);
            if(gridView != null) {
                gridView.setGridSize(rowCount, columnCount, true);
            }

            updateButtonsEnabled();
            super.refreshLayout();
        }
    }

	@Override
	protected void onListChanged() {
		// The item count may have crossed a page boundary, so the cells, the scroll bar and both
		// buttons are all refreshed.
		gridAdapter.notifyDataSetChanged();
		gridView.refreshCells();

		updateScrollVisibility();

		updateButtonsEnabled();

		super.onListChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		Logger.logDebug("FragmentCustomizingGrid: onCreateView()");
		// rootView must be set before bindViews. The updateScrollVisibility and updateButtonsEnabled
		// calls made inside loadGrid skip their work while it is null.
		rootView = inflater.inflate(R.layout.customizing_grid, container, false);
		bindViews(rootView);
		return rootView;
	}

    @Override
    protected void bindViews(View view) {
        gridView = view.findViewById(R.id.cg_lv_content);
        // Both buttons are looked up before loadGrid, because its updateButtonsEnabled call
        // dereferences them.
        leftButton = view.findViewById(R.id.cg_menu_button_left);
        rightButton = view.findViewById(R.id.cg_menu_button_right);

        scrollButtons = view.findViewById(R.id.cg_menu_scroll_buttons);

        loadGrid(gridView);

        // Each listener keeps a reference to this fragment and reads gridAdapter and gridView from
        // it on every click.
        leftButton.setOnClickListener(new PrevButtonListener(this));
        rightButton.setOnClickListener(new NextButtonListener(this));
        buttonBar = view.findViewById(R.id.cg_ll_buttons);
        super.bindViews(view);
    }

    public void setDependencies(FormView struct, ResultProvider settings, ResultCallback resultCallback, final OrderListener parent){
        // Everything except settings is handed to the superclass.
        super.setDependencies(struct, resultCallback, parent);
        this.settings = settings;
    }

	@Override
	protected ImgButton findFirstButton(View view) {
		return  view.findViewById(R.id.cg_b_first_command);
	}

	@Override
	protected ImgButton findSecondButton(View view) {
		return  view.findViewById(R.id.cg_b_second_command);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("FragmentCustomizingGrid: onCreate()");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(gridAdapter != null) {
			// Saves the adapter's current page under the key group_offset.
			int groupOffset = gridAdapter.getPage();
			outState.putInt("group_offset",groupOffset);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Logger.logDebug("FragmentCustomizingGrid: onDestroy()");
		super.onDestroy();
	}
}
