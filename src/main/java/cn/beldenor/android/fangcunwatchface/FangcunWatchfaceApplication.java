/*
 * Writes one debug line, without an isLoggable check, when the Application object is created, then
 * runs the default Application setup.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Application;
import android.util.Log;

public class FangcunWatchfaceApplication extends Application {
    @Override
    public void onCreate() {
        Log.d("FangcunWatchface", ".FangcunWatchfaceApplication  onCreate");
        super.onCreate();
    }
}
