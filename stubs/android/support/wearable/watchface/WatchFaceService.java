// Stand-in for the Wearable Support Library's WatchFaceService (android.support.wearable.watchface),
// written from this project's callers. Obfuscated member names are kept as the callers use them.
package android.support.wearable.watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class WatchFaceService extends WallpaperService {

    /**
     * Creates the engine (onCreateEngine at this level).
     */
    public abstract WatchFaceService.a b();

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return b();
    }

    /**
     * The watch face engine (WatchFaceService.Engine).
     */
    public class a extends WallpaperService.Engine {
        private volatile boolean visible;
        private volatile boolean ambient;
        private WatchFaceStyle style;
        private boolean timeTickRegistered;

        // Calls onTimeTick once a minute while the engine lives.
        private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                b();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            if (!timeTickRegistered) {
                registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                timeTickRegistered = true;
            }
        }

        @Override
        public void onDestroy() {
            if (timeTickRegistered) {
                unregisterReceiver(timeTickReceiver);
                timeTickRegistered = false;
            }
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        // The framework's flag is only set by a real window session, so visibility follows
        // onVisibilityChanged instead.
        @Override
        public boolean isVisible() {
            return visible;
        }

        /**
         * onAmbientModeChanged: records the mode for c().
         */
        public void a(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        /**
         * isInAmbientMode
         */
        public boolean c() {
            return ambient;
        }

        /**
         * onTimeTick
         */
        public void b() {
        }

        /**
         * onTapCommand
         */
        public void a(int tapType, int x, int y, long eventTime) {
        }

        /**
         * onInterruptionFilterChanged
         */
        public void a(int interruptionFilter) {
        }

        /**
         * onPropertiesChanged
         */
        public void a(Bundle properties) {
        }

        /**
         * setWatchFaceStyle
         */
        public void a(WatchFaceStyle style) {
            this.style = style;
        }
    }
}
