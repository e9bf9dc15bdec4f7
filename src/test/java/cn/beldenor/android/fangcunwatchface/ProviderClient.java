package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The face's side of FangcunWatchServiceProvider under Robolectric: it creates the service, talks to
 * it through the Messenger of onBind with a client Messenger on the main looper that records every
 * notice, sends it broadcasts, and runs the main looper while the service's worker threads (HTTP,
 * downloads, database) post to it.
 */
final class ProviderClient {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<FangcunWatchServiceProvider> controller;
    final Messenger service;
    final List<Integer> notices = Collections.synchronizedList(new ArrayList<>());
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> notices.add(msg.what)));

    ProviderClient() {
        // DbManager is a process singleton; each test has a new application and files.
        ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
        controller = Robolectric.buildService(FangcunWatchServiceProvider.class).create();
        service = new Messenger(controller.get().onBind(new Intent(app, FangcunWatchServiceProvider.class)));
    }

    /** Sends a code with the client as replyTo, as the face does, and runs the main looper. */
    void send(int what) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        service.send(msg);
        idle();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The app's database, through DbManager: the number of rows in table whose file is not yet downloaded. */
    int notDownloaded(String table) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        int[] count = new int[1];
        DbManager.getInstance().runTask(new DbTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                try (Cursor c = db.rawQuery("select count(*) from " + table + " where imgsrc is null", null)) {
                    c.moveToFirst();
                    count[0] = c.getInt(0);
                }
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return count[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s of sleeps (in an
     * instrumented test System.nanoTime is Robolectric's clock, which stands still here).
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int ms = 0; !condition.getAsBoolean(); ms += 50, Thread.sleep(50)) {
            if (ms > 10000) fail("timed out waiting for " + what);
            idle();
        }
    }

    /** Runs the main looper for ms of real time, while the worker threads finish what they do. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            idle();
        }
    }

    void stop() throws InterruptedException {
        run(200);
        controller.destroy();
    }
}
