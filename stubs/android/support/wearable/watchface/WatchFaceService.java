// Stand-in for the Wearable Support Library's WatchFaceService (android.support.wearable.watchface),
// written from this project's callers.
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class WatchFaceService extends WallpaperService {

    /**
     * The tap type of a completed tap, passed to onTapCommand.
     */
    public static final int TAP_TYPE_TAP = 2;

    /**
     * The interruption filter that lets no notifications through, passed to onInterruptionFilterChanged.
     */
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    /**
     * Creates the engine.
     */
    @Override
    public abstract Engine onCreateEngine();

    /**
     * The watch face engine.
     */
    public class Engine extends WallpaperService.Engine {
        private volatile boolean visible;
        private volatile boolean ambient;
        private WatchFaceStyle style;
        private boolean timeTickRegistered;

        // Calls onTimeTick once a minute while the engine lives.
        private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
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
         * Records the mode for isInAmbientMode().
         */
        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        /**
         * The mode last passed to onAmbientModeChanged.
         */
        public boolean isInAmbientMode() {
            return ambient;
        }

        /**
         * Called once a minute; does nothing here.
         */
        public void onTimeTick() {
        }

        /**
         * Called on a tap; does nothing here.
         */
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        /**
         * Called when the interruption filter changes; does nothing here.
         */
        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        /**
         * Called with the device's properties; does nothing here.
         */
        public void onPropertiesChanged(Bundle properties) {
        }

        /**
         * Keeps the style.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }
    }
}
