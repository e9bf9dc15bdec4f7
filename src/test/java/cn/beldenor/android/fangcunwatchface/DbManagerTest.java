/*
 * Checks that DbManager, once it has a DbHelper, runs a DbTask against the userimages table that
 * DbHelper creates. The test waits on a latch, so the task may run on another thread.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void runTaskWorksOnTheSchemaThatDbHelperCreates() throws Exception {
        // initializeInstance must come first, or getInstance() has nothing to hand out.
        DbManager.initializeInstance(new DbHelper(RuntimeEnvironment.getApplication()));
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array, so that the anonymous task can pass a result back.
        final int[] rows = new int[1];
        DbManager.getInstance().runTask(new DbTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.execSQL("insert into userimages(imgname, imgurl) values (?, ?)", new Object[]{"a1.jpg", "http://h/a1.jpg"});
                // This uses the same imgname as the first insert, so "insert or ignore" keeps the
                // existing row.
                db.execSQL("insert or ignore into userimages(imgname, imgurl) values (?, ?)", new Object[]{"a1.jpg", "http://h/other.jpg"});
                Cursor c = db.rawQuery("select imgsrc from userimages where imgname = ?", new String[]{"a1.jpg"});
                rows[0] = c.getCount();
                c.moveToFirst();
                // Folds two facts into one number: the row count, plus 10 if imgsrc is null; one
                // undownloaded row gives 1 + 10 = 11.
                rows[0] += c.isNull(0) ? 10 : 0;
                c.close();
                done.countDown();
            }
        });
        // Fails after 10 s if the task never runs.
        assertEquals(true, done.await(10, TimeUnit.SECONDS));
        // one row (the unique name drops the second), not downloaded yet
        assertEquals(11, rows[0]);
    }
}
