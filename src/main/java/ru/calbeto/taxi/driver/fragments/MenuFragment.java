/*
 * Menu screen that shows the items from an ItemSelectionCallback in a paged grid sized from
 * preferences. onCreateView inflates the layout and binds the grid and arrow buttons. setupGrid
 * loads the items into a PagedAdapter whose page holds rows × columns cells, and the arrow
 * listeners page through it. refreshLayout applies changed grid settings to the existing adapter.
 * menuSource must be set before the view is created.
 */
package ru.calbeto.taxi.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.adapter.PagedAdapter;
import ru.calbeto.taxi.driver.ui.controls.GridCellsView;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;

public class MenuFragment extends BaseCommandFragment {
	int rows;
	PagedAdapter adapter;
	ImageButton leftButton;
	ImageButton rightButton;
	Vector menuItems;
	int columns;
	GridCellsView itemsGrid;
	ItemSelectionCallback menuSource;
	/**
	 * After setupGrid this is the same grid as itemsGrid; refreshLayout resizes it.
	 */
	GridCellsView gridView;
	LinearLayout scrollButtons;
	View rootView;

	private void bindViews(final View view) {
		this.itemsGrid = (GridCellsView) view.findViewById(R.id.menu_items);
		this.leftButton = (ImageButton) view.findViewById(R.id.menu_button_left);
		this.rightButton = (ImageButton) view.findViewById(R.id.menu_button_right);
		this.scrollButtons = (LinearLayout) view.findViewById(R.id.menu_scroll_buttons);

		setupGrid(itemsGrid);

		this.leftButton.setOnClickListener(new MenuPrevClickListener(this));
		this.rightButton.setOnClickListener(new MenuNextClickListener(this));
	}

	private void setupGrid(final GridCellsView grid) {
		if (grid != null) {
			try {
				gridView = grid;

				// The previous adapter and item list are cleared before reloading.
				if (adapter != null) {
					adapter.clear();
				}

				if (menuItems != null) {
					menuItems.clear();
				}

				// Grid size is stored as strings, with a default of 3 × 3; a non-numeric value
				// throws, the catch logs it, and the grid is left unfilled.
				columns = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
				rows = Integer.parseInt(preferences.getString("grid_rows_count", "3"));

				grid.setGridSize(rows, columns, false);
				menuItems = menuSource.getItems();
				updateScrollVisibility(columns * rows);
				adapter = new PagedAdapter(getActivity(), columns * rows, 0, R.layout.grid_item, 0, R.id.id_ib_text, menuItems, false, null);
				grid.setAdapter(adapter);
				updateScrollButtons();
				grid.setOnItemClickListener(new ItemClickForwarder(this));
			} catch (Exception e) {
				ErrorLog.log("Ошибка при обновлении содержимого меню", e);
			}
		}
	}

	private void updateScrollVisibility(final int count) {
		if (rootView != null) {
			// The arrows show only when the items overflow one page: with a 3 × 3 grid, 9 items
			// hide them and 10 show them.
			if (menuItems == null || menuItems.size() == 0 || menuItems.size() <= count) {
				rootView.findViewById(R.id.menu_scroll_buttons).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.menu_scroll_buttons).setVisibility(View.VISIBLE);
			}
		}
	}

	final void updateScrollButtons() {
		// Each arrow is enabled according to whether the adapter has a page before or after the
		// current one.
		if (rootView != null && adapter != null) {
			leftButton.setEnabled(adapter.hasPrevious());
			rightButton.setEnabled(adapter.hasNext());
		}
	}

	@Override
	public void refreshLayout() {
		columns = Integer.parseInt(preferences.getString("grid_columns_count", "3"));
		rows = Integer.parseInt(preferences.getString("grid_rows_count", "3"));
		updateScrollVisibility(columns * rows);
		// This needs the adapter from setupGrid, so refreshLayout must run only after
		// onCreateView.
		adapter.setPageSize(rows * columns);

		if (gridView != null) {
			gridView.setGridSize(rows, columns, true);
		}

		updateScrollButtons();
		super.refreshLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug("FragmentMenu: onCreateView()");
		// rootView is set before bindViews so that updateScrollVisibility and updateScrollButtons
		// can see it during setup.
		rootView = inflater.inflate(R.layout.menu, container, false);
		bindViews(rootView);
		return rootView;
	}

	protected void onMenuItemSelected(final ListEntry entry) {
		try {
			// Errors from the selection handler are logged, not thrown.
			menuSource.onItemSelected(entry);
		} catch (Exception e) {
			ErrorLog.log("Ошибка при выборе пункта меню", e);
		}
	}
}
