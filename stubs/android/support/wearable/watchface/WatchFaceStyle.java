// Stand-in for the Wearable Support Library's WatchFaceStyle (android.support.wearable.watchface),
// written from this project's callers.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    private final boolean acceptsTapEvents;

    private WatchFaceStyle(boolean acceptsTapEvents) {
        this.acceptsTapEvents = acceptsTapEvents;
    }

    /**
     * Builds a WatchFaceStyle.
     */
    public static class Builder {
        private boolean acceptsTapEvents;

        public Builder(Service service) {
        }

        /**
         * Sets whether the face gets tap events.
         */
        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            this.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        /**
         * Makes the style.
         */
        public WatchFaceStyle build() {
            return new WatchFaceStyle(acceptsTapEvents);
        }
    }
}
