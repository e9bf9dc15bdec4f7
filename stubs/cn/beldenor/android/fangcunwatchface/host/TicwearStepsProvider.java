// Stand-in for the Ticwear step provider of the watch (content://com.mobvoi.ticwear.steps), which
// the watch's system serves and this project only reads. Written from the project's caller
// (FangcunTicFitnessService): one row, column 0 today's steps and column 1 today's distance, as
// ints. The host sets the row through update() and every change notifies the URI's observers.
package cn.beldenor.android.fangcunwatchface.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class TicwearStepsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mobvoi.ticwear.steps";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String STEPS = "steps";
    public static final String DISTANCE = "distance";

    private int steps;
    private int distance;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{STEPS, DISTANCE});
        cursor.addRow(new Object[]{steps, distance});
        return cursor;
    }

    /**
     * Sets today's totals from the values STEPS and DISTANCE and tells the observers of the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (this) {
            steps = values.getAsInteger(STEPS);
            distance = values.getAsInteger(DISTANCE);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the step provider has one row; use update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the step provider has one row; use update");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
