/*
 * Stores EPG entries in one SQLite table whose columns mirror LiveEpg's string fields. getInstance
 * keeps a single helper per application object. saveEpgs upserts a batch inside one transaction,
 * and queryAllEpgs reads every row back sorted. Both are synchronized on the same instance, so a
 * read never runs during a batch write.
 */
package com.dorravik.newvideotwo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.mvp.bean.LiveEpg;

import java.util.ArrayList;
import java.util.List;

/**
 * The EPG store: one table of LiveEpg rows keyed by epg_id, so a saved copy replaces the old one.
 */
public class VodDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "vod.db";
    /**
     * Raising this runs onUpgrade, which drops the table and every saved entry before recreating
     * it.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "epg";
    /**
     * Order matters: onCreate makes the first column the primary key, and queryAllEpgs reads
     * cursor values by these positions.
     */
    private static final String[] COLUMNS = {"epg_id", "channel_id", "channel_number", "date",
            "start_time", "epg_name", "epg_name_en", "epg_subtitle", "epg_description", "media_code"};

    private static VodDao instance;

    private final Context context;

    private VodDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** The one instance, over the current application. */
    public static synchronized VodDao getInstance() {
        NewDTVApp app = NewDTVApp.getInstance();
        // Compares object identity, so a new application object gets a fresh helper instead of one
        // tied to the old context.
        if (instance == null || instance.context != app) {
            instance = new VodDao(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds CREATE TABLE epg (epg_id TEXT PRIMARY KEY, channel_id TEXT, ..., media_code
        // TEXT). The loop starts at 1 because column 0 is already declared as the key.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (epg_id TEXT PRIMARY KEY");
        for (int i = 1; i < COLUMNS.length; i++) {
            sql.append(", ").append(COLUMNS[i]).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void saveEpgs(List<LiveEpg> epgs) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all or nothing and avoids a commit per row.
        db.beginTransaction();
        try {
            for (LiveEpg epg : epgs) {
                ContentValues values = new ContentValues();
                values.put("epg_id", epg.getEpg_id());
                values.put("channel_id", epg.getChannel_id());
                values.put("channel_number", epg.getChannel_number());
                values.put("date", epg.getDate());
                values.put("start_time", epg.getStart_time());
                values.put("epg_name", epg.getEpg_name());
                values.put("epg_name_en", epg.getEpg_name_en());
                values.put("epg_subtitle", epg.getEpg_subtitle());
                values.put("epg_description", epg.getEpg_description());
                values.put("media_code", epg.getMedia_code());
                // A later entry with the same epg_id replaces the whole earlier row; an empty list
                // writes nothing.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs even on an exception; without setTransactionSuccessful the batch is rolled
            // back.
            db.endTransaction();
        }
    }

    public synchronized List<LiveEpg> queryAllEpgs() {
        List<LiveEpg> epgs = new ArrayList<LiveEpg>();
        // All columns are TEXT, so rows sort as strings: a start_time of 9:00 sorts after 10:00
        // unless times are zero-padded.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null,
                "channel_id, date, start_time");
        try {
            while (cursor.moveToNext()) {
                LiveEpg epg = new LiveEpg();
                epg.setEpg_id(cursor.getString(0));
                epg.setChannel_id(cursor.getString(1));
                epg.setChannel_number(cursor.getString(2));
                epg.setDate(cursor.getString(3));
                epg.setStart_time(cursor.getString(4));
                epg.setEpg_name(cursor.getString(5));
                epg.setEpg_name_en(cursor.getString(6));
                epg.setEpg_subtitle(cursor.getString(7));
                epg.setEpg_description(cursor.getString(8));
                epg.setMedia_code(cursor.getString(9));
                epgs.add(epg);
            }
        } finally {
            // Closed in finally, so a failing read does not leave the cursor open.
            cursor.close();
        }
        return epgs;
    }
}
