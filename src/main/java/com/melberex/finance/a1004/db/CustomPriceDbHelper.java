/*
 * Creates and versions the SQLite database behind CustomPriceDao, which holds one table,
 * customprice. Both constructors use schema version 2. One uses a fixed file name and the other a
 * caller-supplied one.
 */
package com.melberex.finance.a1004.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Custom price database helper
 *
 */
public class CustomPriceDbHelper extends SQLiteOpenHelper {

    public CustomPriceDbHelper(Context context) {
        super(context, "customprice.db", null, 2);
    }

    public CustomPriceDbHelper(Context context, String dbName) {
        super(context, dbName, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because code is UNIQUE, each code can be stored once. custom_position may be null.
        db.execSQL("create table customprice (_id integer primary key AUTOINCREMENT, " +
                "code text not null UNIQUE," +
                "codename text not null," +
                "ex text not null," +
                "custom_position integer" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving to version 2 drops the table with every saved row and then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS customprice");
        onCreate(db);
    }
}
