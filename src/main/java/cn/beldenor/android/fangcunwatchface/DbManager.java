package cn.beldenor.android.fangcunwatchface;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages access to the database
 * and wraps the SQLiteOpenHelper instance passed to the constructor.
 *
 */
public class DbManager {

    /**
     * the counter of open database connection
     */
    private AtomicInteger openCounter = new AtomicInteger();

    /**
     * reference to the singleton instance
     */
    private static DbManager instance;

    /**
     * reference to the {@link SQLiteOpenHelper} instance
     */
    private SQLiteOpenHelper openHelper;

    /**
     * reference to the opened database
     */
    private SQLiteDatabase database;

    /**
     * log tag
     */
    private static String LOG_TAG = "FangcunWatch";

    /**
     * log prefix
     */
    private static String LOG_PREFIX = ".FangcunDBManager, ";

    /**
     * Retrieves the internal reference to {@code this} instance
     *
     * @return The internal reference to {@code this} instance
     */
    public static synchronized DbManager getInstance() {
        // initializeInstance must run first; otherwise this throws instead of returning null.
        if (instance == null) {
            throw new IllegalStateException(DbManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Initializes the class internal reference to {@code this} instance
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // Only the first helper is kept, and later calls with a different helper are ignored.
        if (instance == null) {
            instance = new DbManager(helper);
        }
    }

    /**
     * Private constructor
     * Calling class is responsible for maintaining a Singleton instance.
     */
    private DbManager(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * Retrieves a {@link SQLiteDatabase} instance
     * Increases the counter of open database connections by 1
     *
     * @return a readable and writable {@link SQLiteDatabase} instance
     */
    private synchronized SQLiteDatabase openDatabase() {
        // Only the first concurrent user opens the database. Later users share the same instance
        // until the count drops back to zero.
        if (openCounter.incrementAndGet() == 1) {
            // Opening new database
            database = openHelper.getWritableDatabase();
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_PREFIX + "FangcunDB open counter = " + openCounter.get());
        }
        return database;
    }

    /**
     * Closes the database instance
     * Decreases the counter of open database connections by 1
     */
    private synchronized void closeDatabase() {
        // The database closes only when the last user releases it. With two running tasks the
        // count goes 2 to 1 (still open), then 1 to 0 (closed).
        if (openCounter.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, LOG_PREFIX + "FangcunDB open counter = " + openCounter.get());
        }
    }

    /**
     * Run the task in another thread
     *
     * @param task        the {@link DbTask} instance to be run
     */
    public void runTask(final DbTask task) {
        // Every call starts a new thread and returns at once, so tasks run in no guaranteed order.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase database = openDatabase();
                try {
                    task.execute(database);
                } finally {
                    closeDatabase();
                }
            }

        });
        thread.start();

    }

}
