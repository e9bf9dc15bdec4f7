/*
 * Plays a decoded GIF on a worker thread, scaling and centre-cropping each frame to a target size
 * and passing it to a FrameProcessor. loadGif() builds the decoder. start() and showFrame() launch
 * the worker through tryStart(), which allows one worker at a time. stop() and clear() end the
 * worker from the caller's thread by interrupting and joining it. The worker and a main-looper
 * handler share the decoder and flags: clear() sets clearPending so that cleanupRunnable, run on
 * the main thread, drops the decoder and last frame, and a later loadGif() cancels that cleanup.
 */
package cn.beldenor.android.fangcunwatchface;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GifPlayer implements Runnable {
    private Thread animationThread;
    private GifDecoder gifDecoder;
    private boolean animating;
    /**
     * One-shot request to draw a single frame without animating. The worker clears it after its
     * first frame.
     */
    private boolean renderFrame;
    private Bitmap currentFrame;
    private Bitmap scaledFrame;
    private Bitmap frameBitmap;
    private String threadName;
    private boolean looping;
    /**
     * Set by clear() so that the exiting worker posts cleanupRunnable. It is cleared by loadGif()
     * and by the cleanup itself.
     */
    private boolean clearPending;
    private FrameProcessor frameListener;
    /**
     * Fixed sleep in milliseconds that replaces each frame's own delay when positive. The
     * constructor's -1 means the GIF's delays are used.
     */
    private long frameDelay;
    private int targetHeight;
    private OnEndListener endListener;
    private OnStartListener startListener;
    private int targetWidth;
    /**
     * The worker checks this after each frame. When it is set, the worker exits and sets animating
     * to false, so resume() alone does not restart playback and a later start() is needed.
     */
    private boolean paused;
    private Handler handler;
    private Runnable emptyRunnable;

    // Releases the decoder and the last frame once the player has been cleared
    private Runnable cleanupRunnable = new Runnable() {

        @Override
        public void run() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".GifUtils, GifImage cleanupRunnable " + GifPlayer.this.threadName);
            }

            GifPlayer.this.currentFrame = null;
            GifPlayer.this.gifDecoder = null;
            GifPlayer.this.animationThread = null;
            GifPlayer.this.clearPending = false;
        }
    };


    public GifPlayer(String threadName, int width, int height) {
        // Bound to the main looper so that cleanupRunnable runs on the main thread, not on the
        // worker.
        this.handler = new Handler(Looper.getMainLooper());
        this.frameListener = null;
        this.frameDelay = -1L;
        this.endListener = null;
        this.startListener = null;
        this.threadName = null;
        this.paused = false;
        this.looping = true;
        this.emptyRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        this.threadName = threadName;
        this.targetWidth = width;
        this.targetHeight = height;
        this.paused = false;
    }

    private boolean canStart() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".GifUtils, canStart animating=" + this.animating + ", renderFrame=" + this.renderFrame);
            if (this.gifDecoder == null) {
                Log.d("FangcunWatchface", ".GifUtils, canStart gifDecoder is NULL");
            } else {
                Log.d("FangcunWatchface", ".GifUtils, canStart gifDecoder is not NULL");
            }
            if (this.animationThread == null) {
                Log.d("FangcunWatchface", ".GifUtils, canStart animationThread is NULL");
            } else {
                Log.d("FangcunWatchface", ".GifUtils, canStart animationThread is not NULL");
            }
        }
        // Needs a reason to run, a loaded decoder and no live worker. The last check stops
        // tryStart() from launching a second worker.
        return (this.animating || this.renderFrame) && this.gifDecoder != null && this.animationThread == null;
    }

    private void tryStart() {
        if (this.canStart()) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".GifUtils, Ok to Start Anition");
            }

            this.animationThread = new Thread(this, this.threadName);
            this.animationThread.start();
        }
    }

    public String getThreadName() {
        return this.threadName;
    }

    public void setTargetHeight(int height) {
        this.targetHeight = height;
    }

    public void setFrameListener(FrameProcessor frameListener) {
        this.frameListener = frameListener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void loadGif(byte[] data) {
        // A cleanup still pending from clear() would null the new decoder, so it is dropped.
        this.clearPending = false;
        this.handler.removeCallbacks(this.cleanupRunnable);
        this.gifDecoder = new GifDecoder();
        try {
            this.gifDecoder.read(data);
        } catch (Exception e) {
            // After a read failure the decoder stays null, so canStart() refuses to launch a
            // worker until a later load succeeds.
            this.gifDecoder = null;
            Log.e("FangcunWatchface", e.getMessage(), e);
            return;
        }
        if (this.animating) {
            this.tryStart();
        } else {
            // When not animating, asks showFrame() to draw frame 0 once.
            this.showFrame(0);
        }
    }

    public void pause() {
        this.paused = true;
    }

    public void setTargetWidth(int width) {
        this.targetWidth = width;
    }

    public void resume() {
        this.paused = false;
    }

    public void showFrame(int index) {
        // Nothing is drawn if the decoder already sits on the requested frame.
        if (this.gifDecoder.getCurrentFrameIndex() == index) {
            return;
        }
        // The decoder is given one less than the requested index, because the worker calls
        // advance() before getNextFrame(). While animating, no extra worker is started.
        if (this.gifDecoder.setFrameIndex(index - 1) && !this.animating) {
            this.renderFrame = true;
            this.tryStart();
        }
    }


    public void start() {
        this.animating = true;
        this.tryStart();
    }

    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * The interrupt cuts short the worker's sleep. The worker swallows it, sees animating is false
     * and leaves the loop. stop() waits for it to end, so a start() that follows cannot run a
     * second worker beside it.
     */
    public void stop() {
        this.animating = false;
        Thread thread = this.animationThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            // Cleared here as well as by the worker, so tryStart() can launch a new worker at
            // once.
            this.animationThread = null;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".GifUtils, stopAnimation in " + this.threadName);
            }
        }
    }

    /**
     * Cleanup is posted here, after stop() has ended the worker; that worker posted cleanup too on
     * exit because clearPending is set. A loadGif() before cleanup runs drops both.
     */
    public void clear() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".GifUtils, clear GifImageThread in " + this.threadName);
        }
        this.animating = false;
        this.renderFrame = false;
        this.clearPending = true;
        this.stop();
        this.handler.post(this.cleanupRunnable);
    }

    public int getGifWidth() {
        return this.gifDecoder.getWidth();
    }

    public int getFrameCount() {
        return this.gifDecoder.getFrameCount();
    }

    public int getGifHeight() {
        return this.gifDecoder.getHeight();
    }

    @Override
    public void run() {
        if (this.startListener != null) {
            this.startListener.onStart();
        }
        long frameTime = 0L;
        int correctHeight = 0;
        int correctWidth = 0;
        // Scaling is skipped only when the GIF already matches the target in both width and
        // height.
        final boolean scale = this.getGifHeight() != this.targetHeight || this.getGifWidth() != this.targetWidth;
        // Scale so that the shorter side matches the target, keeping the aspect ratio
        if (this.getGifWidth() >= this.getGifHeight()) {
            // Example: a 200x100 GIF with a 100x100 target gives correctWidth
            // round(100*200/100)=200 and correctHeight 100. A 100x200 GIF gives 100 by 200.
            correctWidth = Math.round(this.targetHeight * this.getGifWidth() / (float) this.getGifHeight());
            correctHeight = this.targetHeight;
        } else {
            correctWidth = this.targetWidth;
            correctHeight = Math.round(correctWidth * this.getGifHeight() / (float) this.getGifWidth());
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".GifUtils, GifImage Thread " + Thread.currentThread().getName() + ", Frame Count=" + this.getFrameCount() + ", GifHeight=" + this.getGifHeight() + ",GifWidth=" + this.getGifWidth() + "Target Size width=" + correctWidth + ", Height=" + correctHeight);
        }
        while (this.animating || this.renderFrame) {
            // The decoder is checked again through the loop because cleanupRunnable on the main
            // thread can set it to null at any point.
            if (this.gifDecoder == null) {
                return;
            }
            // advance() runs before the frame is fetched. A false result lets this frame be drawn
            // and then ends the loop.
            final boolean advance = this.gifDecoder.advance();
            try {
                final long start = System.nanoTime();
                if (this.gifDecoder == null) {
                    return;
                }
                this.frameBitmap = this.gifDecoder.getNextFrame();
                if (this.frameBitmap != null) {
                    Bitmap output;
                    if (scale) {
                        this.scaledFrame = Bitmap.createScaledBitmap(this.frameBitmap, correctWidth, correctHeight, true);
                        // Crop the centre of the scaled frame to the target size
                        if (correctWidth > correctHeight) {
                            // In the 200x100 example, left=(200-100)/2=50, so columns 50 to 149
                            // are kept.
                            final int left = (correctWidth - this.targetWidth) / 2;
                            output = Bitmap.createBitmap(this.scaledFrame, left, 0, this.targetWidth, correctHeight);
                        } else {
                            if (correctWidth == correctHeight) {
                                // A square scaled frame is used without cropping.
                                output = this.scaledFrame;
                            } else {
                                // In the 100x200 example, up=(200-100)/2=50, so rows 50 to 149 are
                                // kept.
                                final int up = (correctHeight - this.targetHeight) / 2;
                                output = Bitmap.createBitmap(this.scaledFrame, 0, up, correctWidth, this.targetHeight);
                            }
                        }
                    } else {
                        output = this.frameBitmap;
                    }
                    // currentFrame holds the last output until cleanupRunnable sets it to null.
                    this.currentFrame = output;
                    if (this.frameListener != null) {
                        this.frameListener.process(this.currentFrame);
                    }
                }
                final long end = System.nanoTime();
                // Time spent decoding, scaling and in the listener, in milliseconds. It is
                // subtracted from the frame delay below.
                frameTime = (end - start) / 1000000L;
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                // createBitmap() throws IllegalArgumentException when the crop rectangle falls
                // outside the scaled frame. That frame is skipped, and a frameTime of 0 gives the
                // full delay.
                Log.w("FangcunWatchface", e);
                frameTime = 0L;
            }
            this.renderFrame = false;
            // Exits when stopped, when paused or when advance() failed. animating is set to false
            // so that isAnimating() reports the end.
            if (!this.animating || !advance || this.paused) {
                this.animating = false;
                break;
            }
            if (this.gifDecoder == null) {
                return;
            }
            if (!this.looping) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".GifUtils, gifDecoder.getFrameCount = " + this.gifDecoder.getFrameCount());
                    Log.d("FangcunWatchface", ".GifUtils, gifDecoder.getCurrentFrameIndex = " + this.gifDecoder.getCurrentFrameIndex());
                }
                // Without looping, playback ends once the frame just drawn is the last one, for
                // example index 9 of 10 frames.
                if (this.gifDecoder.getFrameCount() == this.gifDecoder.getCurrentFrameIndex() + 1) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".GifUtils, Stop Playing Gif after one loop");
                    }
                    this.animating = false;
                    break;
                }
            }

            try {
                if (this.gifDecoder == null) {
                    return;
                }
                // Example: a 100 ms frame delay and 30 ms of work give a 70 ms sleep. A positive
                // frameDelay replaces that length, but only when the computed time is above zero.
                final int sleepTime = (int) (this.gifDecoder.getNextDelay() - frameTime);
                if (sleepTime > 0) {
                    Thread.sleep((this.frameDelay > 0L) ? this.frameDelay : sleepTime);
                }
            } catch (InterruptedException e) {
            }
            if (!this.animating) {
                break;
            }
        }
        if (this.clearPending) {
            this.handler.post(this.cleanupRunnable);
        }
        // Cleared before onEnd() so that a listener calling start() can launch a new worker.
        this.animationThread = null;

        OnEndListener listener = this.endListener;
        if (listener != null) {
            listener.onEnd();
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".GifUtils, GifImage Thread is dead......" + Thread.currentThread().getName());
        }
    }

    public interface OnEndListener {
        void onEnd();
    }

    public interface FrameProcessor {
        Bitmap process(final Bitmap bitmap);
    }

    public interface OnStartListener {
        void onStart();
    }

}
