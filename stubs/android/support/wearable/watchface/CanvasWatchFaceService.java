// Stand-in for the Wearable Support Library's CanvasWatchFaceService (android.support.wearable.watchface),
// written from this project's callers.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    /**
     * Creates the engine, with the Canvas engine type.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * The engine that draws on the SurfaceHolder's canvas.
     */
    public class Engine extends WatchFaceService.Engine {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final AtomicBoolean redrawPending = new AtomicBoolean();
        private volatile SurfaceHolder surfaceHolder;
        private final Runnable redraw = new Runnable() {
            @Override
            public void run() {
                redrawPending.set(false);
                draw();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
        }

        @Override
        public void onDestroy() {
            mainHandler.removeCallbacks(redraw);
            redrawPending.set(false);
            super.onDestroy();
        }

        /**
         * Asks for a redraw: may be called from any thread; requests made before the redraw runs are
         * served by one redraw on the main looper.
         */
        public void invalidate() {
            if (redrawPending.compareAndSet(false, true)) {
                mainHandler.post(redraw);
            }
        }

        /**
         * Draws the frame; does nothing here.
         */
        public void onDraw(Canvas canvas, Rect bounds) {
        }

        private void draw() {
            SurfaceHolder holder = surfaceHolder;
            if (holder == null) {
                return;
            }
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                Rect bounds = holder.getSurfaceFrame();
                if (bounds == null || bounds.isEmpty()) {
                    bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                }
                onDraw(canvas, bounds);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
