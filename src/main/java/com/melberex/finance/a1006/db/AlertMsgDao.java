/*
 * Stores alert messages as rows in the alertmsg table. The constructor opens a writable database
 * through AlertMsgDbHelper, insert writes one row inside a transaction, and close releases the
 * database.
 */
package com.melberex.finance.a1006.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.finance.alert.data.AlertMsg;

public class AlertMsgDao {

    private SQLiteDatabase database;
    private AlertMsgDbHelper dbHelper;

    public AlertMsgDao(Context context)
    {
        this.dbHelper = new AlertMsgDbHelper(context);
        open();
    }

    /**
     * Returns the new row id, or -1 if the insert fails or throws. The transaction is marked
     * successful only after the insert, so on any failure endTransaction rolls it back.
     */
    public long insert(AlertMsg msg) {
        long rowid = -1;
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("title", msg.getTitle());
            values.put("msg", msg.getMsg());
            values.put("time", msg.getTime());
            values.put("alerttype", msg.getAlertType());

            rowid = database.insert("alertmsg", null, values);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            rowid = -1;
        } finally {
            database.endTransaction();
        }
        return rowid;
    }

    public void close() {
        try {
            database.close();
            return;
        } catch (Exception e) {
        }
    }

    /**
     * If getWritableDatabase throws, the error is swallowed and database keeps its previous value,
     * null on first use.
     */
    public void open() {
        try {
            this.database = this.dbHelper.getWritableDatabase();
            return;
        } catch (Exception e) {
        }
    }
}
