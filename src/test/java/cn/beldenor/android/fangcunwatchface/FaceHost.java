package cn.beldenor.android.fangcunwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Wear OS host's part for the face, done through Robolectric: it binds the app's services as
 * the system would, creates the face service and its engine, gives the engine a Bitmap-backed
 * surface, makes it visible, passes ambient changes and taps, and keeps (or writes) each frame.
 */
public class FaceHost {
    public static final Class<?>[] BOUND_SERVICES = {FangcunWatchServiceProvider.class,
            FangcunGooFitnessService.class, FangcunTicFitnessService.class, FangcunHeartRateService.class,
            FangcunTicLocationService.class, FangcunGooLocationService.class};

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    public FangcunWatchFace face;
    public CanvasWatchFaceService.Engine engine;
    public final BitmapSurfaceHolder holder;

    public FaceHost(int width, int height, File frameDir) {
        holder = new BitmapSurfaceHolder(width, height, frameDir);
    }

    /** Lets bindService reach the real services, as the system would. */
    @SuppressWarnings("unchecked")
    public FaceHost bindServices() {
        for (Class<?> cls : BOUND_SERVICES) {
            ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) cls).create();
            services.add(controller);
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    controller.get().onBind(intent));
        }
        return this;
    }

    public <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> controller : services) {
            if (cls.isInstance(controller.get())) return cls.cast(controller.get());
        }
        return null;
    }

    /** Creates the face and its engine, gives it the surface and makes it visible. */
    public FaceHost start() {
        face = Robolectric.buildService(FangcunWatchFace.class).create().get();
        engine = face.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, holder.width, holder.height);
        engine.onVisibilityChanged(true);
        idle(Duration.ofMillis(100));
        return this;
    }

    public void ambient(boolean on) {
        holder.label = on ? "ambient" : "interactive";
        engine.onAmbientModeChanged(on);
        idle(Duration.ofMillis(100));
    }

    /** A tap on the left or right half of the screen. */
    public void tap(boolean right) {
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, right ? holder.width * 3 / 4 : holder.width / 4, holder.height / 2, System.currentTimeMillis());
        idle(Duration.ofMillis(100));
    }

    /** Runs the main looper along with the real time, so that worker threads' posts are served. */
    public static void run(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public void stop() {
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        face.onDestroy();
        idle(Duration.ofMillis(100));
    }

    /** A surface whose canvas draws into a Bitmap; each posted frame is kept and may be written as a PNG. */
    public static class BitmapSurfaceHolder implements SurfaceHolder {
        public final int width;
        public final int height;
        public final Bitmap bitmap;
        public volatile Bitmap lastFrame;
        public volatile int frames;
        public String label = "interactive";
        private final File frameDir;

        BitmapSurfaceHolder(int width, int height, File frameDir) {
            this.width = width;
            this.height = height;
            this.frameDir = frameDir;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (frameDir != null) frameDir.mkdirs();
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
            if (frameDir == null) return;
            File file = new File(frameDir, String.format("frame_%04d_%s.png", frames, label));
            try (FileOutputStream out = new FileOutputStream(file)) {
                lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
