/*
 * Creates the alertmsg table in pricealertmsg.db at schema version 1. On upgrade the table is
 * dropped and rebuilt, so stored messages are lost.
 */
package com.melberex.finance.a1006.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlertMsgDbHelper extends SQLiteOpenHelper {

    public AlertMsgDbHelper(Context context) {
        super(context, "pricealertmsg.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four text columns are not null, so inserting a message with a null field fails and
        // AlertMsgDao.insert returns -1.
        String str = "create table alertmsg (_id integer primary key AUTOINCREMENT, title text not null, msg text not null , time text not null, alerttype text not null );";
        db.execSQL(str);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String str = "DROP TABLE IF EXISTS alertmsg";
        db.execSQL(str);
        onCreate(db);
    }
}
