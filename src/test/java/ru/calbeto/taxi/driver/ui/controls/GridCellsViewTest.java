package ru.calbeto.taxi.driver.ui.controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.adapter.HighlightPagedAdapter;

@RunWith(RobolectricTestRunner.class)
public class GridCellsViewTest {

	private static void layout(GridCellsView grid) {
		grid.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		grid.layout(0, 0, 300, 600);
	}

	@Test
	public void cellsShareTheHeightByRowsAndFollowAResize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vector data = new Vector();
		for (int i = 1; i <= 6; i++) {
			data.add(new ListEntry(i, "item " + i, 0));
		}
		GridCellsView grid = new GridCellsView(activity);
		grid.setGridSize(2, 3, false);
		grid.setAdapter(new HighlightPagedAdapter(activity, 6, 0, android.R.layout.simple_list_item_1, 0, android.R.id.text1, 0, data, false, null, 0));
		layout(grid);

		assertEquals(6, grid.getChildCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(300, grid.getChildAt(i).getHeight());
		}

		grid.setGridSize(3, 2, true);
		layout(grid);

		assertEquals(6, grid.getChildCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(200, grid.getChildAt(i).getHeight());
		}
		assertEquals(150, grid.getChildAt(5).getWidth());
	}
}
