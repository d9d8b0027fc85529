/*
 * Checks TableStorage as seen through its TableListener: tables saved with a hash are read back
 * whole, a read made during a save does not leave an empty copy, and a hash mismatch drops the
 * table, asks for a reload and notifies when the answering save arrives. setUp initializes the
 * storage with a listener that records the reload requests and the loaded tables.
 */
package ru.calbeto.taxi.driver.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Iterator;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableStorageTest {

	/**
	 * Written only by the listener, so the assertions count its calls.
	 */
	final Vector<Integer> requested = new Vector<Integer>();
	final Vector<RecordTable> loaded = new Vector<RecordTable>();
	TableStorage storage;

	@Before
	public void setUp() {
		TableStorage.init(RuntimeEnvironment.getApplication(), new TableListener() {
			public void requestTableReload(int idTable) {
				requested.add(idTable);
			}

			public void onRowLoaded(Record rowData) {
			}

			public void onTableLoaded(RecordTable tableData) {
				loaded.add(tableData);
			}
		});
		storage = TableStorage.getInstance();
	}

	/**
	 * Two rows that differ in every column, including an empty description.
	 */
	static Vector<Record> rows() {
		Vector<Record> rows = new Vector<Record>();
		rows.add(new Record("12", (byte) 3, "Центр", 5, 7, "Вокзал, 2 машины"));
		rows.add(new Record("13", (byte) 0, "Север", 0, 1, ""));
		return rows;
	}

	@Test
	public void savedTableIsReadBackFromTheDatabaseWithEveryColumn() {
		storage.saveTable(75, 1234, "Сетка", rows());

		// The hash matches the save, so the table is served and every column is compared with what
		// was saved.
		Record r = storage.getTableContent(75, 1234, true, true).findRow("12");
		assertEquals("Центр", r.text);
		assertEquals(3, r.kind);
		assertEquals(5, r.number);
		assertEquals(7, r.count);
		assertEquals("Вокзал, 2 машины", r.description);
	}

	@Test
	public void aReadWhileTheRowsAreBeingSavedLeavesNoEmptyCopy() {
		// Another reader asks for the table after the save's delete, before its rows are in.
		Vector<Record> rows = new Vector<Record>(rows()) {
			@Override
			public synchronized Iterator<Record> iterator() {
				// saveTable starts iterating the rows after it has deleted the old table, so this
				// read happens in the middle of the save.
				storage.getTable(75);
				return super.iterator();
			}
		};
		storage.saveTable(75, 1234, "Сетка", rows);
		// After the save, the table must hold its rows rather than an empty copy cached by the
		// read made during the save.
		assertEquals("Центр", storage.getTable(75).findRow("12").text);
	}

	@Test
	public void staleHashDropsTheTableAndTheAnsweringSaveNotifies() {
		storage.saveTable(76, 1, "Районы", rows());
		// past the 10 s in which a just-saved table is served whatever its hash
		storage.tableSetTime -= 10000;

		// Hash 2 does not match the saved 1, so the content is null, the table is removed and one
		// reload of 76 is requested.
		assertNull(storage.getTableContent(76, 2, true, false));
		assertFalse(storage.hasTable(76));
		assertEquals(1, requested.size());
		assertEquals(76, (int) requested.get(0));

		storage.saveTable(76, 2, "Районы", rows());
		// Only the save after the reload request reaches onTableLoaded; the first save did not
		// notify.
		assertEquals(1, loaded.size());
		assertEquals(2, loaded.get(0).rows.size());
		// The table handed to the listener is the same instance the storage then serves.
		assertSame(loaded.get(0), storage.getTableContent(76, 2, true, true));
	}
}
