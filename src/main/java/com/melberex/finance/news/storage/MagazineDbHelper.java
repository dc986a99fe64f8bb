/*
 * Opens the magazine database file at schema version 4, with only a newskeeped table for saved
 * articles in which NewsID must be unique and NewsTitle present. NewsDao uses it for columnType
 * "3", where only the saved-article methods have a table to work on.
 */
package com.melberex.finance.news.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagazineDbHelper extends SQLiteOpenHelper {
    public MagazineDbHelper(Context context) {
        super(context, "newsdbmagzine.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table newskeeped (_id integer primary key AUTOINCREMENT, "
                + "NewsID text not null UNIQUE, "
                + "oid text, "
                + "pid text, "
                + "NewsTitle text not null, "
                + "NewsTime text, "
                + "COLUMN text, "
                + "NC text, "
                + "FirstColImage text); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Upgrading drops the table before recreating it, so every saved article in this file
            // is lost.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS newskeeped");
            onCreate(sqLiteDatabase);
        }
    }
}
