// Stand-in for the Wearable Support Library's WatchFaceStyle (android.support.wearable.watchface),
// written from this project's callers. Obfuscated member names are kept as the callers use them.
package android.support.wearable.watchface;

import android.content.Context;

public class WatchFaceStyle {
    private final boolean acceptsTapEvents;

    private WatchFaceStyle(boolean acceptsTapEvents) {
        this.acceptsTapEvents = acceptsTapEvents;
    }

    /**
     * WatchFaceStyle.Builder
     */
    public static class a {
        private boolean acceptsTapEvents;

        public a(Context service) {
        }

        /**
         * setAcceptsTapEvents
         */
        public a a(boolean acceptsTapEvents) {
            this.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        /**
         * build
         */
        public WatchFaceStyle a() {
            return new WatchFaceStyle(acceptsTapEvents);
        }
    }
}
