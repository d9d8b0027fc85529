/*
 * Creates the SQLite schema for the table cache at version 1. The table_items table holds one row
 * per table with its name and hash, and table_rows holds each row's fields keyed by id_table. The
 * owning TableStorage gets its writable database through this helper.
 */
package ru.calbeto.taxi.driver.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.calbeto.taxi.driver.util.Logger;

class TableDbHelper extends SQLiteOpenHelper {
    final TableStorage storage;

    public TableDbHelper(TableStorage store, Context context) {
        super(context, "ru_calbeto_taxi_driver_tables", null, 1);
        storage = store;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (ru.calbeto.taxi.driver.AppConfig.isLogEnabled())
            Logger.logDebug("--- onCreate database ---");

        // id is the integer primary key, so inserting a second entry with the same table id fails;
        // TableStorage deletes the old entry before saving.
        db.execSQL("create table table_items ("
                + "id integer primary key,"
                + "name text,"
                + "table_hash integer"
                + ");");
        db.execSQL("create table table_rows ("
                + "id_table integer,"
                + "id_row text,"
                + "data text,"
                + "row_hash integer,"
                + "tag1 integer,"
                + "tag2 integer,"
                + "description text"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
