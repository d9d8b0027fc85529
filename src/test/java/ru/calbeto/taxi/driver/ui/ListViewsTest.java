/*
 * Drives the list and grid adapters and the digit indicators on a live Robolectric activity. Rows
 * are built by small helpers: keyed ListItems, numbered ListEntries and one-row RecordEntry
 * updates. Views are laid out at 400 by 800 so that they create their children. The checks cover
 * row order after a priority update, the selection made by createItems, separate child views,
 * paging past the end, row height in fill mode, and the indicator text.
 */
package ru.calbeto.taxi.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.adapter.CustomizingListAdapter;
import ru.calbeto.taxi.driver.ui.adapter.HighlightPagedAdapter;
import ru.calbeto.taxi.driver.ui.adapter.PagedAdapter;
import ru.calbeto.taxi.driver.ui.adapter.PagedListAdapter;
import ru.calbeto.taxi.driver.ui.controls.DigitsView;
import ru.calbeto.taxi.driver.ui.controls.DigitsViewNew;

/** The server-edited lists, their paged and customizing adapters, and the indicator views. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {
    /**
     * A single activity serves as the context for every adapter and view in a test; setup runs it
     * through creation to the resumed state.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each row gets the given key and, as its second argument, the key in upper case, so keys()
     * can later read the order back as a string such as "bca".
     */
    static Vector rows(String... keys) {
        Vector rows = new Vector();
        for (String key : keys) {
            rows.add(new ListItem(key, key.toUpperCase()));
        }
        return rows;
    }

    /**
     * Entries get ids 1 to count and the text "E" plus the id, so entries(10) holds ids 1 to 10 at
     * indexes 0 to 9.
     */
    static Vector entries(int count) {
        Vector entries = new Vector();
        for (int i = 1; i <= count; i++) {
            entries.add(new ListEntry(i, "E" + i, 0));
        }
        return entries;
    }

    /**
     * Joins the keys in list order; an element that is not a ListItem fails with a
     * ClassCastException.
     */
    static String keys(Vector rows) {
        StringBuilder keys = new StringBuilder();
        for (Object row : rows) {
            keys.append(((ListItem) row).getKey());
        }
        return keys.toString();
    }

    /**
     * One RecordEntry for the key, with the title "New" and the given priority; the other
     * arguments stay fixed for every test.
     */
    static Vector update(String key, int priority) {
        return new Vector(Arrays.asList(new RecordEntry(key, "New", priority, (byte) 2, 0, 0, "", 0)));
    }

    /**
     * The adapter is handed the caller's own Vector, and the tests read the reordering back from
     * that same Vector.
     */
    CustomizingListAdapter customizing(Vector rows) {
        return new CustomizingListAdapter(activity, null, null, null, R.layout.list_item_order, R.id.text_img, R.id.text_field,
                R.id.text_tag, R.layout.list_item_check, R.id.lich_text_field, R.id.lich_check_field, rows, -1, 0);
    }

    /** A grid with one row of four cells. */
    GridView grid() {
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        return grid;
    }

    /** Lays the list out as the screen does: each row it shows is added to it as a child. */
    <T extends AbsListView> T laidOut(T list, ListAdapter adapter) {
        // Measuring with EXACTLY specs and then laying out at the same 400 by 800 makes the list
        // build its visible rows as children; before layout, getChildAt would give null.
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void updateWithANewPriorityMovesTheRowOnce() {
        // After the update with priority 5, row a ends up last, so "abc" becomes "bca". It is
        // moved rather than copied, since three keys remain, and it takes the update's title
        // "New".
        OrderItem view = new OrderItem("List", rows("a", "b", "c"), null, null, null, null);
        view.applyUpdates(update("a", 5));
        assertEquals("bca", keys(view.getItemsList()));
        assertEquals("New", ((ListItem) view.getItemsList().get(2)).title);

        // The same update sent through the adapter must reorder the Vector the adapter shows in
        // the same way.
        Vector shown = rows("a", "b", "c");
        customizing(shown).updateContent(update("a", 5));
        assertEquals("bca", keys(shown));
    }

    @Test
    public void createItemsSelectsOnlyTheSelectedIds() {
        // Ids 1 and 2 are passed in two separate Vectors. After createItems both are shown, but
        // only the entry with id 1 counts as selected.
        OrderItem view = new OrderItem(0, (byte) 0, 0, "List", null, null, "", null,
                new Vector(Arrays.asList(1)), 0, new Vector(Arrays.asList(2)), false);
        view.createItems(activity);
        assertEquals(2, view.shown.size());
        assertEquals(1, view.getSelected().size());
        assertEquals(1, ((ListEntry) view.getSelected().get(0)).id);
    }

    /** Each row the list shows is a view of its own: one view can have only one parent. */
    static void assertRowsApart(AbsListView list, int first, int second) {
        // assertNotSame compares references, so two positions that share one view object fail
        // here.
        assertNotSame(list.getChildAt(first), list.getChildAt(second));
    }

    @Test
    public void emptySlotsAndHiddenCountersEachGetARowOfTheirOwn() {
        // Each adapter gets four columns but only one entry, so children 1 and 2 can only be empty
        // slots, and each must still be a view of its own.
        assertRowsApart(laidOut(grid(), new PagedAdapter(activity, 4, 0, R.layout.grid_item, 0, R.id.id_ib_text, entries(1), false, null)), 1, 2);
        assertRowsApart(laidOut(grid(), new HighlightPagedAdapter(activity, 4, 0, R.layout.grid_item, 0, R.id.id_ib_text,
                R.id.id_grid_cell_common_text, entries(1), false, null, 0)), 1, 2);
        assertRowsApart(laidOut(grid(), new PagedListAdapter(activity, null, 4, 0, R.layout.grid_item, R.id.id_ib_text, 0, rows("a"))), 1, 2);

        // Two StopItems built from equal TimerRecords, so nothing in their data tells them apart;
        // the list's first two children must still differ.
        Vector counters = new Vector();
        for (int i = 0; i < 2; i++) {
            counters.add(new StopItem(new TimerRecord((byte) 0, "T", 0, "", (byte) 3, (byte) 0, (byte) 0)));
        }
        assertRowsApart(laidOut(new ListView(activity), customizing(counters)), 0, 1);
    }

    @Test
    public void aStepToTheEndStaysOnTheLastPage() {
        // Ten entries at five a page fill exactly two pages; after setPage(2) the first item shown
        // must be the sixth entry, at index 5.
        Vector entries = entries(10);
        PagedAdapter paged = new PagedAdapter(activity, 5, 0, R.layout.grid_item, 0, R.id.id_ib_text, entries, false, null);
        paged.setPage(2);
        assertEquals(entries.get(5), paged.getItem(0));
        HighlightPagedAdapter highlight = new HighlightPagedAdapter(activity, 5, 0, R.layout.grid_item, 0, R.id.id_ib_text, 0, entries, false, null, 0);
        highlight.setPage(2);
        assertEquals(entries.get(5), highlight.getItem(0));
        PagedListAdapter list = new PagedListAdapter(activity, null, 5, 0, R.layout.grid_item, R.id.id_ib_text, 0, rows("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        // movePage(2) goes past the last of the two pages and must stop on page 1, so pages here
        // count from 0.
        list.movePage(2);
        assertEquals(1, list.getPage());
    }

    @Test
    public void fillHeightSplitsTheListByThePage() {
        // Eight entries at four a page with the boolean set to true: the list is 800 high, so each
        // row's height must be 800 / 4 = 200.
        ListView list = laidOut(new ListView(activity), new PagedAdapter(activity, 4, 0, R.layout.grid_item, 0, R.id.id_ib_text, entries(8), true, null));
        // getView is called directly with the laid-out list as its parent, so the list's measured
        // height is there to divide.
        assertEquals(200, list.getAdapter().getView(0, null, list).getLayoutParams().height);
        list = laidOut(new ListView(activity), new HighlightPagedAdapter(activity, 4, 0, R.layout.grid_item, 0, R.id.id_ib_text, 0, entries(8), true, null, 0));
        assertEquals(200, list.getAdapter().getView(0, null, list).getLayoutParams().height);
    }

    @Test
    public void customizingListFollowsNewItemsAndSurvivesABadRow() {
        // setItems replaces the single row with three rows, and add appends a fourth, so the count
        // is 4 and the last key is "w".
        CustomizingListAdapter adapter = customizing(rows("a"));
        adapter.setItems(rows("x", "y", "z"));
        adapter.add(new ListItem("w", "W"));
        assertEquals(4, adapter.getCount());
        assertEquals("w", ((ListItem) adapter.getItem(3)).getKey());
        // Position 4 is one past the end, yet getView must still return a view rather than throw.
        assertNotNull(adapter.getView(4, null, new ListView(activity)));
    }

    @Test
    public void indicatorsBuiltWithoutAFrameShowAValue() {
        // The indicator is built in code from a context alone, yet setValue must still fill its
        // views.
        DigitsView digits = new DigitsView(activity);
        digits.setValue("12:5");
        // "12:5" has four characters and gives four cells in the row, so the colon takes a cell of
        // its own.
        assertEquals(4, ((TableRow) digits.findViewById(R.id.id_indicator_row)).getChildCount());
        DigitsViewNew text = new DigitsViewNew(activity, null);
        text.setValue("12:5");
        // The newer indicator shows the same text, unchanged, in a single TextView.
        assertEquals("12:5", ((TextView) text.findViewById(R.id.id_ind_value)).getText().toString());
    }
}
