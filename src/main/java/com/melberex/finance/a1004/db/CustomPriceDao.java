/*
 * Keeps a list of price entries (each a code, display name, ex value and position) in the SQLite
 * table customprice, and reads them back as CustomPrice objects, joined strings or a count. The
 * constructor picks the database file from the flag and opens one writable handle that every later
 * method uses, so close() belongs after the last call. replaceAll empties the table and saves each
 * entry with its list index as position, while updateAll rewrites rows matched by code. Methods
 * that read through queryAll close the cursor themselves, but callers of queryAll or queryByCode
 * must close it.
 */
package com.melberex.finance.a1004.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melberex.finance.MyApplication;
import com.melberex.finance.a1004.model.CustomPrice;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom price DAO
 *
 */
public class CustomPriceDao {
    /**
     * Builds the database file chosen by the flag, and is kept so openDatabase can get a handle
     * again after close().
     */
    private SQLiteOpenHelper helper;

    private SQLiteDatabase db;

    public CustomPriceDao(Context context, String flag) {
        super();
        // flag must be non-null because equals is called on it. Only "flag_yb" selects
        // yb_customprice.db, and every other value, "hq" included, uses the helper's default file.
        if (flag.equals("flag_yb")) {
            helper = new CustomPriceDbHelper(context, "yb_customprice.db");
        } else {
            helper = new CustomPriceDbHelper(context);
        }

        openDatabase();
    }

    /**
     * Save
     *
     * @param data
     */
    public void save(CustomPrice data) {
        // Each insert runs in its own transaction. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back. Because code is UNIQUE, inserting an existing code makes
        // insert return -1 and leaves the table unchanged.
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put("code", data.getCode());
            values.put("codename", data.getCodeName());
            values.put("ex", data.getEx());
            values.put("custom_position", data.getPosition());
            db.insert("customprice", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update All
     *
     * @param datas
     * @return the result of the last update
     */
    public int updateAll(List<CustomPrice> datas) {
        // All updates share one transaction, so an exception partway rolls back every position
        // change made in this call.
        db.beginTransaction();
        // Stays -1 for an empty list. Otherwise it holds the affected-row count of the last update
        // only, which is 0 when that code is not in the table.
        int result = -1;
        try {
            for (int i = 0; i < datas.size(); i++) {
                ContentValues values = new ContentValues();
                CustomPrice data = datas.get(i);
                String[] args = {data.getCode()};
                values.put("code", data.getCode());
                values.put("codename", data.getCodeName());
                values.put("ex", data.getEx());
                // The position comes from the list index, not from getPosition(). For the list [B,
                // A], row B gets 0 and A gets 1.
                values.put("custom_position", i);
                result = db.update("customprice", values, "code=?", args);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            MyApplication.tracker.showToast("数据存储异常");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Replace All
     *
     * @param datas
     * @return always -1
     */
    public synchronized int replaceAll(List<CustomPrice> datas) {
        // The delete and each save commit separately rather than as one transaction.
        try {
            deleteAll();
            for (int i = 0; i < datas.size(); i++) {
                // Writes the index into the caller's own objects, and save then stores it as
                // custom_position.
                datas.get(i).setPosition(i);
                save(datas.get(i));
            }
        } catch (Exception e) {
            MyApplication.tracker.showToast("数据存储异常 -> " + e.getMessage());
        }
        return -1;
    }

    /**
     * Join each row as ex|code, separated by commas
     *
     * @return String get join string
     */
    public String joinExAndCode() {
        String exUds = "";
        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomPrice data = new CustomPrice();
                data.setCode(cursor.getString(cursor.getColumnIndex("code")));
                data.setCodeName(cursor.getString(cursor.getColumnIndex("codename")));
                data.setEx(cursor.getString(cursor.getColumnIndex("ex")));
                // Each row prepends a comma. Rows with ex "A" and code "1", then ex "B" and code
                // "2", build ",A|1,B|2", which the return trims to "A|1,B|2".
                exUds += "," + data.getEx() + "|" + data.getCode();
            }
            cursor.close();
        }
        // Removes only the leading comma. With no rows the string stays empty.
        return exUds.replaceFirst(",", "");
    }

    /**
     * Get All
     *
     * @return all stored entries
     */
    public ArrayList<CustomPrice> getAll() {
        // custom_position is not read here, so every returned entry has position 0.
        ArrayList<CustomPrice> result = new ArrayList<CustomPrice>();
        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomPrice data = new CustomPrice();
                data.setCode(cursor.getString(cursor.getColumnIndex("code")));
                data.setCodeName(cursor.getString(cursor.getColumnIndex("codename")));
                data.setEx(cursor.getString(cursor.getColumnIndex("ex")));
                result.add(data);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Join codes, separated by |
     *
     * @return selected codes join string
     */
    public String joinCodes() {
        String uds = "";
        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomPrice data = new CustomPrice();
                data.setCode(cursor.getString(cursor.getColumnIndex("code")));
                data.setCodeName(cursor.getString(cursor.getColumnIndex("codename")));
                data.setEx(cursor.getString(cursor.getColumnIndex("ex")));
                uds += "|" + data.getCode();
            }
            cursor.close();
        }
        // The pipe is escaped because replaceFirst takes a regex, and a bare | matches the empty
        // string at index 0 and removes nothing. For example, "|1|2" becomes "1|2".
        return uds.replaceFirst("\\|", "");
    }

    /**
     * Count All Datas
     *
     * @return int the query count
     */
    public int count() {
        int count = 0;
        Cursor cursor = queryAll();
        if (cursor != null) {
            // Counts by running the full select and taking the cursor's row count.
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Query is Exists
     *
     * @param code the query param
     * @return boolean query is exists
     */
    public boolean exists(String code) {
        CustomPrice model = new CustomPrice();
        Cursor cursor = queryByCode(code);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                model.setCode(cursor.getString(cursor.getColumnIndex("code")));
                model.setCodeName(cursor.getString(cursor.getColumnIndex("codename")));
                model.setEx(cursor.getString(cursor.getColumnIndex("ex")));
                // The query already filters by code, and this compare confirms the match before
                // returning true.
                if (model.getCode().equals(code)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        } else {
            return false;
        }
    }

    /**
     * 根据代码 删除数据
     */
    public void deleteByCode(String code) {
        final String DELETE_SQL = "delete from customprice where code = ?;";
        // The code is bound as an argument rather than spliced into the SQL text.
        db.execSQL(DELETE_SQL, new Object[]{String.valueOf(code)});
    }

    // 删除该表所有信息
    public synchronized void deleteAll() {
        // synchronized locks only this DAO instance, so it orders calls against replaceAll on the
        // same object only.
        db.execSQL("delete from customprice;");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll() {
        return db.rawQuery("select * from customprice", null);
    }

    public Cursor queryByCode(String code) {
        final String SEARCH_SQL = "select * from customprice where code = ?;";
        return db.rawQuery(SEARCH_SQL, new String[]{String.valueOf(code)});
    }

    public void close() {
        try {
            // Only the handle is closed. openDatabase can open a new one through the kept helper.
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * @Description: 打开数据库操作
     */
    public void openDatabase() {
        try {
            // If opening throws, db keeps its previous value, which is null on a fresh DAO.
            db = helper.getWritableDatabase();
        } catch (Exception e) {
        }
    }
}
