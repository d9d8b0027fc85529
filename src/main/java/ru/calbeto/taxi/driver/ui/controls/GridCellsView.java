/*
 * Grid that splits its height evenly among a set number of rows. setGridSize stores the row count
 * and column count, and can ask for a fresh layout. After each normal layout pass, layoutChildren
 * resizes any cell whose height differs from the row share and then lays the children out once
 * more.
 */
package ru.calbeto.taxi.driver.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid of rows x columns cells that fills its height: the adapters give every cell a
 * MATCH_PARENT height, and each cell gets one row's share of the height instead.
 */
public class GridCellsView extends GridView {

	/**
	 * Never below 1, because layoutChildren divides by it.
	 */
	int rows = 1;

	public GridCellsView(Context context) {
		super(context);
	}

	public GridCellsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * relayout redoes the cells already shown, for a size change under an adapter that is
	 * already set.
	 */
	public void setGridSize(int rows, int columns, boolean relayout) {
		this.rows = rows > 0 ? rows : 1;
		setNumColumns(columns);
		if (relayout) {
			refreshCells();
		}
	}

	/**
	 * Rebuilds and redraws every cell, e.g. after the adapter's page or contents changed.
	 */
	public void refreshCells() {
		invalidateViews();
		requestLayout();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Example: height 630, padding 10 top and 10 bottom, vertical spacing 5, 3 rows gives (630
		// - 20 - 10) / 3 = 200 per cell; integer division drops any remainder.
		int cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - getVerticalSpacing() * (rows - 1)) / rows;
		// Cells laid out at another height are laid out again at cellHeight. The adapters share
		// one LayoutParams between their cells, so cells made in the second pass have it too.
		boolean resized = false;
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			// A cellHeight of 0 or less, e.g. before the grid has a height, changes nothing; GONE
			// cells are left alone.
			if (cellHeight > 0 && cell.getVisibility() != GONE && cell.getHeight() != cellHeight) {
				cell.getLayoutParams().height = cellHeight;
				cell.forceLayout();
				resized = true;
			}
		}
		// The second pass runs only when a cell changed, so a grid whose cells already fit is laid
		// out once.
		if (resized) {
			super.layoutChildren();
		}
	}
}
