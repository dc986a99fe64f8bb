/*
 * Reads and writes news channel settings and saved articles through one SQLiteDatabase. The
 * constructor picks a helper by columnType ("2" for the OTC file, "3" for the magazine file,
 * anything else including null for the main news file) and opens a writable database at once.
 * Query methods return cursors, or null when no database was opened, and the list methods copy
 * those rows into model objects and close the cursors. Channel settings live in newsconfig, which
 * only NewsDbHelper creates; saved articles live in newskeeped, which all three helpers create.
 */
package com.melberex.finance.news.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melberex.finance.m1010.data.NewsConfig;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.data.NewsResponse;

import java.util.ArrayList;
import java.util.List;

public class NewsDao {

    /**
     * Chosen once in the constructor, so it fixes which database file every later call uses.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Stays null if the first open fails; the query methods then return null, while saveConfigs,
     * insertKeptNews and deleteKeptNews would throw NullPointerException.
     */
    private SQLiteDatabase database;

    public NewsDao(Context context,String columnType) {

        if (columnType != null && columnType.equals("2")){
            dbHelper = new OtcDbHelper(context);
        }else if (columnType != null && columnType.equals("3")){
            dbHelper = new MagazineDbHelper(context);
        }else {
            dbHelper = new NewsDbHelper(context);
        }

        // Opening here makes the DAO usable right after construction; after close() the database
        // must be opened again before further calls.
        open();
    }

    /**
     * Returns enabled channels in _position order, or an empty list when none are enabled or no
     * database was opened.
     */
    public ArrayList<NewsConfig> getCheckedConfigs() {
        ArrayList<NewsConfig> checkedConfigs = new ArrayList<>();
        Cursor checkedCursor = queryCheckedConfigs();
        if (checkedCursor != null) {
            while (checkedCursor.moveToNext()) {
                NewsConfig config = new NewsConfig();
                config.setNews_type(checkedCursor.getString(checkedCursor.getColumnIndex("_news_type")));
                config.setId(checkedCursor.getInt(checkedCursor.getColumnIndex("_id")));
                config.setNews_name(checkedCursor.getString(checkedCursor.getColumnIndex("_name")));
                config.setPosition(checkedCursor.getInt(checkedCursor.getColumnIndex("_position")));
                config.setChecked(checkedCursor.getInt(checkedCursor.getColumnIndex("_ischecked")) > 0);
                checkedConfigs.add(config);
            }
            checkedCursor.close();
        }
        return checkedConfigs;
    }

    /**
     * Mirror of getCheckedConfigs for rows whose _ischecked is exactly 0; a stored value other
     * than 0 or 1 would appear in neither list.
     */
    public ArrayList<NewsConfig> getUncheckedConfigs() {
        ArrayList<NewsConfig> uncheckedConfigs = new ArrayList<>();
        Cursor uncheckedCursor = queryUncheckedConfigs();
        if (uncheckedCursor != null) {
            while (uncheckedCursor.moveToNext()) {
                NewsConfig config = new NewsConfig();
                config.setNews_type(uncheckedCursor.getString(uncheckedCursor.getColumnIndex("_news_type")));
                config.setId(uncheckedCursor.getInt(uncheckedCursor.getColumnIndex("_id")));
                config.setNews_name(uncheckedCursor.getString(uncheckedCursor.getColumnIndex("_name")));
                config.setPosition(uncheckedCursor.getInt(uncheckedCursor.getColumnIndex("_position")));
                config.setChecked(uncheckedCursor.getInt(uncheckedCursor.getColumnIndex("_ischecked")) > 0);
                uncheckedConfigs.add(config);
            }
            uncheckedCursor.close();
        }
        return uncheckedConfigs;
    }

    /**
     * The caller owns the returned cursor and must close it, as the get methods do after reading.
     */
    public Cursor queryCheckedConfigs() {
        if (database != null) {
            String sql = "select * from newsconfig where _ischecked = 1 order by _position; ";
            return database.rawQuery(sql, null);
        }
        return null;
    }

    public Cursor queryUncheckedConfigs() {
        if (database != null) {
            String sql = "select * from newsconfig where _ischecked = 0 order by _position; ";
            return database.rawQuery(sql, null);
        }
        return null;
    }

    /**
     * Rewrites the whole list in one transaction, matching rows by _news_type; an entry whose type
     * has no row changes nothing, since update never inserts. Example: the list [OB30, OBT2]
     * stores OB30 at position 0 and OBT2 at position 1.
     */
    public int saveConfigs(List<NewsConfig> newsConfigList) {

        database.beginTransaction();
        // Returns the row count of the last update only, so 1 means the final item matched, not
        // that every item did; -1 means an empty list or any failure.
        int ret = -1;

        try {
            for (int i = 0; i < newsConfigList.size(); i++) {
                ContentValues values = new ContentValues();
                NewsConfig newsConfig = newsConfigList.get(i);

                String whereClause = "_news_type=?";
                String[] whereArgs = {newsConfig.getNews_type()};

                values.put("_news_type", newsConfig.getNews_type());
                values.put("_name", newsConfig.getNews_name());
                // Stored as 1 or 0, which are the values the _ischecked = 1 and = 0 queries test.
                values.put("_ischecked", Boolean.valueOf(newsConfig.isChecked()));
                // the list order becomes the stored position
                values.put("_position", Integer.valueOf(i));
                ret = database.update("newsconfig", values, whereClause, whereArgs);
            }
            // Reached only when every update ran without an exception; otherwise the catch returns
            // -1 and endTransaction, which still runs, rolls back all updates from this call.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            return -1;
        } finally {
            database.endTransaction();
        }

        return ret;
    }

    /**
     * Errors from closing are ignored, and the field keeps the closed database, so open() is
     * needed before more queries.
     */
    public void close() {
        try {
            database.close();
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so two threads do not open at the same time; a failure is discarded and leaves
     * database at its previous value.
     */
    public synchronized void open() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
    }

    /**
     * NewsID is unique, so saving an article that is already kept makes insert return -1 instead
     * of throwing; the transaction still commits and the first copy stays unchanged.
     */
    public void insertKeptNews(NewsModel data) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("NewsID", data.getNews_id());
            values.put("oid",data.getOid());
            values.put("pid",data.getPid());
            values.put("NewsTitle", data.getNews_title());
            values.put("NewsTime", data.getNews_time());
            values.put("FirstColImage", data.getNews_image());
            values.put("NC",data.getNc());
            values.put("COLUMN", data.getNews_column());
            database.insert("newskeeped", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes at most one row because NewsID is unique; an unknown id deletes nothing.
     */
    public void deleteKeptNews(String newsId) {
        String whereClause = "(NewsID = ? )";
        String[] whereArgs = {newsId};
        database.delete("newskeeped", whereClause, whereArgs);
    }

    /**
     * Newest saves come first, since queryKeptNews sorts by _id descending and the AUTOINCREMENT
     * _id grows with each insert.
     */
    public ArrayList<NewsResponse.News> getKeptNews() {
        ArrayList<NewsResponse.News> keptNewsList = new ArrayList<>();
        Cursor keptCursor = queryKeptNews();
        if(keptCursor != null){
            while(keptCursor.moveToNext()){
                NewsResponse.News news = new NewsResponse.News();
                news.setNewsID(keptCursor.getString(keptCursor.getColumnIndex("NewsID")));
                news.setOid(keptCursor.getString(keptCursor.getColumnIndex("oid")));
                news.setPid(keptCursor.getString(keptCursor.getColumnIndex("pid")));
                news.setNewsTitle(keptCursor.getString(keptCursor.getColumnIndex("NewsTitle")));
                news.setNewsTime(keptCursor.getString(keptCursor.getColumnIndex("NewsTime")));
                news.setFirstColImage(keptCursor.getString(keptCursor.getColumnIndex("FirstColImage")));
                news.setNewsColumn(keptCursor.getString(keptCursor.getColumnIndex("COLUMN")));
                news.setNc(keptCursor.getString(keptCursor.getColumnIndex("NC")));
                keptNewsList.add(news);
            }
            keptCursor.close();
        }
        return keptNewsList;
    }



    /**
     * Returns only the ids, in no set order because queryKeptNewsIds has no ORDER BY; the list is
     * empty when no database was opened.
     */
    public ArrayList<String> getKeptNewsIds() {
        ArrayList<String> keptNewsIdList = new ArrayList<>();
        Cursor keptNewsIdCursor = queryKeptNewsIds();
        if(keptNewsIdCursor != null){
            while(keptNewsIdCursor.moveToNext()){
                String newsId = keptNewsIdCursor.getString(keptNewsIdCursor.getColumnIndex("NewsID"));
                keptNewsIdList.add(newsId);
            }
            keptNewsIdCursor.close();
        }
        return keptNewsIdList;
    }

    public Cursor queryKeptNewsIds() {
        if (database != null) {
            String sql = "select NewsID from newskeeped ; ";
            return database.rawQuery(sql, null);
        }
        return null;
    }

    /**
     * Returns null when no database is open; the caller closes the cursor.
     */
    public Cursor queryKeptNews() {
        if (database != null) {
            String sql = "select * from newskeeped order by _id desc; ";
            return database.rawQuery(sql, null);
        }
        return null;
    }
}
