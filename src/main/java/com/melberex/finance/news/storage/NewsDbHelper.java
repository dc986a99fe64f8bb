/*
 * Creates the main news database at schema version 9, with newsconfig for channel order and
 * visibility and newskeeped for saved articles. onCreate builds both tables and then seeds 25
 * channels, all enabled, at positions 1 to 25. Any version increase drops both tables and rebuilds
 * them, so saved articles and the stored channel order are reset to the seed.
 */
package com.melberex.finance.news.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDbHelper extends SQLiteOpenHelper {

    public NewsDbHelper(Context context) {
        super(context, "newsdb2.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _news_type is unique, and it is the key that saveConfigs updates by.
        String createConfigSql = "create table newsconfig (_id integer primary key AUTOINCREMENT, "
                + "_news_type text not null UNIQUE, "
                + "_name text not null, "
                + "_ischecked integer, "
                + "_position integer); ";
        db.execSQL(createConfigSql);

        String createKeptSql = "create table newskeeped (_id integer primary key AUTOINCREMENT, "
                + "NewsID text not null UNIQUE, "
                + "oid text, "
                + "pid text, "
                + "NewsTitle text not null, "
                + "NewsTime text, "
                + "COLUMN text, "
                + "NC text, "
                + "FirstColImage text); ";
        db.execSQL(createKeptSql);
        // The seed values are quoted text, but the integer columns' type affinity stores '1' as 1,
        // so _ischecked = 1 matches them. A failing seed is printed and swallowed, leaving both
        // tables created but newsconfig empty.
        try {
            String seedConfigSql = "INSERT INTO newsconfig (_news_type,_name,_ischecked,_position) " +
                    "VALUES ('OBT2','头条','1','1'),('OB30','外汇','1','2'),('OB14','区块链','1','3'),('OB28','期权','1','4')," +
                    "('OB09','现货','1','5'),('OB02','政策','1','6'),('OB20','公告','1','7'),('OB15','投顾','1','8')," +
                    "('OB33','证券','1','9'),('OB17','石油','1','10'),('OB36','期货','1','11'),('OB108','基金','1','12')," +
                    "('OB31','金贸场','1','13'),('OB152','监管','1','14'),('OB153','黄金','1','15'),('OB34','美股','1','16')," +
                    "('OB35','港股','1','17'),('OB21','保险','1','18'),('OB03','财经','1','19'),('OB07','活动','1','20')," +
                    "('OB12','资产','1','21'),('OB08','商机','1','22'),('OB05','学苑','1','23'),('OB04','人物','1','24')," +
                    "('OB06','视频','1','25');";
            db.execSQL(seedConfigSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS newsconfig");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS newskeeped");
            onCreate(sqLiteDatabase);
        }
    }
}
