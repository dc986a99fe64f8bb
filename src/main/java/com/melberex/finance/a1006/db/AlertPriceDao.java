/*
 * Keeps one price-alert setting per code in the alertprice table. The constructor opens a writable
 * database. insert and update write all ten columns from an AlertPriceSetting, while findByCode
 * and findAll map rows back through queryByCode and queryAll. Flags are stored as integers and
 * read back as true when greater than zero. Every method works through the shared database field:
 * insert and the two query helpers check it for null, while update, delete and deleteAll use it
 * directly.
 */
package com.melberex.finance.a1006.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.finance.alert.data.AlertPriceSetting;

import java.util.ArrayList;

public class AlertPriceDao {

    /**
     * Null until open succeeds; shared by every read and write in this class.
     */
    private SQLiteDatabase database;
    private AlertPriceDbHelper dbHelper;

    public AlertPriceDao(Context context) {
        this.dbHelper = new AlertPriceDbHelper(context);
        open();
    }

    /**
     * Returns the new row id, or -1 when the database is not open or the insert fails. Because
     * code is UNIQUE, inserting a code that already exists makes SQLiteDatabase.insert report
     * failure, so the result is -1.
     */
    public long insert(AlertPriceSetting priceSetting) {
        long rowid = -1;
        if (database != null) {
            this.database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("key", priceSetting.getKey());
                values.put("code", priceSetting.getCode());
                values.put("name", priceSetting.getName());
                values.put("df", priceSetting.getDf());
                values.put("alertabove", priceSetting.getAlertAbove());
                // Boolean.valueOf picks the Boolean overload of ContentValues.put, which SQLite
                // binds as 1 or 0. The find methods read these back with getInt(...) > 0.
                values.put("alertabove_state", Boolean.valueOf(priceSetting.isAlertAboveState()));
                values.put("alertbelow", priceSetting.getAlertBelow());
                values.put("alertbelow_state", Boolean.valueOf(priceSetting.isAlertBelowState()));
                values.put("alertchange100", priceSetting.getAlertChange100());
                values.put("alertchange100_state", Boolean.valueOf(priceSetting.isAlertChange100State()));
                rowid = database.insert("alertprice", null, values);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                rowid = -1;
            } finally {
                database.endTransaction();
            }
        }
        return rowid;
    }

    /**
     * Rows are matched on the code argument rather than on priceSetting's code, so a row's code
     * can be changed. Returns the number of rows changed: 0 when nothing matches, and at most 1
     * because code is UNIQUE.
     */
    public int update(String code, AlertPriceSetting priceSetting) {
        int nbRowUpdate = 0;
        String str = "code=?";
        String[] arr = {code};
        ContentValues values = new ContentValues();
        values.put("key", priceSetting.getKey());
        values.put("code", priceSetting.getCode());
        values.put("name", priceSetting.getName());
        values.put("df", priceSetting.getDf());
        values.put("alertabove", priceSetting.getAlertAbove());
        values.put("alertabove_state", Boolean.valueOf(priceSetting.isAlertAboveState()));
        values.put("alertbelow", priceSetting.getAlertBelow());
        values.put("alertbelow_state", Boolean.valueOf(priceSetting.isAlertBelowState()));
        values.put("alertchange100", priceSetting.getAlertChange100());
        values.put("alertchange100_state", Boolean.valueOf(priceSetting.isAlertChange100State()));
        nbRowUpdate = database.update("alertprice", values, str, arr);
        return nbRowUpdate;
    }

    /**
     * Returns true as soon as queryByCode yields a first row. Returns false when no row matches or
     * the database is not open.
     */
    public boolean exists(String code) {
        boolean exists = false;
        ArrayList<AlertPriceSetting> alertPriceSettings = new ArrayList<>();
        Cursor cursor = queryByCode(code);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                exists = true;
                AlertPriceSetting alertPriceSetting = new AlertPriceSetting();
                alertPriceSetting.setCode(cursor.getString(cursor.getColumnIndex("code")));
                alertPriceSettings.add(alertPriceSetting);
                break;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Always returns a setting object. With no matching row, or no open database, its fields stay
     * as the default constructor leaves them, so use exists to test for presence. The loop copies
     * each row it sees, but UNIQUE code allows at most one.
     */
    public AlertPriceSetting findByCode(String code) {
        AlertPriceSetting alertPriceSetting = new AlertPriceSetting();
        Cursor cursor = queryByCode(code);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                alertPriceSetting.setCode(cursor.getString(cursor.getColumnIndex("code")));
                alertPriceSetting.setKey(cursor.getString(cursor.getColumnIndex("key")));
                alertPriceSetting.setName(cursor.getString(cursor.getColumnIndex("name")));
                alertPriceSetting.setDf(cursor.getString(cursor.getColumnIndex("df")));
                alertPriceSetting.setAlertAbove(cursor.getString(cursor.getColumnIndex("alertabove")));
                alertPriceSetting.setAlertAboveState((cursor.getInt(cursor.getColumnIndex("alertabove_state"))) > 0);
                alertPriceSetting.setAlertBelow(cursor.getString(cursor.getColumnIndex("alertbelow")));
                alertPriceSetting.setAlertBelowState((cursor.getInt(cursor.getColumnIndex("alertbelow_state"))) > 0);
                alertPriceSetting.setAlertChange100(cursor.getString(cursor.getColumnIndex("alertchange100")));
                alertPriceSetting.setAlertChange100State((cursor.getInt(cursor.getColumnIndex("alertchange100_state"))) > 0);
            }
            cursor.close();
        }
        return alertPriceSetting;
    }

    /**
     * Returns an empty list when the table is empty or the database is not open. Rows come in the
     * order SQLite returns them, since there is no ORDER BY.
     */
    public ArrayList<AlertPriceSetting> findAll() {
        ArrayList<AlertPriceSetting> alertPriceSettings = new ArrayList<>();
        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AlertPriceSetting alertPriceSetting = new AlertPriceSetting();
                alertPriceSetting.setCode(cursor.getString(cursor.getColumnIndex("code")));
                alertPriceSetting.setKey(cursor.getString(cursor.getColumnIndex("key")));
                alertPriceSetting.setName(cursor.getString(cursor.getColumnIndex("name")));
                alertPriceSetting.setDf(cursor.getString(cursor.getColumnIndex("df")));
                alertPriceSetting.setAlertAbove(cursor.getString(cursor.getColumnIndex("alertabove")));
                alertPriceSetting.setAlertAboveState((cursor.getInt(cursor.getColumnIndex("alertabove_state"))) > 0);
                alertPriceSetting.setAlertBelow(cursor.getString(cursor.getColumnIndex("alertbelow")));
                alertPriceSetting.setAlertBelowState((cursor.getInt(cursor.getColumnIndex("alertbelow_state"))) > 0);
                alertPriceSetting.setAlertChange100(cursor.getString(cursor.getColumnIndex("alertchange100")));
                alertPriceSetting.setAlertChange100State((cursor.getInt(cursor.getColumnIndex("alertchange100_state"))) > 0);
                alertPriceSettings.add(alertPriceSetting);
            }
            cursor.close();
        }
        return alertPriceSettings;
    }

    /**
     * Deletes only a row whose key and code both match. String.valueOf binds a null argument as
     * the text "null" rather than SQL NULL.
     */
    public void delete(String key, String code) {
        String str = "delete from alertprice where key=? and code=?;";
        database.execSQL(str, new Object[]{String.valueOf(key), String.valueOf(code)});
    }

    public void deleteAll() {
        String str = "delete from alertprice;";
        database.execSQL(str);
    }

    /**
     * Returns null when the database is not open. Otherwise the caller owns the cursor and must
     * close it, as exists and findByCode do.
     */
    public Cursor queryByCode(String code) {
        Cursor cursor = null;
        if (database != null) {
            String str = "select * from alertprice where code=?;";
            cursor = database.rawQuery(str, new String[]{String.valueOf(code)});
        }
        return cursor;
    }

    public Cursor queryAll() {
        Cursor cursor = null;
        if (database != null) {
            String str = "select * from alertprice ; ";
            cursor = database.rawQuery(str, null);
        }
        return cursor;
    }

    /**
     * Errors from closing, including a null database, are swallowed. After close, open must run
     * again before any other call.
     */
    public void close() {
        try {
            database.close();
            return;
        } catch (Exception e) {
        }
    }

    public void open() {
        try {
            this.database = dbHelper.getWritableDatabase();
            return;
        } catch (Exception e) {
        }
    }
}
