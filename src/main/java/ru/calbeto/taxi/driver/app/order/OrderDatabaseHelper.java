/*
 * Creates and migrates the SQLite database db_tx holding taxometer data, GPS samples, the last
 * used tariff-zone info, manually added margins and the order journal. createTables and dropTables
 * carry the full current schema; onCreate builds it on a new database, and onUpgrade applies a
 * one-step migration for each exact version pair it lists, while any other older version has every
 * table dropped and rebuilt, which discards stored rows. Each upgrade path runs its statements in
 * one transaction that commits only if all of them succeed.
 */
package ru.calbeto.taxi.driver.app.order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.Logger;

public class OrderDatabaseHelper extends SQLiteOpenHelper

{
    /**
     * SQLiteOpenHelper compares 7 with the version stored in the file: no stored version leads to
     * onCreate, a lower one to onUpgrade with new_version 7. A schema change reaches installed
     * databases only if this number is raised and onUpgrade handles the step. The null argument
     * selects the default cursor factory.
     */
    public OrderDatabaseHelper(Context context)
    {
        super(context, "db_tx", null, 7);
    } // new OrderDatabaseHelper (db_tx version 7)

    /**
     * Builds the five tables of the current schema with plain create statements and no existence
     * checks, so it must run on a database that lacks all of them, as in onCreate or right after
     * dropTables; a table that already exists makes execSQL throw an SQLException.
     */
    final void createTables(SQLiteDatabase db) {
        // Zone info: a tariff_zone_guig text column, a coordinate pair, a start time, a timestamp
        // and two calculate-type integers.
        db.execSQL("create table table_taxometer_last_used_tariff_zone_info (" +
                "id integer  primary key autoincrement," +
                "tariff_zone_guig text," +
                "lat real," +
                "lon real," +
                "start_time_millisec int," +
                "info_timestamp integer," +
                "calculate_type integer," +
                "calculate_type_before_idle integer" +
                ");");
        // Per-order distance in meters, time and idle values, each row tagged with
        // tariff_zone_guig; the 1-to-2 migration rebuilds this table to exactly these columns.
        db.execSQL("create table table_taxometer_data (" +
                "id integer  primary key autoincrement," +
                "id_order text," +
                "tariff_zone_guig text," +
                "distance_meters integer," +
                "time integer," +
                "idle integer" +
                ");");
        // GPS samples with a timestamp and a coordinate pair, plus an integer column named
        // tmp_field.
        db.execSQL("create table table_taxometer_gps_data (" +
                "id integer primary key autoincrement," +
                "info_timestamp integer," +
                "lat real," +
                "lon real," +
                "tmp_field integer" +
                ");");
        // Margins stored per id_order and id_margin, with base_value and value as reals.
        db.execSQL("create table table_order_journal_manual_added_margins (" +
                "id integer primary key autoincrement," +
                "id_order text," +
                "id_margin integer," +
                "base_value real," +
                "value real" +
                ");");

        // Order journal: six status groups (took_order, has_left, waiting_client, with_client,
        // not_paid, order completion) each get four integer columns, the status itself and its
        // set_, sent_ and saved_ variants, then a three-column complite_info group, then cost,
        // wait, taxometer, manual cost, discount, coordinate and tariff-zone columns. Queries must
        // match names letter for letter: the completion group starts with order_comlited while its
        // other three columns use complited, and the first letter of the cost-from-server column
        // is written as a Unicode escape, so a plain Latin c does not match it.
        db.execSQL("create table table_order_journal ( " +
                        "id integer  primary key autoincrement, " +
                        "id_order text, " +

                        " took_order integer, " +
                        " set_took_order integer, " +
                        " sent_took_order integer, " +
                        " saved_took_order integer, " +

                        " has_left integer, " +
                        " set_has_left integer, " +
                        " sent_has_left integer, " +
                        " saved_has_left integer, " +

                        " waiting_client integer, " +
                        " set_waiting_client integer, " +
                        " sent_waiting_client integer, " +
                        " saved_waiting_client integer, " +

                        " with_client integer, " +
                        " set_with_client integer, " +
                        " sent_with_client integer, " +
                        " saved_with_client integer, " +

                        " not_paid integer, " +
                        " set_not_paid integer, " +
                        " sent_not_paid integer, " +
                        " saved_not_paid integer, " +

                        " order_comlited integer, " +
                        " set_order_complited integer, " +
                        " sent_order_complited integer, " +
                        " saved_order_complited integer, " +

                        " set_complite_info integer, " +
                        " sent_complite_info integer, " +
                        " saved_complite_info integer, " +

                        " total_cost real," +
                        " wait_cost real," +
                        " wait_free_minutes integer, " +
                        " wait_minutes integer, " +

            " is_taxometer integer, " +
                        " taxometer_cost real," +
                        " taxometer_time real," +
                        " taxometer_distance real," +
                        " taxometer_idle real," +
            " \u0441ost_from_server real," +
            " payment_wait_minutes integer, " +
            " time_minutes integer, " +

            " driver_set_cost_manual integer, " +
            " driver_manual_cost real," +
            " win_tripDiscount real," +
            " lat real," +
            " lon real," +
            "has_tariff_zones_calculation integer, " +
            "tariff_zones_calculation text" +
            ");");

    } // createTables

    /**
     * Drops the same five tables, each in its own try block, so a table that is absent only logs
     * the exception and the remaining drops still run; the rebuild in onUpgrade needs this because
     * older databases can lack tables that later steps add, such as the margins and journal tables
     * the 1-to-2 and 2-to-3 steps create.
     */
    final  void  dropTables(SQLiteDatabase db)
    {
        try { db.execSQL("drop table table_taxometer_data;"); }
        catch (Exception e) {
            Logger.logException(e);
        }

        try { db.execSQL("drop table table_taxometer_gps_data;"); }
        catch (Exception e) {
            Logger.logException(e);
        }

        try { db.execSQL("drop table table_taxometer_last_used_tariff_zone_info;"); }
        catch (Exception e) {
            Logger.logException(e);
        }
        try { db.execSQL("drop table table_order_journal;"); }
        catch (Exception e) {
            Logger.logException(e);
        }
        try { db.execSQL("drop table table_order_journal_manual_added_margins;"); }
        catch (Exception e) {
            Logger.logException(e);
        }

    } // dropTables

    /**
     * SQLiteOpenHelper calls this only for a database with no stored version, then records version
     * 7 once it returns without an exception.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      if(AppConfig.isLogEnabled()) Logger.logDebug( "--- onCreate database for ORDERs---" );
      createTables(db);
    }

    /**
     * Each branch tests old and new version together, so only the listed one-step pairs take a
     * stepwise path; SQLiteOpenHelper calls this only when the stored version is below 7, so every
     * other pair reaches the final rebuild branch. If any statement throws, its block is left
     * unmarked, the work rolls back and the exception leaves onUpgrade, so the stored version is
     * not raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
    {
        // From version 1: adds the zone-info table, moves zone data out of the data table, narrows
        // the data table and adds the margins and journal tables.
        if(old_version == 1 && new_version == 2)
        {
            db.beginTransaction();

            try
            {
                // Same definition as in createTables, created empty and filled from the data table
                // below.
                db.execSQL("create table table_taxometer_last_used_tariff_zone_info (" +
                        "id integer  primary key autoincrement," +
                        "tariff_zone_guig text," +
                        "lat real," +
                        "lon real," +
                        "start_time_millisec int," +
                        "info_timestamp integer," +
                        "calculate_type integer," +
                        "calculate_type_before_idle integer" +
                        ");");
                // A column added by alter table holds NULL in existing rows, so the next statement
                // sets it to an empty string.
                db.execSQL("alter table table_taxometer_data add column tariff_zone_guig text;");

                db.execSQL("update table_taxometer_data set tariff_zone_guig='';");

                // Copies one zone-info row per existing data row, reading lat, lon, the start
                // time, the timestamp and both calculate types from table_taxometer_data itself,
                // so those columns must still exist there; the rebuild below removes them, so this
                // copy has to come first.
                db.execSQL("insert into table_taxometer_last_used_tariff_zone_info(" +
                        "tariff_zone_guig, " +
                        "lat, " +
                        "lon, " +
                        "start_time_millisec, " +
                        "info_timestamp, " +
                        "calculate_type, " +
                        "calculate_type_before_idle) " +
                        "select " +
                        "tariff_zone_guig, " +
                        "lat, " +
                        "lon, " +
                        "start_time_millisec, " +
                        "info_timestamp, " +
                        "calculate_type, " +
                        "calculate_type_before_idle " +
                        "from table_taxometer_data " +
                        ";");

                // The data table is rebuilt through a temporary copy: create, copy, drop,
                // recreate, copy back. The result keeps only the six listed columns, and because
                // id is in neither column list every row receives a new autoincrement id.
                db.execSQL("create table table_taxometer_data_TMP (" +
                        "id integer  primary key autoincrement," +
                        "id_order text," +
                        "tariff_zone_guig text," +
                        "distance_meters integer," +
                        "time integer," +
                        "idle integer" +
                        ");");

                db.execSQL("insert into table_taxometer_data_TMP(" +
                        "id_order," +
                        "tariff_zone_guig, " +
                        "distance_meters, " +
                        "time, " +
                        "idle) " +
                        "select " +
                        "id_order," +
                        "tariff_zone_guig, " +
                        "distance_meters, " +
                        "time," +
                        " idle " +
                        "from table_taxometer_data " +
                        ";");

                // Rows survive this drop only through the temporary table filled just above; if
                // any later statement fails, the rollback restores the original table.
                db.execSQL("drop table table_taxometer_data;");

                db.execSQL("create table table_taxometer_data (" +
                        "id integer  primary key autoincrement," +
                        "id_order text," +
                        "tariff_zone_guig text," +
                        "distance_meters integer," +
                        "time integer," +
                        "idle integer" +
                        ");");

                // Moves the rows back into the recreated table before the temporary one is dropped
                // on the next statement.
                db.execSQL("insert into table_taxometer_data(" +
                        "id_order," +
                        "tariff_zone_guig, " +
                        "distance_meters, " +
                        "time, " +
                        "idle) " +
                        "select " +
                        "id_order," +
                        "tariff_zone_guig, " +
                        "distance_meters, " +
                        "time, idle " +
                        "from table_taxometer_data_TMP " +
                        ";");

                db.execSQL("drop table table_taxometer_data_TMP;");
                // The margins and journal tables are created here with plain create statements, so
                // this step fails if either already exists.
                db.execSQL("create table table_order_journal_manual_added_margins (" +
                        "id integer primary key autoincrement," +
                        "id_order text," +
                        "id_margin integer," +
                        "base_value real," +
                        "value real" +
                        ");");

                db.execSQL("create table table_order_journal ( " +
                        "id integer  primary key autoincrement, " +
                        "id_order text, " +

                        " took_order integer, " +
                        " set_took_order integer, " +
                        " sent_took_order integer, " +
                        " saved_took_order integer, " +

                        " has_left integer, " +
                        " set_has_left integer, " +
                        " sent_has_left integer, " +
                        " saved_has_left integer, " +

                        " waiting_client integer, " +
                        " set_waiting_client integer, " +
                        " sent_waiting_client integer, " +
                        " saved_waiting_client integer, " +

                        " with_client integer, " +
                        " set_with_client integer, " +
                        " sent_with_client integer, " +
                        " saved_with_client integer, " +

                        " not_paid integer, " +
                        " set_not_paid integer, " +
                        " sent_not_paid integer, " +
                        " saved_not_paid integer, " +

                        " order_comlited integer, " +
                        " set_order_complited integer, " +
                        " sent_order_complited integer, " +
                        " saved_order_complited integer, " +

                        " set_complite_info integer, " +
                        " sent_complite_info integer, " +
                        " saved_complite_info integer, " +

                        " total_cost real," +
                        " wait_cost real," +
                        " wait_free_minutes integer, " +
                        " wait_minutes integer, " +

                        " is_taxometer integer, " +
                        " taxometer_cost real," +
                        " taxometer_time real," +
                        " taxometer_distance real," +
                        " taxometer_idle real," +
                        " \u0441ost_from_server real," +
                        " payment_wait_minutes integer, " +
                        " time_minutes integer, "+

                        " driver_set_cost_manual integer, " +
                        " driver_manual_cost real," +
                        " win_tripDiscount real," +
                        " lat real," +
                        " lon real" +
                        "has_tariff_zones_calculation integer, " +
                        "tariff_zones_calculation text" +
                        ");");
                // Marked successful only after every statement above ran; without this,
                // endTransaction rolls the whole step back.
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        } // if(old_version == 1 && new_version == 2)
        else if(old_version == 2 && new_version == 3)
         {
             // From version 2: adds the margins and journal tables. This journal definition ends
             // at lon, without has_tariff_zones_calculation and tariff_zones_calculation, which
             // the 4-to-5 step adds by alter table.
             db.beginTransaction();

             try
             {
                 db.execSQL("create table table_order_journal_manual_added_margins (" +
                         "id integer primary key autoincrement," +
                         "id_order text," +
                         "id_margin integer," +
                         "base_value real," +
                         "value real" +
                         ");");

                 db.execSQL("create table table_order_journal ( " +
                         "id integer  primary key autoincrement, " +
                         "id_order text, " +

                         " took_order integer, " +
                         " set_took_order integer, " +
                         " sent_took_order integer, " +
                         " saved_took_order integer, " +

                         " has_left integer, " +
                         " set_has_left integer, " +
                         " sent_has_left integer, " +
                         " saved_has_left integer, " +

                         " waiting_client integer, " +
                         " set_waiting_client integer, " +
                         " sent_waiting_client integer, " +
                         " saved_waiting_client integer, " +

                         " with_client integer, " +
                         " set_with_client integer, " +
                         " sent_with_client integer, " +
                         " saved_with_client integer, " +

                         " not_paid integer, " +
                         " set_not_paid integer, " +
                         " sent_not_paid integer, " +
                         " saved_not_paid integer, " +

                         " order_comlited integer, " +
                         " set_order_complited integer, " +
                         " sent_order_complited integer, " +
                         " saved_order_complited integer, " +

                         " set_complite_info integer, " +
                         " sent_complite_info integer, " +
                         " saved_complite_info integer, " +

                         " total_cost real," +
                         " wait_cost real," +
                         " wait_free_minutes integer, " +
                         " wait_minutes integer, " +

                         " is_taxometer integer, " +
                         " taxometer_cost real," +
                         " taxometer_time real," +
                         " taxometer_distance real," +
                         " taxometer_idle real," +
                         " \u0441ost_from_server real," +
                         " payment_wait_minutes integer, " +
                         " time_minutes integer, "+

                         " driver_set_cost_manual integer, " +
                         " driver_manual_cost real," +
                         " win_tripDiscount real," +
                         " lat real," +
                         " lon real);");

                 db.setTransactionSuccessful();
             }
             finally
             {
                 db.endTransaction();
             }
         } // else if(old_version == 2 && new_version == 3)
        else if(old_version == 3 && new_version == 4)
        {
            // From version 3: drops and recreates the margins table with the same columns, so
            // every stored margin row is removed; a missing table makes the drop throw and the
            // step roll back.
            db.beginTransaction();

            try
            {
                db.execSQL("drop table table_order_journal_manual_added_margins;");

                db.execSQL("create table table_order_journal_manual_added_margins (" +
                        "id integer primary key autoincrement," +
                        "id_order text," +
                        "id_margin integer," +
                        "base_value real," +
                        "value real" +
                        ");");

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        } // else if(old_version == 3 && new_version == 4)

        else if(old_version == 4 && new_version == 5)
        {
            db.beginTransaction();

            try
            {

                // From version 4: adds the two tariff-zone columns to the journal; existing rows
                // get NULL in both, so code that reads them must accept NULL.
                db.execSQL("alter table table_order_journal add column has_tariff_zones_calculation integer;");
                db.execSQL("alter table table_order_journal add column tariff_zones_calculation text;");

                db.setTransactionSuccessful();

            } // try
            finally
            {
                db.endTransaction();
            }
        } // else if(old_version == 4 && new_version == 5)
         else
             if(old_version < 7)
             {
                 // Reached for every stored version below 7 that the exact pairs above do not
                 // match, including 5 and 6 and also 1 to 4 when the target is 7; all five tables
                 // are rebuilt empty, so taxometer data, margins and journal rows are lost.
                 Logger.logDebug( "--- database ORDERS upgraded to 7 from " + old_version + " ---" );

                 db.beginTransaction();
                 try
                 {
                 // Drop must come before create: createTables throws on a table that still exists,
                 // while dropTables tolerates missing ones.
                 dropTables(db);
                 createTables(db);

                 db.setTransactionSuccessful();
                 } // try
                 finally
                 {
                    db.endTransaction();
                 }
             } // else if(old_version < 7)


    } // onUpgrade
} // class OrderDatabaseHelper
