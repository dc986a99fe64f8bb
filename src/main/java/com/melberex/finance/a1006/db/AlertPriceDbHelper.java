/*
 * Creates the alertprice table in pricealert.db at schema version 2. Any upgrade drops and
 * rebuilds the table, so saved alert settings are lost when the version number rises.
 */
package com.melberex.finance.a1006.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlertPriceDbHelper extends SQLiteOpenHelper {
    
    public AlertPriceDbHelper(Context context) {
        super(context, "pricealert.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // code is UNIQUE, which lets AlertPriceDao look up, update and test rows by code alone.
        // The three state columns are declared boolean with no not-null constraint, unlike the
        // text columns.
        String str = "create table alertprice (_id integer primary key AUTOINCREMENT, key text not null, code text not null UNIQUE, name text not null, df text not null, alertabove text not null, alertabove_state boolean, alertbelow text not null, alertbelow_state boolean, alertchange100 text not null, alertchange100_state boolean );";
        db.execSQL(str);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS alertprice";
        db.execSQL(sql);
        onCreate(db);
    }
}
