/*
 * Caches server-provided tables in SQLite and hands them out, asking the listener to reload any
 * table that is missing or whose hash does not match. Reads go through loadTableInfo and
 * loadTableContent, each of which keeps one in-memory entry for the table read most recently,
 * under dbLock. A miss calls scheduleReload, which records the id in pendingIds and requests a
 * reload; when saveTable later writes that table, it clears the pending id and reports the table
 * through onTableLoaded. init must run before getInstance returns a non-null store, and
 * reloadPending and reloadIfStale resend requests for ids still pending.
 */
package ru.calbeto.taxi.driver.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.Logger;

public class TableStorage implements ru.calbeto.event.Stoppable {
    static TableStorage instance;
    /**
     * Serialises lookups, hash checks and scheduleReload; when a method holds both locks,
     * tableLock is taken before dbLock.
     */
    Object tableLock = new Object();
    Hashtable tableCache = new Hashtable();
    TableListener listener;
    Context context;
    SQLiteDatabase database;
    Object dbLock = new Object();
    /**
     * Time of the last reload request; reloadIfStale measures staleness from it.
     */
    long lastSyncTime = 0;
    /**
     * Boxed Integer ids of tables requested but not yet saved, guarded by pendingLock;
     * scheduleReload never adds an id twice.
     */
    Vector pendingIds = new Vector();
    Object pendingLock = new Object();
    /**
     * Single-entry caches of the last table read; deleteTable and saveTable drop them when they
     * refer to the affected id.
     */
    TableInfo cachedTableInfo;
    RecordTable cachedTableContent;
    /**
     * Id and time of the last saveTable, letting getTableContent accept a hash mismatch for 10
     * seconds after a save.
     */
    int currentTableId;
    long tableSetTime;

    protected TableStorage(Context context, TableListener listener) {
        this.context = context;
        TableDbHelper dbHelper = new TableDbHelper(this, this.context);
        database = dbHelper.getWritableDatabase();
        this.listener = listener;
    }

    public final static synchronized void init(Context context, TableListener listener) {
        if (instance != null)
            instance = null;
        instance = new TableStorage(context, listener);
    }

    public final static TableStorage getInstance() {
        return instance;
    }

    /**
     * Requests a reload only when the id first becomes pending, so repeated misses before the
     * table is saved produce one request; reloadPending is what resends it.
     */
    private void scheduleReload(int idTable) {
        boolean added = false;
        synchronized (tableLock) {
            Integer Id = idTable;
            synchronized (pendingLock) {
                if (!pendingIds.contains(Id)) {
                    pendingIds.add(Id);
                    added = true;
                }
            }
            if (added) {
                listener.requestTableReload(idTable);
                lastSyncTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns the stored table when its hash equals wantedHash or checkHash is false, notifying
     * the listener unless ignoreObserver is set. A mismatch within 10 seconds of saving that same
     * table is also accepted: saved at 1000 ms and queried at 9000 ms returns it, while a query at
     * 12000 ms deletes it. Otherwise a reload is scheduled and null is returned.
     */
    public final RecordTable getTableContent(int idTable, int wantedHash, boolean checkHash, boolean ignoreObserver) {
        synchronized (tableLock) {
            TableInfo tableInfo = loadTableInfo(idTable);
            if (tableInfo != null) {
                if (!checkHash || tableInfo.tableHash == wantedHash) {
                    RecordTable td = loadTableContent(idTable);
                    if (!ignoreObserver)
                        listener.onTableLoaded(td);
                    return td;
                }
                // Was this table saved less than 10 seconds ago?
                if ((currentTableId == idTable) && ((System.currentTimeMillis() - tableSetTime) < 10000)) {
                    RecordTable td = loadTableContent(idTable);
                    if (!ignoreObserver)
                        listener.onTableLoaded(td);
                    return td;
                }
                // Drops the stale rows so later reads cannot return them before the reload
                // arrives.
                deleteTable(idTable);
            }
            scheduleReload(idTable);
            return null;
        }
    }

    public final Record getRow(int idTable, String idRow) {
        // Accepts any kind value and does not notify the listener.
        return getRowByHash(idTable, idRow, (byte) 0, false, true);
    }

    /**
     * Looks up one row in the stored table; checkHash compares the row's kind byte, not a table
     * hash. A missing table or row, or a different kind, schedules a reload of the whole table and
     * returns null without deleting anything.
     */
    public final Record getRowByHash(int idTable, String idRow, byte wantedHash, boolean checkHash, boolean ignoreObserver) {
        synchronized (tableLock) {
            if (hasTable(idTable)) {
                RecordTable td = loadTableContent(idTable);
                Record row = td.findRow(idRow);
                if ((row != null) && (!checkHash || (row.kind == wantedHash))) {
                    if (!ignoreObserver)
                        listener.onRowLoaded(row);
                    return row;
                }
            }
            scheduleReload(idTable);
            return null;
        }
    }

    @Override
    public void stop() {

    }

    /**
     * Clears the single-entry caches first so later reads go to the database, then removes the
     * rows and the table_items entry in one transaction; errors are logged, not thrown.
     */
    public void deleteTable(int idTable) {
        try {
            synchronized (dbLock) {
                String[] sid = {"" + idTable};
                if (cachedTableInfo != null)
                    if (cachedTableInfo.id == idTable)
                        cachedTableInfo = null;
                if (cachedTableContent != null)
                    if (cachedTableContent.id == idTable)
                        cachedTableContent = null;
                database.beginTransaction();
                try {
                    database.execSQL("delete from table_rows where id_table = ?", sid);
                    database.execSQL("delete from table_items where id = ?", sid);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception ex) {
            Logger.logError("Ошибка при удалении данных по таблице с id=" + idTable, ex);
        }
    }

    /**
     * Only schedules a reload when the table is missing or its hash differs; unlike
     * getTableContent it neither deletes nor returns the stored data.
     */
    public void checkTableHash(int idTable, int tableHash) {
        synchronized (tableLock) {
            TableInfo tableInfo = loadTableInfo(idTable);
            if (tableInfo == null || (tableInfo.tableHash != tableHash)) {
                scheduleReload(idTable);
            }
        }
    }

    public final void requireTable(int idTable, int wantedHash, boolean checkHash) {
        getTableContent(idTable, wantedHash, checkHash, false);
    }

    /**
     * Replaces a table: deletes the old data, then inserts the table_items row and each record in
     * one transaction. A failed insert returns false before setTransactionSuccessful, so
     * endTransaction rolls back that transaction's inserts. currentTableId and tableSetTime are
     * set before writing, so getTableContent tolerates a hash mismatch right after the save.
     */
    public final boolean saveTable(int idTable, int wantedHash, String name, Vector records) {
        boolean pending = false;
        deleteTable(idTable);
        boolean result = true;
        try {
            currentTableId = idTable;
            tableSetTime = System.currentTimeMillis();
            synchronized (dbLock) {
                database.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("id", idTable);
                    cv.put("name", name);
                    cv.put("table_hash", wantedHash);
                    if (database.insert("table_items", null, cv) == -1) {
                        Logger.logError("Не удалось сохранить данные таблицы с id=" + idTable);
                        return false;
                    }
                    if (records != null && records.size() > 0) {
                        for (Object record1 : records) {
                            Record record = (Record) record1;
                            cv.clear();
                            cv.put("id_table", idTable);
                            cv.put("id_row", record.name);
                            cv.put("data", record.text);
                            // kind is a byte stored as an integer; loadTableContent narrows it
                            // back to byte.
                            cv.put("row_hash", (int) record.kind);
                            cv.put("tag1", record.number);
                            cv.put("tag2", record.count);
                            cv.put("description", record.description);
                            if (database.insert("table_rows", null, cv) == -1) {
                                Logger.logError("Не удалось сохранить строку данных (id_row=" + record.name + ") таблицы с id=" + idTable);
                                return false;
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // A read between the delete and the insert may have cached the table empty.
                if (cachedTableContent != null && cachedTableContent.id == idTable)
                    cachedTableContent = null;
            }

            // Being a boxed Integer, Id makes remove call remove(Object) rather than remove by
            // index.
            Integer Id = idTable;
            synchronized (pendingLock) {
                if (pendingIds.contains(Id)) {
                    pendingIds.remove(Id);
                    pending = true;
                }
            }
            // Notifies only for tables requested through scheduleReload, and calls the listener
            // after dbLock has been released.
            if (pending)
                listener.onTableLoaded(loadTableContent(idTable));
        } catch (Exception ex) {
            Logger.logError("Ошибка при сохранении данных таблицы с id=" + idTable, ex);
            result = false;
        }
        return result;
    }

    /**
     * Widening the short to int makes autoboxing produce an Integer, which can equal the stored
     * ids; a boxed Short would never match them.
     */
    public boolean isPending(short idTable) {
        synchronized (pendingLock) {
            return pendingIds.contains((int) idTable);
        }
    }

    public boolean hasTable(int idTable) {
        return loadTableInfo(idTable) != null;
    }

    public RecordTable getTable(int idTable) {
        return loadTableContent(idTable);
    }

    /**
     * Copies the pending ids under pendingLock, then calls the listener without holding it; the
     * ids stay pending until saveTable removes them.
     */
    public void reloadPending() {
        if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
            Logger.logInfo("Повторим запрос таблиц после восстановления связи с сервером");
        Vector copy = new Vector();
        synchronized (pendingLock) {
            if (pendingIds != null && pendingIds.size() > 0)
                for (Object pendingId : pendingIds) {
                    copy.add(((Integer) pendingId).intValue());
                }
        }
        for (Object aCopy : copy) {
            listener.requestTableReload((int) aCopy);
        }
        lastSyncTime = System.currentTimeMillis();
    }

    /**
     * Resends pending requests once more than 15 seconds have passed since the last request: with
     * the last sync at 0, 15001 ms triggers it and 15000 ms does not. While lastSyncTime is still
     * 0, the first call resends.
     */
    public void reloadIfStale() {
        long now = System.currentTimeMillis();
        long diff = now - lastSyncTime;
        if (diff > 15000)
            reloadPending();
    }

    /**
     * Returns the cached TableInfo when its id matches; otherwise queries table_items and caches
     * the result, returning null when no row exists for the id.
     */
    TableInfo loadTableInfo(int idTable) {
        synchronized (dbLock) {
            if (cachedTableInfo != null)
                if (cachedTableInfo.id == idTable)
                    return cachedTableInfo;

            if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
                Logger.logInfo("TableStorage: GetTableInfo idTable=" + idTable);
            Cursor cs = database.rawQuery("select id, name, table_hash from table_items where id = ?",
                    new String[]{"" + idTable});
            if (cs == null)
                return null;
            try {
                cs.moveToFirst();
                if ((cs.getColumnCount() == 0) || (cs.getCount() <= 0))
                    return null;
                cachedTableInfo = new TableInfo(this, cs.getInt(0), cs.getString(1), cs.getInt(2));
                return cachedTableInfo;
            } finally {
                cs.close();
                if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
                    Logger.logInfo("TableStorage: GetTableInfo - complited");
            }
        }
    }

    /**
     * Builds a RecordTable from every table_rows row of the id and caches it, even when there are
     * none, so an id with no stored rows yields an empty table rather than null.
     */
    RecordTable loadTableContent(int idTable) {
        synchronized (dbLock) {
            if (cachedTableContent != null)
                if (cachedTableContent.id == idTable)
                    return cachedTableContent;

            if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
                Logger.logInfo("TableStorage: getTableContent idTable=" + idTable);
            Cursor cs = database.rawQuery("select id_row, data, row_hash, tag1, tag2, description from table_rows where id_table = ?", new String[]{"" + idTable});
            if (cs == null)
                return null;
            try {
                RecordTable td = new RecordTable(idTable);
                if (cs.moveToFirst()) {
                    do {
                        // row_hash is narrowed back to byte, matching how saveTable stores kind.
                        td.addRow(idTable, cs.getString(0), cs.getString(1), (byte) cs.getInt(2), cs.getInt(3), cs.getInt(4), cs.getString(5));
                    } while (cs.moveToNext());
                }
                cachedTableContent = td;
                return cachedTableContent;
            } finally {
                cs.close();
                if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
                    Logger.logInfo("TableStorage: getTableContent - complited");
            }
        }
    }

}
