/*
 * Defines the SQLite schema for the watch face data: two image-file tables keyed by image name and
 * URL, plus one table each for analog, digital and text watch face layouts keyed by a unique watch
 * face id. SQLiteOpenHelper opens the file fangcunwatchface.db and calls onCreate when the
 * database is first created. It calls onUpgrade when the stored version is lower than the version
 * passed to the constructor. onCreate runs the five CREATE statements, and onUpgrade drops and
 * recreates the same five tables, so an upgrade keeps no rows.
 */
package cn.beldenor.android.fangcunwatchface;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class provides access to a {@link SQLiteDatabase} instance.
 * It also handles database version and upgrades.
 * 
 */

public class DbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "FangcunWatch";

    private static final String LOG_PREFIX = ".FangcunDBHelper ";

    /**
     * Both imgname and imgurl are unique, so the insert-or-ignore batch statements in WatchfaceDao
     * skip a file already recorded under the same name or URL; imgsrc stays null until a download
     * fills it in.
     */
    private static final String SQL_CREATE_USERIMAGE = "create table userimages(id integer primary key autoincrement,imgname text unique not null,imgsrc text,imgurl text unique not null)";

    /**
     * Same columns and constraints as userimages; WatchfaceDao reads rows from this table with
     * usage 0 instead of 1.
     */
    private static final String SQL_CREATE_WATCHFACECOMPONENT = "create table watchfacecomponents(id integer primary key autoincrement,imgname text unique not null,imgsrc text,imgurl text unique not null)";

    /**
     * The unique watchfaceid allows at most one analog layout per watch face, so a query by id
     * yields a single row or none.
     */
    private static final String SQL_CREATE_ANALOG_WATCHFACE = "create table analogwatchface(id integer primary key autoincrement,watchfaceid integer unique not null,indeximgname text,hourhandimgname text,minutehandimgname text,secondhandimgname text)";

    /**
     * Twelve image-name columns, digits 0 to 9 then colon and blank, matching the twelve-element
     * array WatchfaceDao reads and writes in that order.
     */
    private static final String SQL_CREATE_DIGITAL_WATCHFACE = "create table digitalwatchface(id integer primary key autoincrement,watchfaceid integer unique not null,position_x integer not null,position_y integer not null,timeformat text not null,digit_0_imgname text not null,digit_1_imgname text not null,digit_2_imgname text not null,digit_3_imgname text not null,digit_4_imgname text not null,digit_5_imgname text not null,digit_6_imgname text not null,digit_7_imgname text not null,digit_8_imgname text not null,digit_9_imgname text not null,digit_colon_imgname text not null,digit_blank_imgname text not null)";

    private static final String SQL_CREATE_TEXT_WATCHFACE = "create table textwatchface(id integer primary key autoincrement,watchfaceid integer unique not null,position integer not null,line_1 text not null,line_2 text not null,line_3 text not null)";

    /**
     * Each drop uses if exists so onUpgrade does not fail when a table is missing.
     */
    private static final String SQL_DROP_USER_IMAGES = "drop table if exists userimages";

    private static final String SQL_DROP_WATCHFACE_COMPONENTS = "drop table if exists watchfacecomponents";

    private static final String SQL_DROP_ANALOG_WATCHFACE = "drop table if exists analogwatchface";

    private static final String SQL_DROP_DIGITAL_WATCHFACE = "drop table if exists digitalwatchface";

    private static final String SQL_DROP_TEXT_WATCHFACE = "drop table if exists textwatchface";

    /**
     * Constructor.
     * 
     * @param context the context in which the resources exist.
     */
    public DbHelper(Context context) {
        // Version 1 is the schema version; raising it makes the helper call onUpgrade on an
        // existing database, which empties all five tables.
        super(context, "fangcunwatchface.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	    // Each log call is guarded by isLoggable so the message strings are only built when debug
	    // logging is enabled for the tag.
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> onCreate");
	    }

	    // Create the SQLite DB tables
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_CREATE_USERIMAGE");
	    }
	    db.execSQL(SQL_CREATE_USERIMAGE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_CREATE_WATCHFACECOMPONENTS");
	    }
	    db.execSQL(SQL_CREATE_WATCHFACECOMPONENT);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_CREATE_ANALOGWATCHFACE");
	    }
	    db.execSQL(SQL_CREATE_ANALOG_WATCHFACE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_CREATE_DIGITALWATCHFACE");
	    }
	    db.execSQL(SQL_CREATE_DIGITAL_WATCHFACE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_CREATE_TEXTWATCHFACE");
	    }
	    db.execSQL(SQL_CREATE_TEXT_WATCHFACE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> onUpgrade");
	    }
	    // Drop each table and re-create it
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_DROP_USERIMAGE"
			    + " -> SQL_CREATE_USERIMAGE");
	    }
	    // The drop must run before the create: the create statements have no if not exists clause,
	    // so creating a table that is still present would throw.
	    db.execSQL(SQL_DROP_USER_IMAGES);
	    db.execSQL(SQL_CREATE_USERIMAGE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_DROP_WATCHFACECOMPONENTS"
			    + " -> SQL_CREATE_WATCHFACECOMPONENTS");
	    }
	    db.execSQL(SQL_DROP_WATCHFACE_COMPONENTS);
	    db.execSQL(SQL_CREATE_WATCHFACECOMPONENT);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_DROP_ANALOGWATCHFACE"
			    + " -> SQL_CREATE_ANALOGWATCHFACE");
	    }
	    db.execSQL(SQL_DROP_ANALOG_WATCHFACE);
	    db.execSQL(SQL_CREATE_ANALOG_WATCHFACE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_DROP_DIGITALWATCHFACE"
			    + " -> SQL_CREATE_DIGITALWATCHFACE");
	    }
	    db.execSQL(SQL_DROP_DIGITAL_WATCHFACE);
	    db.execSQL(SQL_CREATE_DIGITAL_WATCHFACE);

	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		    Log.d(LOG_TAG, LOG_PREFIX + "SQLiteDatabase ---> SQL_DROP_TEXTWATCHFACE"
			    + " -> SQL_CREATE_TEXTWATCHFACE");
	    }
	    db.execSQL(SQL_DROP_TEXT_WATCHFACE);
	    db.execSQL(SQL_CREATE_TEXT_WATCHFACE);

    }

}
