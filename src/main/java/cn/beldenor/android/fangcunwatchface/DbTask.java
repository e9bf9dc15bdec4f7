package cn.beldenor.android.fangcunwatchface;

import android.database.sqlite.SQLiteDatabase;

/**
 * This interface defines an abstract task for achieving some work with a {@link SQLiteDatabase}
 *
 */
public interface DbTask {
    /**
     * Called on a worker thread with an open database, which DbManager closes after this returns.
     */
    public void execute(SQLiteDatabase db);
}
