/*
 * Creates and migrates the local SQLite store of tariff zones and their points, a database named
 * "db" at schema version 2. The framework calls onCreate on first open and onUpgrade when it finds
 * an older version; the upgrade keeps both tables and only empties them.
 */
package ru.calbeto.taxi.driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper
{

  public DatabaseHelper(Context context)
  {
    super(context, "db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    if(AppConfig.isDebug())
    {
      Logger.logDebug("--- onCreate database---");
    }

    // Columns typed "long" get SQLite's NUMERIC affinity, because that type name matches none of
    // the rules that pick another affinity.
    db.execSQL("create table table_tariff_zones ("
      + "id integer  primary key autoincrement,"
      + "id_guid text,"
      + "crc long,"
      + "name text,"
      + "store_timestamp long,"
      + "last_query_timestamp long"
      + ");");

    db.execSQL("create table table_tariff_zone_points ("
      + "id integer  primary key,"
      + "id_tariff_zone integer,"
      + "order_view integer,"
      + "lat real,"
      + "lon real"
      + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Only the step from 1 to 2 does anything, and any other version pair leaves data untouched.
    // Both deletes run in one transaction, so either both tables are emptied or neither is.
    if(oldVersion == 1 && newVersion == 2)
    {
      db.beginTransaction();
      try
      {
        int pointsDelCount = db.delete("table_tariff_zone_points", null, null);
        int zonesDelCount = db.delete("table_tariff_zones", null, null);
        Logger.logDebug(String.format("Удалены данные по %d тарифным зонам. Удалено точек: %d", zonesDelCount, pointsDelCount));
        db.setTransactionSuccessful();
      }
      finally
      {
        db.endTransaction();
      }
    }
  }
}
