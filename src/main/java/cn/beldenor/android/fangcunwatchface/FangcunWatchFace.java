/*
 * Draws a wearable watch face over a background image in one of three styles: analog hands from
 * bitmaps, digital time from digit images, or text lines. Interactive and ambient mode each have
 * their own style, images and options, kept in eight SharedPreferences files. Settings reach the
 * engine as Messenger messages from a bound provider service; each handler re-reads the
 * preferences and rebuilds in two steps, first loading images (initialize*Watch) and then scaling
 * them to the screen (initialize*Surface). A broadcast receiver, onTimeTick and the visibility and
 * ambient callbacks track battery, clock, time zone and locale, and ask the provider for the next
 * background when the image-show mode says one is due. Animated GIF backgrounds play through two
 * GifPlayer instances whose frame callback replaces the background bitmap, and a handler redraws
 * at updateIntervalMs while the face is visible and interactive.
 */
package cn.beldenor.android.fangcunwatchface;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.graphics.Palette;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Watch face that shows an analog, digital or text watch over a background image,
 * with separate settings for interactive and ambient mode.
 */
public class FangcunWatchFace extends CanvasWatchFaceService {
    private static final long oneMinuteMillis = TimeUnit.MINUTES.toMillis(1);
    /**
     * Battery percentage from 0 to 100, set by the ACTION_BATTERY_CHANGED branch of timeReceiver.
     * It stays 0 until the first battery intent arrives, so the battery text (shown only above 1)
     * and GIF playback (which needs more than 33 or charging) stay off until then;
     * registerTimeReceiver feeds the sticky battery intent at once to close that gap.
     */
    private int batteryLevel = 0;
    private boolean batteryCharging = false;

    /**
     * All eight preference files are opened in the engine's onCreate; being static, they are
     * shared by every engine of this service. Each "am" file mirrors its non-am partner for
     * ambient mode; settingsPrefs holds the mode, background and complication keys, and
     * deviceInfoPrefs receives screen size and shape for other components.
     */
    private static SharedPreferences settingsPrefs;
    private static SharedPreferences deviceInfoPrefs;
    private static SharedPreferences analogPrefs;
    private static SharedPreferences digitalPrefs;
    private static SharedPreferences textPrefs;
    private static SharedPreferences amAnalogPrefs;
    private static SharedPreferences amDigitalPrefs;
    private static SharedPreferences amTextPrefs;

    /**
     * Period of the interactive redraw chain run by scheduleTick. Digital and text modes use 500
     * ms so the colon can blink every half second, analog uses one second; onCreate starts a text
     * face at one minute until a mode change sets 500.
     */
    private long updateIntervalMs = 500;

    /**
     * Becomes true once the binding QR image file is found in the files directory; until then each
     * background update tries to create that file again.
     */
    private boolean qrImageReady = false;
    /**
     * Set when the screen goes off in image-show mode 20 and a next-image request (102) is sent,
     * cleared when the provider reports a new background (205). If it is still set when the face
     * becomes visible, onVisibilityChanged sends the request again.
     */
    private boolean waitingForNextImage = false;

    /**
     * Returns a new engine each call; onCreateEngine delegates here, so the framework gets a
     * separate engine with its own bitmaps and connections per call.
     */
    public FangcunWatchFace.WatchFaceEngine newEngine() {
        return new WatchFaceEngine();
    }

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return newEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The WatchFaceEngine contains all the Display related functions
     */
    private class WatchFaceEngine extends CanvasWatchFaceService.Engine {

        /**
         * Both lists always hold 12 bitmaps after loadDigitBitmaps: indices 0 to 9 are the digits,
         * 10 the colon and 11 the blank. drawDigitalWatch indexes them directly by digit value, so
         * the order and count must stay fixed.
         */
        private ArrayList<Bitmap> digitBitmaps = new ArrayList<>();
        private ArrayList<Bitmap> amDigitBitmaps = new ArrayList<>();

        /**
         * PaintFlagsDrawFilter takes (bits to clear, bits to set): the anti-alias filters set
         * FILTER_BITMAP_FLAG for smooth scaled backgrounds, and the aliased filters clear it,
         * which the ambient index drawing uses.
         */
        private PaintFlagsDrawFilter antiAliasFilter;
        private PaintFlagsDrawFilter aliasedFilter;
        private PaintFlagsDrawFilter digitalAntiAliasFilter;
        private PaintFlagsDrawFilter digitalAliasedFilter;
        /**
         * Holds either a decoded still image or the latest GIF frame, which the GifPlayer frame
         * callback assigns directly.
         */
        private Bitmap backgroundBitmap;  // scaled from original image
        /**
         * Screen-sized desaturated copy of backgroundBitmap, rebuilt by allocateGrayBitmap on
         * every surface initialization; ambient palette colors and the ambient text-area log read
         * it.
         */
        private Bitmap grayBackgroundBitmap;

        /**
         * Shape reported by onApplyWindowInsets, saved to deviceInfoPrefs under "isRound".
         */
        private boolean isRound;
        private final Rect bounds = new Rect();
        /**
         * Start as display metrics in onCreate and are replaced by the real surface size in
         * setScreenSize; every layout, scale and offset below derives from these two values.
         */
        private int screenWidth = 0;
        private int screenHeight = 0;

        /////// Analog Watch variables:
        private Bitmap hourHandBitmap;
        private Bitmap minuteHandBitmap;
        private Bitmap secondHandBitmap;
        private Bitmap indexBitmap;
        /**
         * Top-left corner that centers each scaled hand bitmap on the screen before rotation,
         * computed in scaleHandBitmaps; the same pattern holds for the minute, second and index
         * offsets.
         */
        private int hourLeft;
        private int hourTop;
        private int minuteLeft;
        private int minuteTop;
        private int secondLeft;
        private int secondTop;
        private int indexLeft;
        private int indexTop;
        /**
         * Recomputed on every interactive frame to center the background, so a bitmap larger than
         * the screen gets negative offsets and is cropped evenly on both sides.
         */
        private int backgroundLeft;
        private int backgroundTop;

        /**
         * Ambient counterparts of the hand set; drawAnalogWatch draws only the ambient hour and
         * minute hands, so the ambient second hand is scaled but not shown.
         */
        private Bitmap amHourHandBitmap;
        private Bitmap amMinuteHandBitmap;
        private Bitmap amSecondHandBitmap;
        private Bitmap amIndexBitmap;
        private int amHourLeft;
        private int amHourTop;
        private int amMinuteLeft;
        private int amMinuteTop;
        private int amSecondLeft;
        private int amSecondTop;
        private int amIndexLeft;
        private int amIndexTop;

        /**
         * Whether a 4-pixel circle is drawn over the hand pivot; loadWatchHandImages sets it from
         * the custom hand file sizes and leaves it unchanged when style images are used.
         */
        private boolean showHandDot = true;
        private boolean amShowHandDot = true;
        /**
         * Defaults are set in initializeAnalogWatch and overwritten later by the palette callbacks
         * in extractPaletteColors; setHandPaints copies the current values into the paints.
         */
        private int handColor;
        private int accentColor;
        private int shadowColor;
        private Paint handPaint;
        private int amHandColor;
        private int amAccentColor;
        private int amShadowColor;
        private Paint amHandPaint;

        /**
         * One paint draws the background, index and hand bitmaps and the centered battery text,
         * with a black shadow and white fill; it is created in initializeAnalogWatch and sized
         * from percentTextSize.
         */
        private Paint imagePaint;
        private Paint digitalPaint;
        /**
         * Reused for every hand: setTranslate resets the matrix before each postRotate, so no
         * transform carries over from the previous hand.
         */
        private Matrix handMatrix;
        /**
         * nowCalendar is set to the current time before each use; imageCalendar holds the moment
         * the next timed background change is due and is moved forward by advanceImageCalendar.
         */
        private Calendar nowCalendar;
        private Calendar imageCalendar;

        /**
         * Battery text geometry: horizontal screen center, 22 percent down and a text size of one
         * fifteenth of the height; for a 400 px screen that is y = 88 and size 26.
         */
        private int percentCenterX;
        private int percentY;
        private int percentTextSize;
        //Text Watch Face variables
        private int centerX;
        private int centerY;
        /**
         * Grid cell 1 to 9 read from the text preferences, default 8 (bottom row, middle column);
         * layoutTextWatch turns it into the coordinates below.
         */
        private int textPosition;
        private int textAreaWidth;
        private int textAreaHeight;
        private int textAreaLeft;
        private int textAreaTop;
        /**
         * textSizeSmall is a quarter of a third of the screen height and textSizeLarge is 2.4
         * times that, rounded; a 360 px screen gives 30 and 72.
         */
        private int textSizeLarge;
        private int textSizeSmall;
        private Paint textPaint;
        private int textCenterX;
        private int textBaseY;
        private int textLineX;
        private int textLineY;
        private int textAnchorX;
        private int textAnchorY;
        /**
         * -1 is the int value of Color.WHITE, which logTextAreaBitmaps assigns again for both
         * modes.
         */
        private int textColor = -1;
        private int textLine1Mode;
        private int textLine2Mode;
        private int textLine3Mode;

        private int amTextPosition;
        private int amTextAreaWidth;
        private int amTextAreaHeight;
        private int amTextAreaLeft;
        private int amTextAreaTop;
        private int amTextSizeLarge;
        private int amTextSizeSmall;
        private Paint amTextPaint;
        private int amTextCenterX;
        private int amTextBaseY;
        private int amTextLineX;
        private int amTextLineY;
        private int amTextAnchorX;
        private int amTextAnchorY;
        private int amTextColor = -1;
        private int amTextLine1Mode;
        private int amTextLine2Mode;
        private int amTextLine3Mode;

        /////// Common variables:
        private int[] digitalPosition;
        /**
         * "HH:MM" shows hours and minutes with a blinking colon; any other value also draws
         * seconds in interactive mode.
         */
        private String timeFormat;
        private int[] amDigitalPosition;
        private String amTimeFormat;
        /**
         * Read from settings on each background load; when false, every draw method stops after
         * the background, and it is forced false while the welcome page is shown.
         */
        private boolean showTime;

        /**
         * Rebuilt by updateDateFormats when the locale changes, so the text lines follow the
         * current language.
         */
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat weekdayShortFormat;
        private SimpleDateFormat weekdayLongFormat;
        private DateFormat systemDateFormat;
        /**
         * Set to the current time in onDraw just before drawTextWatch, which formats it.
         */
        private Date currentDate;

        /**
         * True during the first 500 ms of each second, which makes the colon blink at 1 Hz.
         */
        private boolean colonVisible;
        private boolean showBatteryStatus;
        private boolean amShowBatteryStatus;
        private String amString;
        private String pmString;

        /**
         * Created once per engine and shared by all paints that draw text.
         */
        private final Typeface sansBoldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        private final Typeface sansRegularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        /**
         * Each Messenger/flag pair is filled in onServiceConnected and cleared on disconnect; the
         * send helpers check the flag, so a message sent before a connection exists is dropped.
         */
        private Messenger providerMessenger;
        private boolean providerBound;
        private Messenger goFitnessMessenger;
        private boolean goFitnessBound;
        private Messenger ticFitnessMessenger;
        private boolean ticFitnessBound;
        private Messenger heartRateMessenger;
        private boolean heartRateBound;
        private Messenger ticLocationMessenger;
        private boolean ticLocationBound;
        private Messenger goLocationMessenger;
        private boolean goLocationBound;

        /*  Fangcun Watchface configuration parameters */
        private int watchMode;   //current watchmode
        private int amWatchMode;   //current watchmode of ambient
        /**
         * 0 means no automatic background change, 20 requests a new image each time the screen
         * turns off, 11 changes hourly and any other nonzero value every 15 minutes (see
         * advanceImageCalendar).
         */
        private int imageShowMode;
        private Resources resources;

        /**
         * True when the interruption filter is INTERRUPTION_FILTER_NONE; a change only triggers a
         * redraw.
         */
        private boolean muteMode;

        /**
         * Mirrors the last onAmbientModeChanged value and selects the am* settings, paints and
         * bitmaps in every draw method.
         */
        private boolean ambient;
        private boolean lowBitAmbient;
        private boolean burnInProtection;
        /**
         * True after GIF bytes were handed to a player; together with visibilityReset it decides
         * whether the GIF is restarted when the face becomes visible or leaves ambient.
         */
        private boolean hasGifLoaded = false;
        /**
         * Limits mode 20 to one next-image request per screen-on cycle: set true when the screen
         * turns on or the face becomes visible, false after a request.
         */
        private boolean canRequestOnWristUp = true;
        /**
         * Guards registerReceiver and unregisterReceiver, since unregistering a receiver that is
         * not registered throws IllegalArgumentException.
         */
        private boolean receiverRegistered = false;

        /**
         * When true, interactive analog and text frames paint black instead of the background; set
         * for the first preset GIF until its first frame arrives and for mode 20 in ambient.
         */
        private boolean skipBackground = false;
        /**
         * Set when the face is hidden or enters ambient and the GIF is cleared; the next visible
         * or interactive transition restarts the GIF once and clears the flag.
         */
        boolean visibilityReset = true;
        int tickCount = 0;
        /**
         * Set when the provider reports a new background (205); the next interactive frame with no
         * GIF pending and a bitmap present reloads the current mode's images and clears the flag.
         */
        private boolean needsBackgroundReload = false;
        /**
         * Toggled by enableGesture and disableGesture, which only flip it and log.
         */
        private boolean gestureActive = false;

        /**
         * Stamped with the wall clock whenever the time or time zone changes.
         */
        private long lastTimeUpdateMs = System.currentTimeMillis();
        /**
         * Cycles 0, 1, 2 through cycleBackgroundStyle and picks the built-in hand and index
         * drawables: 0 classic, 2 creative and 1 default.
         */
        private int backgroundStyle = 0;
        private int amBackgroundStyle = 0;
        /**
         * Polled flag for the welcome-page wait in loadBackgroundImage; becomes true once that
         * file exists.
         */
        private boolean presetCopied;

        /////// GIF image support
        private GifPlayer gifPlayerA;
        private GifPlayer gifPlayerB;

        /**
         * Frame callbacks accept a frame only while this is true; it is false in ambient and
         * whenever a still image is loaded.
         */
        private boolean canPlayGif = false;
        private int frameCounter = 0;
        /**
         * True from the start of a GIF load until its first frame arrives; meanwhile the digital
         * face draws black and no mode performs its deferred background reload.
         */
        private boolean waitingForGif = false;
        private GifPlayer activeGifPlayer = null;

        /**
         * The whole GIF file in memory, kept so the player can reload it when the face becomes
         * visible or leaves ambient.
         */
        private byte[] gifBytes;

        /**
         * Handles screen on and off, battery, clock, time zone and locale broadcasts; it is
         * registered only while the face is visible, so these updates arrive only then.
         */
        private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Screen off: in mode 20 a next-image request goes out once per screen-on cycle,
                // and in timed modes a request goes out only if the due time has passed.
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** BroadcastReceiver = ACTION_SCREEN_OFF, ImageshowMode =" + imageShowMode);
                    }
                    if (imageShowMode == 20) {
                        disableGesture();
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ****** BroadcastReceiver = ACTION_SCREEN_OFF, canRequestNxtBGImgByWirstUp =" + canRequestOnWristUp);
                        }
                        // canRequestOnWristUp blocks repeated requests until the screen turns on
                        // again, and waitingForNextImage lets onVisibilityChanged repeat the
                        // request if no image has arrived.
                        if (canRequestOnWristUp) {
                            sendToProvider(102);
                            canRequestOnWristUp = false;
                            waitingForNextImage = true;
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchFace, ****** BroadcastReceiver = ACTION_SCREEN_OFF, MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                            }
                        }
                    } else if (imageShowMode != 0) {
                        // A request is sent only when the due time has passed; imageCalendar is
                        // moved to the next interval first, so later checks in the same interval
                        // do not send again.
                        nowCalendar.setTimeInMillis(System.currentTimeMillis());
                        if (nowCalendar.after(imageCalendar)) {
                            advanceImageCalendar();
                            sendToProvider(102);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                            }
                        }
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** BroadcastReceiver = ACTION_SCREEN_ON, ImageshowMode =" + imageShowMode);
                    }
                    // Re-arms the single mode-20 request for the next screen-off.
                    canRequestOnWristUp = true;
                    if (imageShowMode == 20) {
                        enableGesture();
                        waitingForGif = false;
                    } else if (imageShowMode == 0) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface refreshWatchfaceScreenOn = " + hasGifLoaded);
                            Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface  batteryCharging = " + batteryCharging);
                            Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface  batteryLevel = " + batteryLevel);
                        }
                    } else {
                        nowCalendar.setTimeInMillis(System.currentTimeMillis());
                        if (nowCalendar.after(imageCalendar)) {
                            advanceImageCalendar();
                            sendToProvider(102);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                            }
                        }
                    }
                } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // The percentage is level * 100 / scale: 45 of 100 gives 45, and 3 of 5 gives
                    // 60. Missing extras (level < 0 or scale <= 0) keep the previous value.
                    int level = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int status = intent.getIntExtra("status", -1);
                    if (level >= 0 && scale > 0) {
                        batteryLevel = (level * 100) / scale;
                    }

                    // Only BATTERY_STATUS_CHARGING counts as charging; a full battery on the
                    // charger reports another status and counts as not charging.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        batteryCharging = true;
                    } else {
                        batteryCharging = false;
                    }
                } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    // After a clock change the due time is always recalculated from the new time,
                    // but a request is sent only when the old due time had already passed.
                    nowCalendar.setTimeInMillis(System.currentTimeMillis());
                    if (imageShowMode != 20 && imageShowMode != 0) {
                        if (nowCalendar.before(imageCalendar)) {
                            advanceImageCalendar();
                        } else {
                            advanceImageCalendar();
                            sendToProvider(102);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                            }
                        }
                    }
                    lastTimeUpdateMs = System.currentTimeMillis();
                    // The tick chain is restarted so its delay lines up with the new clock.
                    restartTimer();
                } else if (!action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, BroadcastReceiver = Intent.ACTION_LOCALE_CHANGED");
                        }

                        if (watchMode == 3 || amWatchMode == 3) {
                            updateDateFormats();
                        }
                    } else {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, BroadcastReceiver OTHER Actions");
                        }
                    }
                } else {
                    // Both calendars move to the new default zone so hour fields and due times
                    // match the local clock.
                    nowCalendar.setTimeZone(TimeZone.getDefault());
                    imageCalendar.setTimeZone(TimeZone.getDefault());

                    lastTimeUpdateMs = System.currentTimeMillis();

                    nowCalendar.setTimeInMillis(System.currentTimeMillis());
                    if (imageShowMode != 20 && imageShowMode != 0 && nowCalendar.after(imageCalendar)) {
                        advanceImageCalendar();
                        sendToProvider(102);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                        }
                    }
                    restartTimer();
                }
                // text watches show localized dates, so refresh the formats on any change
                if (watchMode == 3 || amWatchMode == 3) {
                    updateDateFormats();
                }
                // Every broadcast triggers one redraw so battery and time changes show at once.
                WatchFaceEngine.this.invalidate();
            }
        };

        /**
         * Runs the redraw ticks (message 0) and the delayed mode switches and default
         * initializations (1 to 6) on the engine's thread.
         */
        private final Handler timeHandler = new EngineHandler(this);

        /**
         * Set as replyTo on every outgoing message, so the services answer here. Codes 201 to 207
         * act on interactive settings and 211 to 215 on ambient ones (which = 1), 205 and 206 have
         * one handler each, and 600 shows a network-failure toast.
         */
        private Messenger consumerMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService," +
                            msg.what + "," + msg.arg1 + "," + msg.arg2);
                }
                switch (msg.what) {
                    case 201:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE WATCHMODE");
                        }
                        handleUpdateWatchMode(0);
                        break;
                    case 202:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE ANALOGWATCH");
                        }
                        handleUpdateAnalogWatch(0);
                        break;
                    case 203:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE_DIGITALWATCH");
                        }
                        handleUpdateDigitalWatch(0);
                        break;
                    case 204:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE_TEXTWATCH");
                        }
                        handleUpdateTextWatch(0);
                        break;
                    case 205:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE BACKGROUNDIMAGE");
                        }
                        updateBackgroundImage();
                        break;
                    case 206:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE IMAGESHOW MODE");
                        }
                        updateImageShowMode();
                        break;
                    case 207:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> MSG_UPDATE_COMPLICATION");
                        }
                        handleUpdateComplicationSettings(0);
                        break;
                    case 211:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE WATCHMODE AM");
                        }
                        handleUpdateWatchMode(1);
                        break;
                    case 212:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE ANALOGWATCH AM");
                        }
                        handleUpdateAnalogWatch(1);
                        break;
                    case 213:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE_DIGITALWATCH AM");
                        }
                        handleUpdateDigitalWatch(1);
                        break;
                    case 214:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UPDATE_TEXTWATCH AM");
                        }
                        handleUpdateTextWatch(1);
                        break;
                    case 215:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> MSG_UPDATE_COMPLICATION AM");
                        }
                        handleUpdateComplicationSettings(1);
                        break;
                    case 600:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> ALERT_NETWORK_FAILURE");
                        }
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.alert_network_failure), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@FangcunWatchface consumerMessenger received msg from FangcunProviderService -> UNKOWN MESSAGE");
                        }
                }
                super.handleMessage(msg);
            }
        });

        /**
         * Once the provider is connected, message 101 is sent right away, with consumerMessenger
         * as the reply target.
         */
        private ServiceConnection providerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                providerMessenger = new Messenger(service);
                providerBound = true;
                sendToProvider(101);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                providerMessenger = null;
                providerBound = false;
            }
        };

        /**
         * The other five connections follow the same pattern: store the Messenger, set the bound
         * flag and send an opening code (150 for both fitness services, 160 for heart rate, 170
         * for both location services).
         */
        private ServiceConnection goFitnessConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                goFitnessMessenger = new Messenger(service);
                goFitnessBound = true;
                sendToGooFitness(150);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                goFitnessMessenger = null;
                goFitnessBound = false;
            }
        };

        private ServiceConnection ticFitnessConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ticFitnessMessenger = new Messenger(service);
                ticFitnessBound = true;
                sendToTicFitness(150);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ticFitnessMessenger = null;
                ticFitnessBound = false;
            }
        };

        private ServiceConnection heartRateConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                heartRateMessenger = new Messenger(service);
                heartRateBound = true;
                sendToHeartRate(160);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                heartRateMessenger = null;
                heartRateBound = false;
            }
        };

        private ServiceConnection ticLocationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ticLocationMessenger = new Messenger(service);
                ticLocationBound = true;
                sendToTicLocation(170);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ticLocationMessenger = null;
                ticLocationBound = false;
            }
        };

        private ServiceConnection goLocationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                goLocationMessenger = new Messenger(service);
                goLocationBound = true;
                sendToGooLocation(170);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                goLocationMessenger = null;
                goLocationBound = false;
            }
        };

        private WatchFaceEngine() {
            super();
        }

        /**
         * Steps a style through 0, 1, 2 and back to 0; for example 2 becomes 3, which wraps to 0.
         * which 0 changes the interactive style, any other value the ambient one.
         */
        private void cycleBackgroundStyle(int which) {
            if (which == 0) {
                backgroundStyle++;
                if (backgroundStyle >= 3) backgroundStyle = 0;
            } else {
                amBackgroundStyle++;
                if (amBackgroundStyle >= 3) amBackgroundStyle = 0;
            }
        }

        /**
         * Style 0 maps to the classic index, 2 to the creative index and any other value to the
         * default index; the bitmap is decoded unscaled, and scaling happens later in
         * scaleIndexBitmap.
         */
        private void loadIndexBitmapForStyle(int which) {
            int style = (which == 0) ? backgroundStyle : amBackgroundStyle;

            int id;
            if (style == 0) id = R.drawable.classic_index;
            else if (style == 2) id = R.drawable.creative_index;
            else id = R.drawable.default_index;

            if (which == 0) indexBitmap = BitmapFactory.decodeResource(resources, id);
            else amIndexBitmap = BitmapFactory.decodeResource(resources, id);
        }

        /**
         * Same style mapping as the index, applied to the hour, minute and second hands of the
         * chosen mode.
         */
        private void loadHandBitmapsForStyle(int which) {
            int style = (which == 0) ? backgroundStyle : amBackgroundStyle;

            int hourId, minuteId, secondId;
            if (style == 0) {
                hourId = R.drawable.classic_hour;
                minuteId = R.drawable.classic_minute;
                secondId = R.drawable.classic_second;
            } else if (style == 2) {
                hourId = R.drawable.creative_hour;
                minuteId = R.drawable.creative_minute;
                secondId = R.drawable.creative_second;
            } else {
                hourId = R.drawable.default_hour;
                minuteId = R.drawable.default_minute;
                secondId = R.drawable.default_second;
            }

            if (which == 0) {
                hourHandBitmap = BitmapFactory.decodeResource(resources, hourId);
                minuteHandBitmap = BitmapFactory.decodeResource(resources, minuteId);
                secondHandBitmap = BitmapFactory.decodeResource(resources, secondId);
            } else {
                amHourHandBitmap = BitmapFactory.decodeResource(resources, hourId);
                amMinuteHandBitmap = BitmapFactory.decodeResource(resources, minuteId);
                amSecondHandBitmap = BitmapFactory.decodeResource(resources, secondId);
            }
        }

        /**
         * Three outcomes per mode: all three custom paths set and present gives the custom files,
         * paths set but a file missing gives the default drawables with the dot on, and any path
         * unset gives the current style's drawables with the dot flag unchanged.
         */
        private void loadWatchHandImages(int which) {
            if (which == 0) {
                String hourHandImageFilepath = analogPrefs.getString("hourHandImageFilepath", null);
                String minuteHandImageFilepath = analogPrefs.getString("minuteHandImageFilepath", null);
                String secondHandImageFilepath = analogPrefs.getString("secondHandImageFilepath", null);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, hourFilepath = " + hourHandImageFilepath);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, minuteFilepath = " + minuteHandImageFilepath);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, secondFilepath = " + secondHandImageFilepath);
                }
                // All three paths must be set; one missing key sends the whole set to the style
                // drawables, so custom and built-in hands are never mixed.
                if (hourHandImageFilepath != null && minuteHandImageFilepath != null && secondHandImageFilepath != null) {
                    File hFile = new File(hourHandImageFilepath);
                    File mFile = new File(minuteHandImageFilepath);
                    File sFile = new File(secondHandImageFilepath);
                    // All three files must exist; otherwise the whole set falls back to the
                    // default drawables below.
                    if (hFile.exists() && mFile.exists() && sFile.exists()) {
                        hourHandBitmap = BitmapFactory.decodeFile(hourHandImageFilepath);
                        minuteHandBitmap = BitmapFactory.decodeFile(minuteHandImageFilepath);
                        secondHandBitmap = BitmapFactory.decodeFile(secondHandImageFilepath);
                        // showHandDot becomes true when any of the three files is larger than 512
                        // bytes, and false when all are 512 bytes or smaller or a size cannot be
                        // read.
                        try {
                            // small hand images get the center dot drawn on top
                            if (FangcunWatchfaceUtils.getFileSize(hFile) > 512L ||
                                    FangcunWatchfaceUtils.getFileSize(mFile) > 512L ||
                                    FangcunWatchfaceUtils.getFileSize(sFile) > 512L) {
                                showHandDot = true;
                            } else {
                                showHandDot = false;
                            }
                        } catch (Exception e) {
                            showHandDot = false;
                        }
                    } else {
                        // Default drawables are used whenever a configured hand file is missing,
                        // whatever the current style.
                        hourHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_hour);
                        minuteHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_minute);
                        secondHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_second);
                        showHandDot = true;
                    }
                } else {
                    loadHandBitmapsForStyle(0);
                }

            } else {
                // Ambient branch: same rules, reading amAnalogPrefs and filling the am* hand
                // bitmaps and amShowHandDot.
                String hourHandImageFilepath = amAnalogPrefs.getString("hourHandImageFilepath", null);
                String minuteHandImageFilepath = amAnalogPrefs.getString("minuteHandImageFilepath", null);
                String secondHandImageFilepath = amAnalogPrefs.getString("secondHandImageFilepath", null);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, AM, hourFilepath = " + hourHandImageFilepath);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, AM, minuteFilepath = " + minuteHandImageFilepath);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmWatchhandsBitmaps, AM, secondFilepath = " + secondHandImageFilepath);
                }
                if (hourHandImageFilepath != null && minuteHandImageFilepath != null && secondHandImageFilepath != null) {
                    File hFile = new File(hourHandImageFilepath);
                    File mFile = new File(minuteHandImageFilepath);
                    File sFile = new File(secondHandImageFilepath);
                    if (hFile.exists() && mFile.exists() && sFile.exists()) {
                        amHourHandBitmap = BitmapFactory.decodeFile(hourHandImageFilepath);
                        amMinuteHandBitmap = BitmapFactory.decodeFile(minuteHandImageFilepath);
                        amSecondHandBitmap = BitmapFactory.decodeFile(secondHandImageFilepath);
                        try {
                            if (FangcunWatchfaceUtils.getFileSize(hFile) > 512L ||
                                    FangcunWatchfaceUtils.getFileSize(mFile) > 512L ||
                                    FangcunWatchfaceUtils.getFileSize(sFile) > 512L) {
                                amShowHandDot = true;
                            } else {
                                amShowHandDot = false;
                            }
                        } catch (Exception e) {
                            amShowHandDot = false;
                        }
                    } else {
                        amHourHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_hour);
                        amMinuteHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_minute);
                        amSecondHandBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_second);
                        amShowHandDot = true;
                    }
                } else {
                    loadHandBitmapsForStyle(1);
                }
            }
        }

        //////   scale basic bitmaps: Mode independent
        private void scaleIndexBitmap(int which) {
            // Fits the index inside the screen by taking the smaller ratio and centers it. A 360 x
            // 360 index on a 400 x 450 surface gives ratios 1.11 and 1.25, so scale 1.11, a 400 x
            // 400 bitmap, left 0 and top 25.
            if (which == 0) {
                float scaleWidth = ((float) screenWidth) / indexBitmap.getWidth();
                float scaleHeight = ((float) screenHeight) / indexBitmap.getHeight();

                float scale = Math.min(scaleWidth, scaleHeight);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, scaleWidth= " + scaleWidth + ", scaleHeight=" + scaleHeight + ", scale=" + scale);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, origin mIndexBitmap width= " + indexBitmap.getWidth() + ", height=" + indexBitmap.getHeight());
                }
                // Offsets are computed from the unscaled size times scale before the bitmap is
                // replaced; the result is the same as using the scaled size, apart from rounding.
                indexLeft = Math.round((screenWidth - indexBitmap.getWidth() * scale) / 2);
                indexTop = Math.round((screenHeight - indexBitmap.getHeight() * scale) / 2);
                // The scaled bitmap replaces the loaded one, so a second call without reloading
                // would scale an already scaled image; loadIndexImage runs in
                // initializeAnalogWatch beforehand.
                indexBitmap = Bitmap.createScaledBitmap(indexBitmap, (int) (indexBitmap.getWidth() * scale), (int) (indexBitmap.getHeight() * scale), true);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, rescaled mIndexBitmap width= " + indexBitmap.getWidth() + ", height=" + indexBitmap.getHeight());
                }
            } else {
                float scaleWidth = ((float) screenWidth) / amIndexBitmap.getWidth();
                float scaleHeight = ((float) screenHeight) / amIndexBitmap.getHeight();

                float scale = Math.min(scaleWidth, scaleHeight);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, scaleWidth= " + scaleWidth + ", scaleHeight=" + scaleHeight + ", scale=" + scale);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, origin mAmIndexBitmap width= " + amIndexBitmap.getWidth() + ", height=" + amIndexBitmap.getHeight());
                }
                amIndexLeft = Math.round((screenWidth - amIndexBitmap.getWidth() * scale) / 2);
                amIndexTop = Math.round((screenHeight - amIndexBitmap.getHeight() * scale) / 2);
                amIndexBitmap = Bitmap.createScaledBitmap(amIndexBitmap, (int) (amIndexBitmap.getWidth() * scale), (int) (amIndexBitmap.getHeight() * scale), true);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawIndexBitmapParas, rescaled mAmIndexBitmap width= " + amIndexBitmap.getWidth() + ", height=" + amIndexBitmap.getHeight());
                }
            }
        }

        // hand images are designed for a 360 pixel screen
        private void scaleHandBitmaps(int which) {
            // Hand images are reloaded before scaling, so repeated calls always start from the
            // source size. On a 454 px screen scale is about 1.261, so a 40 x 360 hand becomes 50
            // x 454 with left 202 and top 0.
            float scale = Math.min(screenWidth, screenHeight) / 360.0f;
            loadWatchHandImages(which);
            if (which == 0) {
                // Each offset centers the scaled hand on the screen; the hand is drawn upright at
                // that spot and then rotated around the screen center.
                this.hourLeft = Math.round((screenWidth - hourHandBitmap.getWidth() * scale) / 2);
                this.hourTop = Math.round((screenHeight - hourHandBitmap.getHeight() * scale) / 2);
                hourHandBitmap = Bitmap.createScaledBitmap(hourHandBitmap, (int) (hourHandBitmap.getWidth() * scale), (int) (hourHandBitmap.getHeight() * scale), true);
                this.minuteLeft = Math.round((screenWidth - minuteHandBitmap.getWidth() * scale) / 2);
                this.minuteTop = Math.round((screenHeight - minuteHandBitmap.getHeight() * scale) / 2);
                minuteHandBitmap = Bitmap.createScaledBitmap(minuteHandBitmap, (int) (minuteHandBitmap.getWidth() * scale), (int) (minuteHandBitmap.getHeight() * scale), true);
                this.secondLeft = Math.round((screenWidth - secondHandBitmap.getWidth() * scale) / 2);
                this.secondTop = Math.round((screenHeight - secondHandBitmap.getHeight() * scale) / 2);
                secondHandBitmap = Bitmap.createScaledBitmap(secondHandBitmap, (int) (secondHandBitmap.getWidth() * scale), (int) (secondHandBitmap.getHeight() * scale), true);
            } else {
                this.amHourLeft = Math.round((screenWidth - amHourHandBitmap.getWidth() * scale) / 2);
                this.amHourTop = Math.round((screenHeight - amHourHandBitmap.getHeight() * scale) / 2);
                amHourHandBitmap = Bitmap.createScaledBitmap(amHourHandBitmap, (int) (amHourHandBitmap.getWidth() * scale), (int) (amHourHandBitmap.getHeight() * scale), true);
                this.amMinuteLeft = Math.round((screenWidth - amMinuteHandBitmap.getWidth() * scale) / 2);
                this.amMinuteTop = Math.round((screenHeight - amMinuteHandBitmap.getHeight() * scale) / 2);
                amMinuteHandBitmap = Bitmap.createScaledBitmap(amMinuteHandBitmap, (int) (amMinuteHandBitmap.getWidth() * scale), (int) (amMinuteHandBitmap.getHeight() * scale), true);
                this.amSecondLeft = Math.round((screenWidth - amSecondHandBitmap.getWidth() * scale) / 2);
                this.amSecondTop = Math.round((screenHeight - amSecondHandBitmap.getHeight() * scale) / 2);
                amSecondHandBitmap = Bitmap.createScaledBitmap(amSecondHandBitmap, (int) (amSecondHandBitmap.getWidth() * scale), (int) (amSecondHandBitmap.getHeight() * scale), true);
            }
        }

        // digit list layout: 0-9 digits, 10 colon, 11 blank
        private void loadDigitBitmaps(int which) {
            if (which == 0) {
                // Default position (105, 65) is in 360-pixel design units; scaleDigitBitmaps
                // converts it for the actual screen.
                this.digitalPosition = new int[]{digitalPrefs.getInt("position_x", 105), digitalPrefs.getInt("position_y", 65)};
                this.timeFormat = digitalPrefs.getString("timeformat", "HH:MM");

                String digit_0_imgfilepath = digitalPrefs.getString("digit_0_imgfilepath", null);
                String digit_1_imgfilepath = digitalPrefs.getString("digit_1_imgfilepath", null);
                String digit_2_imgfilepath = digitalPrefs.getString("digit_2_imgfilepath", null);
                String digit_3_imgfilepath = digitalPrefs.getString("digit_3_imgfilepath", null);
                String digit_4_imgfilepath = digitalPrefs.getString("digit_4_imgfilepath", null);
                String digit_5_imgfilepath = digitalPrefs.getString("digit_5_imgfilepath", null);
                String digit_6_imgfilepath = digitalPrefs.getString("digit_6_imgfilepath", null);
                String digit_7_imgfilepath = digitalPrefs.getString("digit_7_imgfilepath", null);
                String digit_8_imgfilepath = digitalPrefs.getString("digit_8_imgfilepath", null);
                String digit_9_imgfilepath = digitalPrefs.getString("digit_9_imgfilepath", null);
                String digit_colon_imgfilepath = digitalPrefs.getString("digit_colon_imgfilepath", null);
                String digit_blank_imgfilepath = digitalPrefs.getString("digit_blank_imgfilepath", null);

                // Array order defines the list index: 0 to 9 are the digits, 10 the colon and 11
                // the blank.
                String[] filepathnames = {digit_0_imgfilepath, digit_1_imgfilepath, digit_2_imgfilepath, digit_3_imgfilepath,
                        digit_4_imgfilepath, digit_5_imgfilepath, digit_6_imgfilepath, digit_7_imgfilepath, digit_8_imgfilepath, digit_9_imgfilepath,
                        digit_colon_imgfilepath, digit_blank_imgfilepath};
                boolean digitFilesAllExist = true;
                int i = 0;
                // The loop stops at the first unset or missing file, so i holds that index for the
                // log below.
                for (i = 0; i < filepathnames.length; i++) {
                    if (filepathnames[i] == null || !((new File(filepathnames[i])).exists())) {
                        digitFilesAllExist = false;
                        break;
                    }
                }
                // Only a complete set of 12 files is decoded; the list is cleared first so it
                // never grows past 12.
                if (digitFilesAllExist) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, All digit imgs are ready");
                    }
                    digitBitmaps.clear();
                    for (int j = 0; j < filepathnames.length; j++) {
                        digitBitmaps.add(BitmapFactory.decodeFile(filepathnames[j]));
                    }
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, digit img is not available, index=" + i);
                    }

                    digitBitmaps.clear();
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_0));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_1));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_2));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_3));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_4));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_5));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_6));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_7));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_8));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_9));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_colon));
                    digitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_blank));
                }
            } else {
                // Ambient branch: identical rules with amDigitalPrefs, amDigitalPosition,
                // amTimeFormat and amDigitBitmaps.
                this.amDigitalPosition = new int[]{amDigitalPrefs.getInt("position_x", 105), amDigitalPrefs.getInt("position_y", 65)};
                this.amTimeFormat = amDigitalPrefs.getString("timeformat", "HH:MM");

                String digit_0_imgfilepath = amDigitalPrefs.getString("digit_0_imgfilepath", null);
                String digit_1_imgfilepath = amDigitalPrefs.getString("digit_1_imgfilepath", null);
                String digit_2_imgfilepath = amDigitalPrefs.getString("digit_2_imgfilepath", null);
                String digit_3_imgfilepath = amDigitalPrefs.getString("digit_3_imgfilepath", null);
                String digit_4_imgfilepath = amDigitalPrefs.getString("digit_4_imgfilepath", null);
                String digit_5_imgfilepath = amDigitalPrefs.getString("digit_5_imgfilepath", null);
                String digit_6_imgfilepath = amDigitalPrefs.getString("digit_6_imgfilepath", null);
                String digit_7_imgfilepath = amDigitalPrefs.getString("digit_7_imgfilepath", null);
                String digit_8_imgfilepath = amDigitalPrefs.getString("digit_8_imgfilepath", null);
                String digit_9_imgfilepath = amDigitalPrefs.getString("digit_9_imgfilepath", null);
                String digit_colon_imgfilepath = amDigitalPrefs.getString("digit_colon_imgfilepath", null);
                String digit_blank_imgfilepath = amDigitalPrefs.getString("digit_blank_imgfilepath", null);

                String[] filepathnames = {digit_0_imgfilepath, digit_1_imgfilepath, digit_2_imgfilepath, digit_3_imgfilepath,
                        digit_4_imgfilepath, digit_5_imgfilepath, digit_6_imgfilepath, digit_7_imgfilepath, digit_8_imgfilepath, digit_9_imgfilepath,
                        digit_colon_imgfilepath, digit_blank_imgfilepath};
                boolean digitFilesAllExist = true;
                int i = 0;
                for (i = 0; i < filepathnames.length; i++) {
                    if (filepathnames[i] == null || !((new File(filepathnames[i])).exists())) {
                        digitFilesAllExist = false;
                        break;
                    }
                }
                if (digitFilesAllExist) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, All digit imgs are ready");
                    }
                    amDigitBitmaps.clear();
                    for (int j = 0; j < filepathnames.length; j++) {
                        amDigitBitmaps.add(BitmapFactory.decodeFile(filepathnames[j]));
                    }
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, Am digit img is not available, index=" + i);
                    }

                    amDigitBitmaps.clear();
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_0));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_1));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_2));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_3));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_4));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_5));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_6));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_7));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_8));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_9));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_colon));
                    amDigitBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.digit_blank));
                }
            }
        }

        /**
         * Lays out the text watch. The position setting 1..9 picks a cell of a 3x3 grid
         * (left/center/right by top/middle/bottom); other values leave the layout unchanged.
         */
        private void layoutTextWatch(int which) {
            // Interactive branch; reads the cell and line modes, then computes sizes from the
            // screen size before placing the text in the chosen cell.
            if (which == 0) {
                textPosition = textPrefs.getInt("position", 8);
                textLine1Mode = textPrefs.getInt("line_1", 4);
                textLine2Mode = textPrefs.getInt("line_2", 2);
                textLine3Mode = textPrefs.getInt("line_3", 0);

                // The text area is a third of the height tall and half the width wide; on a 360 x
                // 360 screen it is 180 x 120, with small text 30 and large text round(72.0) = 72.
                textAreaHeight = screenHeight / 3;
                textAreaWidth = screenWidth / 2;

                textSizeSmall = textAreaHeight / 4;

                textSizeLarge = Math.round(textSizeSmall * 2.4f);

                // Columns: cells 1, 4 and 7 align LEFT at half a large size from the left edge; 2,
                // 5 and 8 align CENTER in the middle half; 3, 6 and 9 align RIGHT at half a large
                // size from the right edge. Rows start at 0, a third and two thirds of the height.
                switch (textPosition) {
                    case 1:
                        textAreaLeft = 0;
                        textAreaTop = 0;
                        textCenterX = textAreaLeft + textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 2:
                        textAreaLeft = screenWidth / 4;
                        textAreaTop = 0;
                        textCenterX = textAreaLeft + textAreaWidth / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 3:
                        textAreaLeft = screenWidth / 2;
                        textAreaTop = 0;
                        textCenterX = textAreaLeft + textAreaWidth - textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                    case 4:
                        textAreaLeft = 0;
                        textAreaTop = screenHeight / 3;
                        textCenterX = textAreaLeft + textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 5:
                        textAreaLeft = screenWidth / 4;
                        textAreaTop = screenHeight / 3;
                        textCenterX = textAreaLeft + textAreaWidth / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 6:
                        textAreaLeft = screenWidth / 2;
                        textAreaTop = screenHeight / 3;
                        textCenterX = textAreaLeft + textAreaWidth - textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall * 2;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                    case 7:
                        textAreaLeft = 0;
                        // The bottom row is lifted 25 pixels for one exact Build.MODEL value and
                        // 18 pixels for models sharing a given prefix; all other devices keep two
                        // thirds of the height.
                        textAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    textAreaTop = textAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    textAreaTop = textAreaTop - 18;
                                }
                            }
                        }
                        textCenterX = textAreaLeft + textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 8:
                        textAreaLeft = screenWidth / 4;
                        textAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    textAreaTop = textAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    textAreaTop = textAreaTop - 18;
                                }
                            }
                        }
                        textCenterX = textAreaLeft + textAreaWidth / 2;
                        textBaseY = textAreaTop + textSizeSmall;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 9:
                        textAreaLeft = screenWidth / 2;
                        textAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    textAreaTop = textAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    textAreaTop = textAreaTop - 18;
                                }
                            }
                        }
                        textCenterX = textAreaLeft + textAreaWidth - textSizeLarge / 2;
                        textBaseY = textAreaTop + textSizeSmall;
                        textLineX = textCenterX;
                        textLineY = textBaseY + textSizeLarge;

                        textAnchorX = textCenterX;
                        textAnchorY = textLineY + textSizeSmall + textSizeLarge / 10;
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                }
            } else {
                // Ambient branch: the same grid and sizes computed into the am* fields, with
                // alignment set on amTextPaint.
                amTextPosition = amTextPrefs.getInt("position", 8);
                amTextLine1Mode = amTextPrefs.getInt("line_1", 4);
                amTextLine2Mode = amTextPrefs.getInt("line_2", 2);
                amTextLine3Mode = amTextPrefs.getInt("line_3", 0);

                amTextAreaHeight = screenHeight / 3;
                amTextAreaWidth = screenWidth / 2;

                amTextSizeSmall = amTextAreaHeight / 4;

                amTextSizeLarge = Math.round(amTextSizeSmall * 2.4f);

                switch (amTextPosition) {
                    case 1:
                        amTextAreaLeft = 0;
                        amTextAreaTop = 0;
                        amTextCenterX = amTextAreaLeft + amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 2:
                        amTextAreaLeft = screenWidth / 4;
                        amTextAreaTop = 0;
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 3:
                        amTextAreaLeft = screenWidth / 2;
                        amTextAreaTop = 0;
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth - amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                    case 4:
                        amTextAreaLeft = 0;
                        amTextAreaTop = screenHeight / 3;
                        amTextCenterX = amTextAreaLeft + amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 5:
                        amTextAreaLeft = screenWidth / 4;
                        amTextAreaTop = screenHeight / 3;
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 6:
                        amTextAreaLeft = screenWidth / 2;
                        amTextAreaTop = screenHeight / 3;
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth - amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall * 2;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                    case 7:
                        amTextAreaLeft = 0;
                        amTextAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    amTextAreaTop = amTextAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    amTextAreaTop = amTextAreaTop - 18;
                                }
                            }
                        }
                        amTextCenterX = amTextAreaLeft + amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.LEFT);
                        break;
                    case 8:
                        amTextAreaLeft = screenWidth / 4;
                        amTextAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    amTextAreaTop = amTextAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    amTextAreaTop = amTextAreaTop - 18;
                                }
                            }
                        }
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.CENTER);
                        break;
                    case 9:
                        amTextAreaLeft = screenWidth / 2;
                        amTextAreaTop = screenHeight * 2 / 3;
                        {
                            String model = Build.MODEL;
                            if (model != null) {
                                if (model.equals("Moto 360")) {
                                    amTextAreaTop = amTextAreaTop - 25;
                                } else if (model.startsWith("CASIO WSD-F")) {
                                    amTextAreaTop = amTextAreaTop - 18;
                                }
                            }
                        }
                        amTextCenterX = amTextAreaLeft + amTextAreaWidth - amTextSizeLarge / 2;
                        amTextBaseY = amTextAreaTop + amTextSizeSmall;
                        amTextLineX = amTextCenterX;
                        amTextLineY = amTextBaseY + amTextSizeLarge;

                        amTextAnchorX = amTextCenterX;
                        amTextAnchorY = amTextLineY + amTextSizeSmall + amTextSizeLarge / 10;
                        amTextPaint.setTextAlign(Paint.Align.RIGHT);
                        break;
                }
            }
        }

        /**
         * Apart from optional debug logging of a crop of the text area, this sets the text color
         * of the chosen mode to white for every background.
         */
        private void logTextAreaBitmaps(int which) {
            if (which == 0) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    if (backgroundBitmap != null) {
                        Bitmap textAreaBitmap = Bitmap.createBitmap(backgroundBitmap, textAreaLeft, textAreaTop, textAreaWidth, textAreaHeight);
                        if (textAreaBitmap == null)
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ....textAreaBitmap is Empty");
                        else
                            Log.d("FangcunWatchface", ".FangcunWatchFace, setTextWatchfaceStyleParas, digitaAreaBitmap width=" + textAreaBitmap.getWidth() + ", Height=" + textAreaBitmap.getHeight());
                    }
                }
                textColor = Color.WHITE;
            } else {
                amTextColor = Color.WHITE;
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    if (grayBackgroundBitmap != null) {
                        Bitmap amTextAreaBitmap = Bitmap.createBitmap(grayBackgroundBitmap, amTextAreaLeft, amTextAreaTop, amTextAreaWidth, amTextAreaHeight);
                        if (amTextAreaBitmap == null)
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ....aMtextAreaBitmap is Empty");
                        else
                            Log.d("FangcunWatchface", ".FangcunWatchFace, setAmTextWatchfaceStyleParas, width=" + amTextAreaBitmap.getWidth() + ", Height=" + amTextAreaBitmap.getHeight());
                    }
                }
            }
        }

        /**
         * Called with the real surface size: recomputes centers and battery text geometry, then
         * rebuilds the scaled bitmaps for both the interactive and the ambient mode, so neither
         * mode draws with bitmaps scaled for the old size.
         */
        private void setScreenSize(int width, int height) {
            screenWidth = width;
            screenHeight = height;

            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            percentCenterX = screenWidth / 2;
            percentY = screenHeight * 22 / 100;
            percentTextSize = screenHeight / 15;
            // Same mapping as onDraw: 2 digital, 3 text, anything else analog.
            switch (watchMode) {
                case 2:
                    initializeDigitalSurface(0);
                    break;
                case 3:
                    initializeTextSurface(0);
                    break;
                default:
                    initializeAnalogSurface(0);
                    break;
            }
            switch (amWatchMode) {
                case 2:
                    initializeDigitalSurface(1);
                    break;
                case 3:
                    initializeTextSurface(1);
                    break;
                default:
                    initializeAnalogSurface(1);
                    break;
            }

            // Existing GIF players get the new target size; players created later take screenWidth
            // and screenHeight in their constructor.
            if (gifPlayerA != null) {
                gifPlayerA.setTargetWidth(screenWidth);
                gifPlayerA.setTargetHeight(screenHeight);
            }

            if (gifPlayerB != null) {
                gifPlayerB.setTargetWidth(screenWidth);
                gifPlayerB.setTargetHeight(screenHeight);
            }

            // commit writes synchronously, so the stored size is in place before this method
            // returns.
            SharedPreferences.Editor editor = deviceInfoPrefs.edit();
            editor.putInt("screenWidth", screenWidth);
            editor.putInt("screenHeight", screenHeight);
            editor.commit();
        }

        /**
         * Draws the analog watch face.
         */
        private void drawAnalogWatch(Canvas canvas, Rect bounds) {
            // Ambient draws black, the index without bitmap filtering, and only hour and minute
            // hands; interactive draws the background, index, all three hands and the optional
            // dot. Both end with the optional battery percentage.
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawAnalogWatch Canvas Width=" + canvas.getWidth() + ", Height=" + canvas.getHeight());
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawAnalogWatch mAmbient=" + ambient + ", mLowBitAmbient=" + lowBitAmbient + ",mBurnInProtection=" + burnInProtection + " , isVisible =" + isVisible());
            }

            // An invisible face draws nothing at all.
            if (!isVisible()) return;

            if (ambient) {
                canvas.drawColor(Color.BLACK);
                if (!showTime) return;
                if (amIndexBitmap != null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawAnalogWatch mAmIndexBitmap Width=" + amIndexBitmap.getWidth() + ", Height=" + amIndexBitmap.getHeight());
                    }
                    canvas.setDrawFilter(aliasedFilter);
                    canvas.drawBitmap(amIndexBitmap, amIndexLeft, amIndexTop, imagePaint);
                }

            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, ****** isWaitingForGifImage =" + waitingForGif);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, ****** skipDrawBackgroundImage =" + skipBackground);
                    if (backgroundBitmap == null)
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** mBackgroundBitmap is NULL");
                }
                // Deferred reload after a new background: skipped while a GIF is pending or no
                // bitmap exists, and the flag is cleared first so the reload runs once. The new
                // image is loaded and scaled during this frame.
                if (!waitingForGif && needsBackgroundReload) {
                    if (backgroundBitmap != null) {
                        needsBackgroundReload = false;
                        initializeAnalogWatch(0);
                        initializeAnalogSurface(0);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onDrawAnalogWatch Reset Background Image");
                        }
                    }
                }
                // Background centered: a 400 x 600 bitmap on a 400 x 400 screen gets left 0 and
                // top -100, so 100 px are cut at top and bottom.
                if (!skipBackground && backgroundBitmap != null) {
                    canvas.setDrawFilter(antiAliasFilter);

                    backgroundLeft = (screenWidth - backgroundBitmap.getWidth()) / 2;
                    backgroundTop = (screenHeight - backgroundBitmap.getHeight()) / 2;

                    canvas.drawBitmap(backgroundBitmap, backgroundLeft, backgroundTop, imagePaint);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawAnalogWatch mBackgroundBitmap Width=" + backgroundBitmap.getWidth() + ", Height=" + backgroundBitmap.getHeight() + " ," + "mBackgroundLeft= " + backgroundLeft);
                    }
                } else {
                    canvas.drawColor(Color.BLACK);
                }
                /////// Draw Index Bitmap

                if (!showTime) return;

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawAnalogWatch mIndexBitmap Width=" + indexBitmap.getWidth() + ", Height=" + indexBitmap.getHeight());
                }
                canvas.drawBitmap(indexBitmap, indexLeft, indexTop, imagePaint);
            }
            // Hand angles in degrees clockwise from 12. At 3:30:15.5 the seconds give 15.5 * 6 =
            // 93, minutes 30 * 6 = 180, and hours 3 * 30 + 30 / 2 = 105; HOUR is 0 at 12, which
            // gives 0 degrees.
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            float seconds = nowCalendar.get(Calendar.SECOND) + nowCalendar.get(Calendar.MILLISECOND) / 1000f;
            float secRot = seconds * 6.0f;
            float minutesRotation = nowCalendar.get(Calendar.MINUTE) * 6.0f;
            float hourHandOffset = nowCalendar.get(Calendar.MINUTE) / 2f;
            float hoursRotation = (nowCalendar.get(Calendar.HOUR) * 30) + hourHandOffset;
            // save and restore bracket the hand drawing so no canvas state it sets outlives it.
            canvas.save();

            if (!ambient) {
                // All three hand bitmaps must be present before any hand is drawn.
                if (hourHandBitmap != null && minuteHandBitmap != null && secondHandBitmap != null) {
                    // Each hand is placed upright at its centered offset, then rotated about the
                    // screen center, so hand images are expected to be drawn pointing at 12 with
                    // their pivot at the image center.
                    handMatrix.setTranslate(hourLeft, hourTop);
                    handMatrix.postRotate(hoursRotation, centerX, centerY);
                    canvas.drawBitmap(hourHandBitmap, handMatrix, imagePaint);
                    handMatrix.setTranslate(minuteLeft, minuteTop);
                    handMatrix.postRotate(minutesRotation, centerX, centerY);
                    canvas.drawBitmap(minuteHandBitmap, handMatrix, imagePaint);
                    handMatrix.setTranslate(secondLeft, secondTop);
                    handMatrix.postRotate(secRot, centerX, centerY);
                    canvas.drawBitmap(secondHandBitmap, handMatrix, imagePaint);

                    if (showHandDot) {   //draw the hand center dot!
                        canvas.drawCircle(centerX, centerY, 4.0f, handPaint);
                    }
                }

            } else {
                // Ambient draws only hour and minute hands, with the ambient paint (no shadow, no
                // anti-aliasing) for the dot.
                if (amHourHandBitmap != null && amMinuteHandBitmap != null) {
                    handMatrix.setTranslate(amHourLeft, amHourTop);
                    handMatrix.postRotate(hoursRotation, centerX, centerY);
                    canvas.drawBitmap(amHourHandBitmap, handMatrix, imagePaint);
                    handMatrix.setTranslate(amMinuteLeft, amMinuteTop);
                    handMatrix.postRotate(minutesRotation, centerX, centerY);
                    canvas.drawBitmap(amMinuteHandBitmap, handMatrix, imagePaint);

                    if (amShowHandDot) {   //draw the hand center dot!
                        canvas.drawCircle(centerX, centerY, 4.0f, amHandPaint);
                    }
                }
            }
            canvas.restore();

            if (ambient) {
                canvas.drawRect(this.bounds, imagePaint);
                // The percentage is shown only when the mode's battery complication is on and the
                // level is above 1.
                if ((amShowBatteryStatus) && (batteryLevel > 1)) {
                    canvas.drawText(batteryLevel + "%", percentCenterX, percentY, imagePaint);
                }
            } else {
                if ((showBatteryStatus) && (batteryLevel > 1)) {
                    canvas.drawText(batteryLevel + "%", percentCenterX, percentY, imagePaint);
                }
            }
        }

        /**
         * Draws the digital watch face from digit bitmaps.
         */
        private void drawDigitalWatch(Canvas canvas, Rect bounds) {
            // Draws hours, a colon and minutes, plus a blinking colon and seconds for interactive
            // faces whose format is not "HH:MM", placing each image at the right edge of the
            // previous one starting from the mode's position.
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawDigitalWatch Canvas Width=" + canvas.getWidth() + ", Height=" + canvas.getHeight());
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawDigitalWatch mAmbient=" + ambient + ", mLowBitAmbient=" + lowBitAmbient + ",mBurnInProtection=" + burnInProtection + " , isVisible =" + isVisible());
            }

            if (!isVisible()) return;

            // Ambient frames and frames waiting for a GIF's first frame get a black background.
            if (ambient || waitingForGif) {
                canvas.drawColor(Color.BLACK);
            } else {
                // Same deferred reload as the other modes, here rebuilding the digit images and
                // the background.
                if (!waitingForGif && needsBackgroundReload) {
                    if (backgroundBitmap != null) {
                        needsBackgroundReload = false;
                        initializeDigitalWatch(0);
                        initializeDigitalSurface(0);
                    }
                }
                if (!skipBackground && backgroundBitmap != null) {
                    canvas.setDrawFilter(antiAliasFilter);
                    backgroundLeft = (screenWidth - backgroundBitmap.getWidth()) / 2;
                    backgroundTop = (screenHeight - backgroundBitmap.getHeight()) / 2;
                    canvas.drawBitmap(backgroundBitmap, backgroundLeft, backgroundTop, digitalPaint);
                }
            }

            if (!showTime) return;

            android.text.format.DateFormat.is24HourFormat(FangcunWatchFace.this);

            // Colon visible in the first half of each second: 1234 ms gives 234 < 500, so it is
            // drawn.
            colonVisible = System.currentTimeMillis() % 1000 < 500;
            int x;
            int y;
            if (ambient) {
                x = amDigitalPosition[0];
                y = amDigitalPosition[1];
            } else {
                x = digitalPosition[0];
                y = digitalPosition[1];
            }
            Bitmap digitBitmap = null;

            // Hours come from HOUR_OF_DAY, so this face always shows 24-hour time.
            nowCalendar.setTimeInMillis(System.currentTimeMillis());
            int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
            // 21 splits into 2 and 1; 9 gives 0 and 9, and the 0 becomes index 11 so the blank
            // image is drawn in the tens place.
            int hour_10_pos = hour / 10;
            int hour_1_pos = hour % 10;

            // a leading zero in the hour is drawn as the blank image
            if (hour_10_pos == 0) hour_10_pos = 11;

            if (ambient) {
                digitBitmap = amDigitBitmaps.get(hour_10_pos);
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                x += digitBitmap.getWidth();

                digitBitmap = amDigitBitmaps.get(hour_1_pos);
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                x += digitBitmap.getWidth();
            } else {
                digitBitmap = digitBitmaps.get(hour_10_pos);
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                x += digitBitmap.getWidth();

                digitBitmap = digitBitmaps.get(hour_1_pos);
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                x += digitBitmap.getWidth();
            }

            // With "HH:MM" the colon blinks in interactive mode and stays on in ambient; its width
            // is always added, so the minutes do not shift when it is hidden. Other formats draw a
            // steady colon here.
            if ((ambient ? amTimeFormat : timeFormat).equals("HH:MM")) {
                digitBitmap = (ambient ? amDigitBitmaps : digitBitmaps).get(10);
                if (ambient || colonVisible) {
                    // draw the colon
                    canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                }
                x += digitBitmap.getWidth();
            } else {
                if (ambient)
                    digitBitmap = amDigitBitmaps.get(10);
                else
                    digitBitmap = digitBitmaps.get(10);
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
                x += digitBitmap.getWidth();
            }

            // Minutes always keep their leading zero: 5 splits into 0 and 5, and index 0 is the
            // zero digit image.
            int minute = nowCalendar.get(Calendar.MINUTE);
            int minute_10_pos = minute / 10;
            int minute_1_pos = minute % 10;

            // draw the minutes
            if (ambient) {
                digitBitmap = amDigitBitmaps.get(minute_10_pos);
            } else {
                digitBitmap = digitBitmaps.get(minute_10_pos);
            }
            canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
            x += digitBitmap.getWidth();

            if (ambient) {
                digitBitmap = amDigitBitmaps.get(minute_1_pos);
            } else {
                digitBitmap = digitBitmaps.get(minute_1_pos);
            }
            canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
            x += digitBitmap.getWidth();

            // Ambient frames and interactive frames whose timeFormat is "HH:MM" end after the
            // minutes; the rest continue with a blinking colon and two second digits.
            if (ambient || timeFormat.equals("HH:MM")) return;

            digitBitmap = digitBitmaps.get(10);
            if (colonVisible) {
                canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
            }
            x += digitBitmap.getWidth();

            // draw the seconds
            int second = nowCalendar.get(Calendar.SECOND);
            int second_10_pos = second / 10;
            int second_1_pos = second % 10;

            digitBitmap = digitBitmaps.get(second_10_pos);
            canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
            x += digitBitmap.getWidth();

            digitBitmap = digitBitmaps.get(second_1_pos);
            canvas.drawBitmap(digitBitmap, x, y, digitalPaint);
        }

        /**
         * Only records that gesture handling is on and logs; calling it again when already on
         * changes nothing.
         */
        private void enableGesture() {
            if (gestureActive) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, mMobvoiGestureClient, onGestureDetected, is already ON ");
                }
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, mMobvoiGestureClient, onGestureDetected, Turn ON ");
                }
                gestureActive = true;
            }
        }

        /**
         * Draws the text watch face. Line modes: 1 short weekday, 2 time, 3 date,
         * 4 date and weekday; line 1 shows only the battery level for any other mode.
         */
        private void drawTextWatch(Canvas canvas, Rect bounds) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawTextWatch Canvas Width=" + canvas.getWidth() + ", Height=" + canvas.getHeight());
                Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawTextWatch mAmbient=" + ambient + ", mLowBitAmbient=" + lowBitAmbient + ",mBurnInProtection=" + burnInProtection + " , isVisible =" + isVisible());
            }

            if (!isVisible()) return;

            if (ambient) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, mAmbient = true && (mLowBitAmbient || mBurnInProtection)= true");
                }
                canvas.drawColor(Color.BLACK);

                amTextPaint.setColor(Color.WHITE);
                amTextPaint.setTypeface(sansRegularTypeface);
                amTextPaint.setFakeBoldText(true);
                amTextPaint.setAntiAlias(false);
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, isWaitingForGifImage =" + waitingForGif);
                    Log.d("FangcunWatchface", ".FangcunWatchFace, skipDrawBackgroundImage =" + skipBackground);
                    if (backgroundBitmap == null)
                        Log.d("FangcunWatchface", ".FangcunWatchFace, mBackgroundBitmap is NULL");
                }
                // Same deferred reload as the other modes, here rebuilding the text paint,
                // background and layout.
                if (!waitingForGif && needsBackgroundReload) {
                    if (backgroundBitmap != null) {
                        needsBackgroundReload = false;
                        initializeTextWatch(0);
                        initializeTextSurface(0);
                    }
                }
                if (!skipBackground && backgroundBitmap != null) {
                    canvas.setDrawFilter(antiAliasFilter);

                    backgroundLeft = (screenWidth - backgroundBitmap.getWidth()) / 2;
                    backgroundTop = (screenHeight - backgroundBitmap.getHeight()) / 2;

                    canvas.drawBitmap(backgroundBitmap, backgroundLeft, backgroundTop, imagePaint);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, onDrawTextWatch mBackgroundBitmap Width=" + backgroundBitmap.getWidth() + ", Height=" + backgroundBitmap.getHeight() + " ," + "mBackgroundLeft= " + backgroundLeft);
                    }
                } else {
                    canvas.drawColor(Color.BLACK);
                }
                textPaint.setColor(textColor);
                textPaint.setTypeface(sansRegularTypeface);
                textPaint.setFakeBoldText(true);
                textPaint.setAntiAlias(true);
            }

            if (!showTime) return;

            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            // Unlike the digital face, the text face follows the system 12 or 24 hour setting.
            boolean is24Hour = android.text.format.DateFormat.is24HourFormat(FangcunWatchFace.this);

            colonVisible = System.currentTimeMillis() % 1000 < 500;

            float line2X;
            float line2Y;
            Paint line2Paint;
            String line1Text;
            String line2Text;

            StringBuilder timeText = new StringBuilder();

            // 24-hour time pads both fields, for example 07:05. In 12-hour time HOUR 0 becomes 12
            // and single digits get a leading zero, so 7:05 pm shows 07:05 and 12:40 am shows
            // 12:40.
            if (is24Hour) {
                timeText.append(formatTwoDigits(nowCalendar.get(Calendar.HOUR_OF_DAY)));
            } else {
                int hour = nowCalendar.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12;
                }
                if (hour < 10) {
                    timeText.append("0" + String.valueOf(hour));
                } else {
                    timeText.append(String.valueOf(hour));
                }
            }
            timeText.append(":");
            timeText.append(formatTwoDigits(nowCalendar.get(Calendar.MINUTE)));

            if (ambient) {
                int line1Mode = amTextLine1Mode;
                if (line1Mode == 2) {
                    amTextPaint.setTextSize(amTextSizeSmall);
                    if (amShowBatteryStatus && batteryLevel > 1) {
                        line1Text = timeText + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = timeText.toString();
                    }
                    canvas.drawText(line1Text, amTextCenterX, amTextBaseY, amTextPaint);
                } else if (line1Mode == 3) {
                    amTextPaint.setTextSize(amTextSizeSmall);
                    if (amShowBatteryStatus && batteryLevel > 1) {
                        line1Text = dateFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = dateFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, amTextCenterX, amTextBaseY, amTextPaint);
                } else if (line1Mode == 4) {
                    amTextPaint.setTextSize(amTextSizeSmall);
                    if (amShowBatteryStatus && batteryLevel > 1) {
                        line1Text = dateFormat.format(currentDate) + " " +
                                weekdayShortFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = dateFormat.format(currentDate) + " " + weekdayShortFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, amTextCenterX, amTextBaseY, amTextPaint);
                } else if (line1Mode != 1) {
                    amTextPaint.setTextSize(amTextSizeSmall);
                    if (amShowBatteryStatus && batteryLevel > 1) {
                        line1Text = batteryLevel + "%";
                        canvas.drawText(line1Text, amTextCenterX, amTextBaseY, amTextPaint);
                    }
                } else {
                    amTextPaint.setTextSize(amTextSizeSmall);
                    if (amShowBatteryStatus && batteryLevel > 1) {
                        line1Text = weekdayShortFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = weekdayShortFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, amTextCenterX, amTextBaseY, amTextPaint);
                }

                int line2Mode = amTextLine2Mode;
                if (line2Mode == 2) {
                    amTextPaint.setTextSize(amTextSizeLarge);
                    line2Text = timeText.toString();
                } else if (line2Mode == 3) {
                    amTextPaint.setTextSize(amTextSizeLarge);
                    line2Text = dateFormat.format(currentDate);
                } else if (line2Mode == 1) {
                    amTextPaint.setTextSize(amTextSizeLarge);
                    line2Text = weekdayShortFormat.format(currentDate);
                } else if (line2Mode == 4) {
                    amTextPaint.setTextSize(amTextSizeLarge);
                    line2Text = dateFormat.format(currentDate) + " " + weekdayShortFormat.format(currentDate);
                } else {
                    return;
                }
                line2X = amTextLineX;
                line2Y = amTextLineY;
                line2Paint = amTextPaint;
            } else {
                int line1Mode = textLine1Mode;
                if (line1Mode == 2) {
                    textPaint.setTextSize(textSizeSmall);
                    if (showBatteryStatus && batteryLevel > 1) {
                        line1Text = timeText + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = timeText.toString();
                    }
                    canvas.drawText(line1Text, textCenterX, textBaseY, textPaint);
                } else if (line1Mode == 3) {
                    textPaint.setTextSize(textSizeSmall);
                    if (showBatteryStatus && batteryLevel > 1) {
                        line1Text = dateFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = dateFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, textCenterX, textBaseY, textPaint);
                } else if (line1Mode == 4) {
                    textPaint.setTextSize(textSizeSmall);
                    if (showBatteryStatus && batteryLevel > 1) {
                        line1Text = dateFormat.format(currentDate) + " " + weekdayShortFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = dateFormat.format(currentDate) + " " + weekdayShortFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, textCenterX, textBaseY, textPaint);
                } else if (line1Mode != 1) {
                    textPaint.setTextSize(textSizeSmall);
                    if (showBatteryStatus && batteryLevel > 1) {
                        line1Text = batteryLevel + "%";
                        canvas.drawText(line1Text, textCenterX, textBaseY, textPaint);
                    }
                } else {
                    textPaint.setTextSize(textSizeSmall);
                    if (showBatteryStatus && batteryLevel > 1) {
                        line1Text = weekdayShortFormat.format(currentDate) + " \uFE0F" + batteryLevel + "%";
                    } else {
                        line1Text = weekdayShortFormat.format(currentDate);
                    }
                    canvas.drawText(line1Text, textCenterX, textBaseY, textPaint);
                }

                int line2Mode = textLine2Mode;
                if (line2Mode == 2) {
                    textPaint.setTextSize(textSizeLarge);
                    line2Text = timeText.toString();
                } else if (line2Mode == 3) {
                    textPaint.setTextSize(textSizeLarge);
                    line2Text = dateFormat.format(currentDate);
                } else if (line2Mode == 1) {
                    textPaint.setTextSize(textSizeLarge);
                    line2Text = weekdayShortFormat.format(currentDate);
                } else if (line2Mode == 4) {
                    textPaint.setTextSize(textSizeLarge);
                    line2Text = dateFormat.format(currentDate) + " " + weekdayShortFormat.format(currentDate);
                } else {
                    return;
                }
                line2X = textLineX;
                line2Y = textLineY;
                line2Paint = textPaint;
            }

            // The paint already carries the large text size set in the branch above.
            canvas.drawText(line2Text, line2X, line2Y, line2Paint);
        }

        /**
         * Only records that gesture handling is off and logs; calling it again when already off
         * changes nothing.
         */
        private void disableGesture() {
            if (gestureActive) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, mMobvoiGestureClient, onGestureDetected, Turn  OFF");
                }
                gestureActive = false;
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, mMobvoiGestureClient, is Already  OFF");
                }
            }
        }

        /**
         * Called when the face becomes visible and undone when it is hidden, so the receiver runs
         * only while the face can be seen.
         */
        private void registerTimeReceiver() {
            if (receiverRegistered) return;

            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);

            // the sticky battery intent comes back at once, so the level is known before it is used
            Intent batteryIntent = FangcunWatchFace.this.registerReceiver(timeReceiver, filter);
            if (batteryIntent != null) timeReceiver.onReceive(FangcunWatchFace.this, batteryIntent);
        }

        /**
         * Every message carries consumerMessenger as replyTo so the provider can answer; when the
         * provider is not bound the message is dropped without error, and a RemoteException is
         * only printed and logged.
         */
        private void sendToProvider(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (providerBound) {
                    providerMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Client to Provider = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToServiceProvider " + e.getMessage());
                }
            }
        }

        /**
         * Resets the flag before unregistering so the next visible transition registers again.
         */
        private void unregisterTimeReceiver() {
            if (!receiverRegistered) return;

            receiverRegistered = false;
            FangcunWatchFace.this.unregisterReceiver(timeReceiver);
        }

        /**
         * Same send pattern as sendToProvider for its own bound service; the other send helpers
         * below differ only in Messenger and flag.
         */
        private void sendToGooFitness(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (goFitnessBound) {
                    goFitnessMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Watchface to GooFitness Service = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToGooFitnessService = " + e.getMessage());
                }
            }
        }

        /**
         * Removes any pending tick before starting, so only one self-rescheduling chain runs; the
         * first tick is immediate and scheduleTick spaces the rest.
         */
        private void restartTimer() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "updateTimer");
            }
            timeHandler.removeMessages(0);

            if (shouldTimerRun()) {
                timeHandler.sendEmptyMessage(0);
            }
        }

        private void sendToTicFitness(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (ticFitnessBound) {
                    ticFitnessMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Watchface to TicFitness Service = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToTicFitnessService = " + e.getMessage());
                }
            }
        }

        private void sendToHeartRate(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (heartRateBound) {
                    heartRateMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Watchface to HeartRate Service = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToHeartRateService = " + e.getMessage());
                }
            }
        }

        /**
         * Ticks run only while visible and interactive; ambient redraws come from onTimeTick
         * instead.
         */
        private boolean shouldTimerRun() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, , ###### shouldTimerBeRunning, isVisible =" + isVisible());
                Log.d("FangcunWatchface", ".FangcunWatchFace, , ###### shouldTimerBeRunning, !mAmbient =" + !ambient);
            }
            return isVisible() && !ambient;
        }

        /**
         * Delay aligns ticks to multiples of the interval: with 500 ms and a clock at ...123 ms
         * the delay is 377, so the next tick lands on a half-second boundary, matching the colon
         * blink.
         */
        private void scheduleTick() {
            invalidate();
            if (shouldTimerRun()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = updateIntervalMs - (timeMs % updateIntervalMs);
                timeHandler.sendEmptyMessageDelayed(0, delayMs);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, , ###### mUpdateTimeHandler =" + (tickCount++) + ", delayMs = " + delayMs);
                }
            }
        }

        private void sendToTicLocation(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (ticLocationBound) {
                    ticLocationMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Watchface to TicLocation Service = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToTicLocationService = " + e.getMessage());
                }
            }
        }

        /**
         * Rebuilds the text-face formats for the current default locale. For Locale.CHINA and
         * Locale.JAPAN the date uses a month-day pattern written in that script, and every other
         * locale gets "MMM d"; the weekday formats take the default locale explicitly.
         */
        private void updateDateFormats() {
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            if (Locale.getDefault().equals(Locale.CHINA)) {
                dateFormat = new SimpleDateFormat("M月d日");
            } else if (Locale.getDefault().equals(Locale.JAPAN)) {
                dateFormat = new SimpleDateFormat("M月d日");
            } else {
                dateFormat = new SimpleDateFormat("MMM d");
            }
            weekdayLongFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            weekdayShortFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            // The long weekday and system date formats are bound to nowCalendar, so they share its
            // time zone.
            weekdayLongFormat.setCalendar(nowCalendar);
            systemDateFormat = android.text.format.DateFormat.getDateFormat(FangcunWatchFace.this);
            systemDateFormat.setCalendar(nowCalendar);
        }

        private void sendToGooLocation(int msgID) {
            try {
                Message msg = Message.obtain();
                msg.what = msgID;
                msg.replyTo = consumerMessenger;

                if (goLocationBound) {
                    goLocationMessenger.send(msg);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, , send msg from Watchface to GooLocation Service = " + msg.what);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "sendMessageToGooLocationService = " + e.getMessage());
                }
            }
        }

        /**
         * The new bitmap is not loaded here: the flag makes the next interactive frame reload it.
         * Clearing waitingForNextImage stops onVisibilityChanged from asking again.
         */
        private void updateBackgroundImage() {
            needsBackgroundReload = true;
            waitingForNextImage = false;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ****** handleUpdateBackgroundImage  isWaitingForNextImage =" + waitingForNextImage);
            }
            // The binding QR image is created at most until its file exists, after which this
            // check is skipped for the rest of the service's life.
            if (!qrImageReady) {
                File filesDir = getApplicationContext().getFilesDir();
                File qrImgFile = new File(filesDir.getPath(), "fc_BindingQRImg.jpg");
                if (qrImgFile.exists()) {
                    qrImageReady = true;
                } else {
                    FangcunWatchfaceUtils.createDeviceBindingQRCodeImg(filesDir.getPath(), "fc_BindingQRImg.jpg", resources, centerX, deviceInfoPrefs);
                }
            }
        }

        /**
         * Only bit 0 of the stored complication value is read: 3 turns the battery text on, 2
         * turns it off; the default 1 keeps it on when nothing is stored.
         */
        private void updateComplications(int which) {
            int complication;

            if (which == 0) {
                complication = settingsPrefs.getInt("complication", 1);
                showBatteryStatus = (complication & 1) == 1;
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, updateComplications, complication = " + complication + ", mShowBatteryStatus = " + showBatteryStatus);
                }
            } else {
                complication = settingsPrefs.getInt("amComplication", 1);
                amShowBatteryStatus = (complication & 1) == 1;
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, updateComplications, AM complication = " + complication + ", mShowBatteryStatus = " + amShowBatteryStatus);
                }
            }
        }

        /**
         * Reads the stored image-show mode; an unchanged value returns without touching
         * imageCalendar. Leaving mode 20 turns gesture handling off, entering it turns it on, and
         * the due time is recalculated for the new mode.
         */
        private void updateImageShowMode() {
            int newImageshowMode = settingsPrefs.getInt("backgroundImageShowMode", 0);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, handleUpdateImageShowMode, Current ImageshowMode = " + imageShowMode + ", newImageshowMode=" + newImageshowMode);
            }

            if (imageShowMode == newImageshowMode) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, handleUpdateImageShowMode, new ImageshowMode is same as current one " + newImageshowMode);
                }
                return;
            }
            if (imageShowMode == 20) {
                disableGesture();
            }

            imageShowMode = newImageshowMode;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, handleUpdateImageShowMode, ImageshowMode has updated to new one " + imageShowMode);
            }

            if (imageShowMode == 20) {
                enableGesture();
            }

            advanceImageCalendar();
        }

        /**
         * Loads the unscaled background, index and hands and recreates the paints, which resets
         * the hand colors to their defaults; initializeAnalogSurface must follow to scale
         * everything to the screen.
         */
        private void initializeAnalogWatch(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, initializeFangcunAnalogWatchface, displayMode = " + which);
            }
            if (which == 0) {
                updateComplications(0);
                loadBackgroundImage();
                loadIndexImage(0);
                loadWatchHandImages(0);
            } else {
                updateComplications(1);
                loadBackgroundImage();
                loadIndexImage(1);
                loadWatchHandImages(1);
            }
            // Paints and matrix are new objects on each call, so settings set on the old ones
            // (such as palette-derived colors) are discarded.
            handMatrix = new Matrix();

            imagePaint = new Paint();
            imagePaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);

            antiAliasFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            aliasedFilter = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);

            imagePaint.setColor(Color.WHITE);
            imagePaint.setTypeface(sansRegularTypeface);
            imagePaint.setFakeBoldText(true);
            imagePaint.setAntiAlias(true);

            imagePaint.setTextSize(percentTextSize);
            imagePaint.setTextAlign(Paint.Align.CENTER);

            // Defaults until palette callbacks supply colors from the current backgrounds.
            handColor = Color.WHITE;
            accentColor = Color.RED;
            shadowColor = Color.BLACK;

            amHandColor = Color.WHITE;
            amAccentColor = Color.WHITE;
            amShadowColor = Color.BLACK;

            handPaint = new Paint();
            handPaint.setColor(handColor);
            handPaint.setStrokeWidth(2.f);
            handPaint.setAntiAlias(true);
            handPaint.setStyle(Paint.Style.STROKE);
            handPaint.setShadowLayer(6.0f, 0.0f, 0.0f, shadowColor);

            amHandPaint = new Paint();
            amHandPaint.setColor(amHandColor);
            amHandPaint.setStrokeWidth(2.f);
            amHandPaint.setStyle(Paint.Style.STROKE);
            amHandPaint.setAntiAlias(false);
            amHandPaint.clearShadowLayer();
        }

        /**
         * Rebuilds date formats and the chosen mode's text paint; alignment and size are applied
         * later by layoutTextWatch and drawTextWatch, so initializeTextSurface must follow.
         */
        private void initializeTextWatch(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, initializeFangcunTextWatchface, displayMode = " + which);
            }
            amString = resources.getString(R.string.digital_am);
            pmString = resources.getString(R.string.digital_pm);

            updateDateFormats();

            if (which == 0) {
                updateComplications(0);
                loadBackgroundImage();

                textPaint = new Paint();
                textPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
            } else {
                updateComplications(1);
                loadBackgroundImage();

                amTextPaint = new Paint();
                amTextPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);

                amTextPaint.setColor(amTextColor);
                amTextPaint.setAntiAlias(false);
            }
        }

        /**
         * Returns false when no background is stored. For a built-in preset image it advances the
         * interactive style and posts message 3 or 5, which sets a default analog or text face
         * only when no watch mode has been saved yet. Called when the face enters ambient or is
         * hidden.
         */
        private boolean applyBackgroundFile() {
            String backgroundImageFileSrc = settingsPrefs.getString("backgroundImageFileSrc", null);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ******* setmBackgroundBitmap ImageFileSrc:" + backgroundImageFileSrc);
            }

            if (backgroundImageFileSrc == null) return false;
            if (backgroundImageFileSrc.contains("fc_presetImg")) {
                cycleBackgroundStyle(0);
                // Styles 0 and 2 post message 3 (default analog face), style 1 posts message 5
                // (default text face), each after 100 ms.
                switch (backgroundStyle) {
                    case 0:
                    case 2:
                        timeHandler.sendEmptyMessageDelayed(3, 100);
                        break;
                    default:
                        timeHandler.sendEmptyMessageDelayed(5, 100);
                        break;
                }
            }
            return true;
        }

        // moves the next background change to the coming full hour (mode 11) or quarter hour
        private void advanceImageCalendar() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, &&& &&& mImageCalendar=" + imageCalendar.getTime().toString());
            }
            // The due time always starts from now; modes 0 and 20 leave it there.
            imageCalendar.setTimeInMillis(System.currentTimeMillis());

            if (imageShowMode != 0 && imageShowMode != 20) {
                int interval;
                if (imageShowMode == 11) {
                    interval = 60;
                } else {
                    interval = 15;
                }
                // Advances to the next interval boundary: at 10:07 with interval 15 it adds 15 - 7
                // = 8 and gives 10:15, while at exactly 10:15 it adds a full 15 and gives 10:30.
                // Seconds are kept, so the due time is 10:15:ss.
                imageCalendar.add(Calendar.MINUTE, (interval - imageCalendar.get(Calendar.MINUTE) % interval));
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, &&& &&& mImageCalendar=" + imageCalendar.getTime().toString());
            }
        }

        /**
         * Loads background and digit images for the chosen mode and recreates the digital paint
         * and filters; initializeDigitalSurface must follow to scale them.
         */
        private void initializeDigitalWatch(int which) {
            if (which == 0) {
                updateComplications(0);

                loadBackgroundImage();
                loadDigitBitmaps(0);
            } else {
                updateComplications(1);

                loadBackgroundImage();
                loadDigitBitmaps(1);
            }
            digitalPaint = new Paint();
            digitalPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);

            digitalAntiAliasFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            digitalAliasedFilter = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
        }

        // scales the background so that it covers the whole screen
        private void scaleBackgroundBitmap() {
            // Takes the larger ratio so the image covers the whole screen. A 320 x 480 image on
            // 400 x 400 gives ratios 1.25 and 0.83, so scale 1.25 and a 400 x 600 bitmap, centered
            // later by the draw methods.
            if (backgroundBitmap != null) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawBackgroundBitmapParas" + "  mBackgroundBitmap width = " + backgroundBitmap.getWidth() + ", Height = " + backgroundBitmap.getHeight());

                float scaleWidth = ((float) screenWidth) / backgroundBitmap.getWidth();
                float scaleHeight = ((float) screenHeight) / backgroundBitmap.getHeight();
                float scale = Math.max(scaleWidth, scaleHeight);
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int) (backgroundBitmap.getWidth() * scale), (int) (backgroundBitmap.getHeight() * scale), true);
                Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawBackgroundBitmapParas" + "  mBackgroundBitmap scale = " + scale);
            } else {
                Log.d("FangcunWatchface", ".FangcunWatchFace, setDrawBackgroundBitmapParas" + "  mBackgroundBitmap is NULL ");
            }
        }

        /**
         * Copies the current hand colors into the paints: interactive keeps anti-aliasing and a
         * shadow in shadowColor, ambient keeps neither.
         */
        private void setHandPaints(int which) {
            if (which == 0) {
                handPaint.setColor(handColor);
                handPaint.setAntiAlias(true);
                handPaint.setShadowLayer(6.0f, 0.0f, 0.0f, shadowColor);
            } else {
                amHandPaint.setColor(amHandColor);
                amHandPaint.setAntiAlias(false);
                amHandPaint.clearShadowLayer();
            }
        }

        // picks hand colors from the background images asynchronously
        private void extractPaletteColors() {
            // The callbacks run only after this method returns, so setHandPaints right after it
            // uses the previous colors; the new ones take effect at the next setHandPaints call.
            if (backgroundBitmap != null) {
                Palette.from(backgroundBitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            WatchFaceEngine.this.accentColor = palette.getVibrantColor(Color.RED);
                            WatchFaceEngine.this.handColor = palette.getLightVibrantColor(Color.WHITE);
                            WatchFaceEngine.this.shadowColor = palette.getDarkMutedColor(Color.BLACK);
                        }
                    }
                });
            }
            if (grayBackgroundBitmap != null) {
                Palette.from(grayBackgroundBitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            WatchFaceEngine.this.amAccentColor = palette.getVibrantColor(Color.RED);
                            WatchFaceEngine.this.amHandColor = palette.getLightVibrantColor(Color.WHITE);
                            WatchFaceEngine.this.amShadowColor = palette.getDarkMutedColor(Color.BLACK);
                        }
                    }
                });
            }
        }

        /**
         * Order matters: the background is scaled first because the gray copy is drawn from it,
         * and the palette is taken from both before the hand paints are set.
         */
        private void initializeAnalogSurface(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, !!!!! initializeAnalogWatchSurface  displayMode=" + which);
            }

            scaleBackgroundBitmap();
            allocateGrayBitmap();
            scaleIndexBitmap(which);
            scaleHandBitmaps(which);
            extractPaletteColors();
            setHandPaints(which);
        }

        /**
         * Always reloads the digits and position first, so scaling starts from design size. On a
         * 454 px screen scale is about 1.261 and the default position (105, 65) becomes (132, 81).
         */
        private void scaleDigitBitmaps(int which) {
            float scale = Math.min(screenWidth, screenHeight) / 360.0f;
            // digit images and position are designed for a 360 pixel screen: scale them from the loaded ones
            loadDigitBitmaps(which);
            int[] digitalPosition = (which == 0) ? this.digitalPosition : amDigitalPosition;
            ArrayList<Bitmap> digitBitmaps = (which == 0) ? this.digitBitmaps : amDigitBitmaps;

            // floor keeps the position on whole pixels and never rounds it past the scaled value.
            digitalPosition[0] = (int) Math.floor(digitalPosition[0] * scale);
            digitalPosition[1] = (int) Math.floor(digitalPosition[1] * scale);

            // Each bitmap is replaced in place, so the list keeps its 12 indices.
            for (int i = 0; i < digitBitmaps.size(); i++) {
                Bitmap digitBitmap = digitBitmaps.get(i);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, @@@@@@ Original digitBitmap[" + i + "] width =" + digitBitmap.getWidth() + ", height =" + digitBitmap.getHeight());
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(digitBitmap, (int) (digitBitmap.getWidth() * scale), (int) (digitBitmap.getHeight() * scale), true);
                digitBitmaps.set(i, scaledBitmap);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, @@@@@@ Scaled digitBitmap[" + i + "] width =" + scaledBitmap.getWidth() + ", height =" + scaledBitmap.getHeight());
                }
            }
        }

        /**
         * Same order as the analog surface: background, gray copy, then the mode's own images.
         */
        private void initializeDigitalSurface(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, !!!!! initializeDigitalWatchSurface  displayMode=" + which);
            }
            scaleBackgroundBitmap();
            allocateGrayBitmap();
            scaleDigitBitmaps(which);
        }

        /**
         * Creates player A and then B on first use. Once both exist, it returns a player that is
         * not animating and clears the other: A animating alone gives B, B animating alone gives
         * A, both animating clears both and gives A, neither animating gives A.
         */
        private GifPlayer selectGifPlayer() {
            if (gifPlayerA == null) {
                gifPlayerA = new GifPlayer("GifImageA", screenWidth, screenHeight);
                // A frame is accepted only while canPlayGif is true and the bitmap is usable; it
                // becomes the background at offset 0, ends the wait and the black skip, and
                // triggers a redraw. The bitmap is returned unchanged in every case.
                gifPlayerA.setFrameListener(new GifPlayer.FrameProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", " gifImageA new Frame is Available , canPlayGifAninmation =" + canPlayGif);
                        }
                        if (canPlayGif && bitmap != null && !bitmap.isRecycled()) {
                            backgroundBitmap = bitmap;
                            backgroundLeft = 0;
                            backgroundTop = 0;
                            waitingForGif = false;
                            skipBackground = false;
                            WatchFaceEngine.this.invalidate();
                        }
                        return bitmap;
                    }
                });

                return gifPlayerA;
            } else if (gifPlayerB == null) {
                gifPlayerB = new GifPlayer("GifImageB", screenWidth, screenHeight);
                gifPlayerB.setFrameListener(new GifPlayer.FrameProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", " gifImageB new Frame is Available , canPlayGifAninmation =" + canPlayGif);
                        }
                        if (canPlayGif && bitmap != null && !bitmap.isRecycled()) {
                            backgroundBitmap = bitmap;
                            backgroundLeft = 0;
                            backgroundTop = 0;
                            waitingForGif = false;
                            skipBackground = false;
                            WatchFaceEngine.this.invalidate();
                        }
                        return bitmap;
                    }
                });

                return gifPlayerB;
            } else if (gifPlayerA.isAnimating() && gifPlayerB.isAnimating()) {
                gifPlayerA.clear();
                gifPlayerB.clear();
                return gifPlayerA;
            } else if (!gifPlayerA.isAnimating() && gifPlayerB.isAnimating()) {
                gifPlayerB.clear();
                return gifPlayerA;
            } else if (gifPlayerA.isAnimating() && !gifPlayerB.isAnimating()) {
                gifPlayerA.clear();
                return gifPlayerB;
            }
            return gifPlayerA;
        }

        /**
         * Layout must follow the background scaling because it only reads screen size, while the
         * text-area log reads the scaled background.
         */
        private void initializeTextSurface(int which) {
            scaleBackgroundBitmap();
            allocateGrayBitmap();

            layoutTextWatch(which);
            logTextAreaBitmaps(which);
        }

        /**
         * Pads to two digits: 5 gives "05", 12 gives "12".
         */
        private String formatTwoDigits(int number) {
            return String.format("%02d", number);
        }

        /**
         * Only players that are currently animating are cleared.
         */
        private void clearGifAnimation() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "clearGifImageAnimation");
            }
            if (gifPlayerA != null && gifPlayerA.isAnimating()) {
                gifPlayerA.clear();
            }
            if (gifPlayerB != null && gifPlayerB.isAnimating()) {
                gifPlayerB.clear();
            }
        }

        /**
         * Three paths: a file ending in "gif" is streamed into a GifPlayer; no stored file shows
         * the first welcome page; any other file is decoded as a still image, with a built-in
         * preset as fallback.
         */
        private void loadBackgroundImage() {
            BitmapFactory.Options opts;

            // showTime is reread here, so every mode initialization picks up the current setting.
            showTime = settingsPrefs.getBoolean("showTime", true);

            String backgroundImageFileSrc = settingsPrefs.getString("backgroundImageFileSrc", null);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ******* setmBackgroundBitmap" + " ImageFileSrc:" + backgroundImageFileSrc);
                Log.d("FangcunWatchface", ".FangcunWatchFace, ******* setmBackgroundBitmap" + " skipDrawBackgroundImage=" + skipBackground);
            }

            // The extension test is case-insensitive, so ".GIF" files take this path too.
            if (backgroundImageFileSrc != null && backgroundImageFileSrc.toLowerCase().endsWith("gif")) {
                // The first preset GIF shows black until its first frame arrives, instead of the
                // previous background.
                if (backgroundImageFileSrc.contains("fc_presetImg0"))
                    skipBackground = true;
                // Marks the GIF as pending and redraws once, so the face shows the waiting state
                // while the file is read.
                waitingForGif = true;
                invalidate();

                activeGifPlayer = selectGifPlayer();
                if (activeGifPlayer == null) return;

                File giffile = new File(backgroundImageFileSrc);
                InputStream is;
                try {
                    long st = System.nanoTime();
                    is = new FileInputStream(giffile);
                    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int len;
                    try {
                        while ((len = is.read(buffer, 0, 2048)) != -1) {
                            outstream.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                    }
                    outstream.flush();
                    gifBytes = outstream.toByteArray();
                    long et = System.nanoTime();
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, Gif file size (Bytes)= " + giffile.length() + ", loading Time (us) = " + (et - st) / 1000);
                    }

                    if (gifBytes != null) {
                        // on low battery the animation is paused, above 66% it loops
                        if (!batteryCharging && batteryLevel <= 33) {
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchFace, Gif  Watchface" + "  batteryLevel = " + batteryLevel + ", charging :" + batteryCharging);
                            }
                            activeGifPlayer.pause();
                            activeGifPlayer.setLooping(false);
                        } else {
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface" + "  batteryLevel = " + batteryLevel + ", charging :" + batteryCharging);
                            }
                            activeGifPlayer.resume();
                            if (batteryLevel > 66) {
                                activeGifPlayer.setLooping(true);
                            } else {
                                activeGifPlayer.setLooping(false);
                            }
                        }
                        // The player is stopped before new bytes are loaded, and started only when
                        // the face is visible; a hidden face starts it later through
                        // onVisibilityChanged.
                        canPlayGif = true;
                        activeGifPlayer.stop();
                        activeGifPlayer.loadGif(gifBytes);
                        // Start animation if GIF and watch-face is visible.
                        if (isVisible()) {
                            // Before starting, the other player is cleared if it is still
                            // animating, so at most one GIF drives backgroundBitmap.
                            String actName = activeGifPlayer.getThreadName();
                            if (actName != null) {
                                if (actName.contains("GifImageA")) {
                                    if (gifPlayerB != null && gifPlayerB.isAnimating()) {
                                        gifPlayerB.clear();
                                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                            Log.d("FangcunWatchface", ".FangcunWatchFace, setmBackgroundBitmap Stop GifImageB before start A ");
                                        }
                                    }
                                } else if (actName.contains("GifImageB")) {
                                    if (gifPlayerA != null && gifPlayerA.isAnimating()) {
                                        gifPlayerA.clear();
                                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                            Log.d("FangcunWatchface", ".FangcunWatchFace, setmBackgroundBitmap Stop GifImageA before start B ");
                                        }
                                    }
                                }
                            }
                            activeGifPlayer.start();
                        }
                        hasGifLoaded = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure ends the wait and shows the built-in preset image instead.
                    waitingForGif = false;
                    backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.preset_img1);
                }
                return;
            }

            // Any non-GIF background stops GIF playback and blocks further frames from replacing
            // the still image.
            hasGifLoaded = false;
            waitingForGif = false;
            canPlayGif = false;
            clearGifAnimation();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, backgroundImageFileSrc=" + backgroundImageFileSrc);
            }

            if (backgroundImageFileSrc == null) {
                // no background chosen yet: show the first welcome page and wait until it is written
                presetCopied = false;
                backgroundImageFileSrc = getApplicationContext().getFilesDir() + File.separator + "fc_weixinWelcomeP0Img.jpg";
                showTime = false;
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putInt("backgroundImageShowList_index", -1);
                editor.putInt("presetBackgroundImageShowList_index", 0);
                editor.putString("backgroundImageFileSrc", backgroundImageFileSrc);
                editor.putBoolean("showTime", false);
                editor.commit();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, backgroundImageFileSrc=" + backgroundImageFileSrc);
                }
                File file = new File(backgroundImageFileSrc);
                do {
                    if (file.exists()) {
                        presetCopied = true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!presetCopied);
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ****** backgroundImageFileSrc=" + backgroundImageFileSrc);
            }
            if (backgroundImageFileSrc != null) {
                File imageFile = new File(backgroundImageFileSrc);
                if (imageFile.exists()) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** backgroundImageFileSrc=" + backgroundImageFileSrc + " exists");
                    }
                    // Two passes: the first reads only the size, the second decodes with a
                    // power-style sample size. A 1080 x 1920 image has short side 1080, giving 3
                    // and a 360 x 640 bitmap; images under 720 px on the short side decode at full
                    // size.
                    opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    opts.inSampleSize = 1;
                    BitmapFactory.decodeFile(backgroundImageFileSrc, opts);

                    int imgWidth = opts.outWidth;
                    int imgHeight = opts.outHeight;
                    float shortSide = imgWidth > imgHeight ? imgHeight : imgWidth;
                    int scale = (int) (shortSide / 360.0f);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, setmBackgroundBitmap imgWidth =" + imgWidth + ", imgHeight = " + imgHeight + ", imgScale = " + scale);
                    }

                    opts = new BitmapFactory.Options();
                    opts.inSampleSize = scale > 1 ? scale : 1;
                    opts.inJustDecodeBounds = false;

                    try {
                        backgroundBitmap = BitmapFactory.decodeFile(backgroundImageFileSrc, opts);
                        // A null result is retried every 100 ms up to 30 tries, about three
                        // seconds, after which the built-in preset is used.
                        if (backgroundBitmap == null) {
                            // a file still being written decodes once it is complete; one that never does gets the preset
                            int tries = 0;
                            do {
                                backgroundBitmap = BitmapFactory.decodeFile(backgroundImageFileSrc, opts);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (backgroundBitmap == null && ++tries < 30);
                            if (backgroundBitmap == null) {
                                backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.preset_img1);
                            }
                        }
                        skipBackground = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "****** BitmapFactory.decodeFile" + e.getMessage());
                        }
                    }
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        if (backgroundBitmap != null) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, setmBackgroundBitmap mBackgroundBitmap Width =" + backgroundBitmap.getWidth() + ", Height = " + backgroundBitmap.getHeight());
                        }
                    }
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** backgroundImageFileSrc=" + backgroundImageFileSrc + " file doesn't  exists");
                    }
                    // Missing file: the built-in preset is decoded, retrying every 100 ms until
                    // that succeeds.
                    backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.preset_img1);
                    if (backgroundBitmap == null) {
                        do {
                            backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.preset_img1);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (backgroundBitmap == null);
                    }

                    skipBackground = false;
                }
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ******* setmBackgroundBitmap" + " skipDrawBackgroundImage=" + skipBackground);
            }
        }

        /**
         * Builds the new mode's bitmaps first, then posts message 1 or 2 after 300 ms, which
         * copies the stored mode into watchMode or amWatchMode; frames keep the old mode until
         * then. An unchanged mode returns at once.
         */
        private void handleUpdateWatchMode(int which) {
            int watchModeValue;
            int amWatchModeValue;

            watchModeValue = settingsPrefs.getInt("watchMode", 1);
            amWatchModeValue = settingsPrefs.getInt("amWatchMode", 3);

            if (which == 0) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateWatchMode, " + watchMode + ",-->" + watchModeValue);
                }

                if (watchModeValue == watchMode) return;

                switch (watchModeValue) {
                    case 2:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode changed to Digital");
                        }
                        // Digital and text refresh every 500 ms for the blinking colon, analog
                        // every second.
                        updateIntervalMs = 500;
                        initializeDigitalWatch(0);
                        initializeDigitalSurface(0);
                        break;
                    case 3:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode changed to Text");
                        }
                        updateIntervalMs = 500;
                        initializeTextWatch(0);
                        initializeTextSurface(0);
                        break;
                    default:   // default to analog
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode changed to Analog");
                        }
                        updateIntervalMs = DateUtils.SECOND_IN_MILLIS;
                        initializeAnalogWatch(0);
                        initializeAnalogSurface(0);
                        break;
                }
                timeHandler.sendEmptyMessageDelayed(1, 300);
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateWatchMode AM, " + amWatchMode + ",-->" + amWatchModeValue);
                }
                if (amWatchModeValue == amWatchMode) return;
                switch (amWatchModeValue) {
                    case 2:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode AM changed to Digital");
                        }
                        initializeDigitalWatch(1);
                        initializeDigitalSurface(1);
                        break;
                    case 3:
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode AM changed to Text");
                        }
                        initializeTextWatch(1);
                        initializeTextSurface(1);
                        break;
                    default:   // default to analog
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "WatchFaceMode AM changed to Analog");
                        }
                        initializeAnalogWatch(1);
                        initializeAnalogSurface(1);
                        break;
                }
                timeHandler.sendEmptyMessageDelayed(2, 300);
            }
        }

        /**
         * Draws the background at (0, 0) into the screen-sized gray bitmap with saturation 0, so
         * only its top-left part is copied when it is larger than the screen.
         */
        private void makeGrayBackground() {
            if (backgroundBitmap == null) return;

            // grayBackgroundBitmap must already exist; allocateGrayBitmap creates it right before
            // this call.
            Canvas grayCanvas = new Canvas(grayBackgroundBitmap);

            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            grayCanvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        }

        /**
         * Adopts the stored mode at once, unlike handleUpdateWatchMode, then reloads and rescales
         * the analog images; both branches default to 1 when the key is absent.
         */
        private void handleUpdateAnalogWatch(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "handleUpdateAnalogWatch, displayMode = " + which);
            }

            if (which == 0) {
                int watchModeValue = settingsPrefs.getInt("watchMode", 1);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateAnalogWatch, mWatchmode = " + watchMode + ",-->" + " WatchMode = " + watchModeValue);
                }
                if (watchModeValue != watchMode) {
                    watchMode = watchModeValue;
                }
                initializeAnalogWatch(0);
                updateIntervalMs = DateUtils.SECOND_IN_MILLIS;
                initializeAnalogSurface(0);
            } else {
                int amWatchModeValue = settingsPrefs.getInt("amWatchMode", 1);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateAnalogWatch AM mAmWatchmode = " + amWatchMode + ",-->" + " WatchMode = " + amWatchModeValue);
                }

                if (amWatchModeValue != amWatchMode) {
                    amWatchMode = amWatchModeValue;
                }
                initializeAnalogWatch(1);
                initializeAnalogSurface(1);
            }
        }

        /**
         * A new screen-sized ARGB_8888 bitmap is allocated on every surface initialization, then
         * filled from the current background.
         */
        private void allocateGrayBitmap() {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                if (backgroundBitmap == null)
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmGrayBackgroundBitmap " + "mBackgroundBitmap is NULL");
                else
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmGrayBackgroundBitmap " + "mBackgroundBitmap mWidth=" + backgroundBitmap.getWidth() + ", mHeight =" + backgroundBitmap.getHeight());
                Log.d("FangcunWatchface", ".FangcunWatchFace, setmGrayBackgroundBitmap " + "mWidth=" + screenWidth + ", mHeight =" + screenHeight);
            }

            grayBackgroundBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

            makeGrayBackground();
        }

        /**
         * Adopts the stored mode at once (default 2) and rebuilds the digit images; the
         * interactive branch also sets the 500 ms interval. Scaling for the chosen mode follows
         * either way.
         */
        private void handleUpdateDigitalWatch(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "handleUpdateDigitalWatch, displayMode = " + which);
            }
            int watchModeValue;
            if (which == 0) {
                watchModeValue = settingsPrefs.getInt("watchMode", 2);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateDigitalWatch, mWatchmode = " + watchMode + ",-->" + " WatchMode = " + watchModeValue);
                }
                if (watchModeValue != watchMode) {
                    watchMode = watchModeValue;
                }
                initializeDigitalWatch(0);
                updateIntervalMs = 500;
            } else {
                watchModeValue = FangcunWatchFace.settingsPrefs.getInt("amWatchMode", 2);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateDigitalWatch AM mAmWatchmode = " + amWatchMode + ",-->" + " WatchMode = " + watchModeValue);
                }
                if (watchModeValue != amWatchMode) {
                    amWatchMode = watchModeValue;
                }
                initializeDigitalWatch(1);
            }
            initializeDigitalSurface(which);
        }

        /**
         * Adopts the stored mode at once (default 3) and rebuilds the text paint and formats; the
         * layout for the chosen mode follows either way.
         */
        private void handleUpdateTextWatch(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "handleUpdateTextWatch, displayMode = " + which);
            }
            int watchModeValue;
            if (which == 0) {
                watchModeValue = settingsPrefs.getInt("watchMode", 3);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateTextWatch, mWatchmode = " + watchMode + ",-->" + " WatchMode = " + watchModeValue);
                }
                if (watchModeValue != watchMode) {
                    watchMode = watchModeValue;
                }
                initializeTextWatch(0);
                updateIntervalMs = 500;
            } else {
                watchModeValue = settingsPrefs.getInt("amWatchMode", 3);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", "handleUpdateTextWatch AM mAmWatchmode = " + amWatchMode + ",-->" + " WatchMode = " + watchModeValue);
                }
                if (watchModeValue != amWatchMode) {
                    amWatchMode = watchModeValue;
                }
                initializeTextWatch(1);
            }
            initializeTextSurface(which);
        }

        private void handleUpdateComplicationSettings(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "handleUpdateComplicationSettings, displayMode = " + which);
            }

            // Only the battery flag for the chosen mode changes; the next frame shows the result.
            updateComplications(which);
        }

        /**
         * An unset path uses the style index, an existing file is decoded with a sample size, and
         * a path to a missing file falls back to the default index.
         */
        private void loadIndexImage(int which) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, setmIndexBitmap, displayMode = " + which);
            }
            String filepath;
            if (which == 0) {
                filepath = FangcunWatchFace.analogPrefs.getString("indexImageFilepath", null);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmIndexBitmap, imageFilepath = " + filepath);
                }

                if (filepath == null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, indexImageFilepath is null");
                    }

                    loadIndexBitmapForStyle(0);
                } else {
                    if ((new File(filepath)).exists()) {
                        BitmapFactory.Options imgOptions = new BitmapFactory.Options();
                        imgOptions.inJustDecodeBounds = true;
                        imgOptions.inSampleSize = 1;
                        BitmapFactory.decodeFile(filepath, imgOptions);

                        float rawWidth = imgOptions.outWidth;
                        float rawHeight = imgOptions.outHeight;
                        // Sample size is the short side over 360, truncated: a 1080 x 1080 index
                        // gives 3 and decodes at 360 x 360, while a 600 x 600 one gives 1 and
                        // keeps its size.
                        float imgScale = Math.min(rawWidth, rawHeight) / 360.0f;
                        int scale = (int) imgScale;
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, imgOptions =" + imgOptions.toString());
                        }
                        imgOptions.inSampleSize = scale > 1 ? scale : 1;
                        imgOptions.inJustDecodeBounds = false;

                        indexBitmap = BitmapFactory.decodeFile(filepath, imgOptions);
                    } else {
                        indexBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_index);
                    }
                }
            } else {
                // Ambient branch with the same rules, reading amAnalogPrefs into amIndexBitmap.
                filepath = amAnalogPrefs.getString("indexImageFilepath", null);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchFace, setmIndexBitmap AM, imageFilepath = " + filepath);
                }
                if (filepath == null) {
                    loadIndexBitmapForStyle(1);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, indexImageFilepath is null, default mAmIndexBitmap Width=" + amIndexBitmap.getWidth() + ", Highth=" + amIndexBitmap.getHeight());
                    }

                } else {
                    if ((new File(filepath)).exists()) {
                        BitmapFactory.Options imgOptions = new BitmapFactory.Options();
                        imgOptions.inJustDecodeBounds = true;
                        imgOptions.inSampleSize = 1;
                        BitmapFactory.decodeFile(filepath, imgOptions);

                        float rawWidth = imgOptions.outWidth;
                        float rawHeight = imgOptions.outHeight;
                        float imgScale = Math.min(rawWidth, rawHeight) / 360.0f;
                        int scale = (int) imgScale;
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, imgOptions =" + imgOptions.toString());
                        }
                        imgOptions.inSampleSize = scale > 1 ? scale : 1;
                        imgOptions.inJustDecodeBounds = false;
                        amIndexBitmap = BitmapFactory.decodeFile(filepath, imgOptions);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, local indexImage  mAmIndexBitmap Width=" + amIndexBitmap.getWidth() + ", Highth=" + amIndexBitmap.getHeight());
                        }
                    } else {
                        amIndexBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_index);
                    }
                }
            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Mute is tracked as INTERRUPTION_FILTER_NONE only; other filters count as not muted,
            // and a redraw happens only when the value changes.
            boolean inMuteMode = interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE;

            if (muteMode != inMuteMode) {
                muteMode = inMuteMode;
                invalidate();
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "!!!!!onInterruptionFilterChanged: " + interruptionFilter + "after mMuteMode = " + muteMode);
            }
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Taps arrive because onCreate builds the style with setAcceptsTapEvents(true); other
            // tap types only redraw.
            Log.d("FangcunWatchface", "onTapCommand");
            switch (tapType) {
                case WatchFaceService.TAP_TYPE_TAP:
                    Intent intent = new Intent();
                    intent.setAction("cn.beldenor.android.fangcun.ACTION_USERTAP");
                    // Every tap first broadcasts a custom user-tap action to any registered
                    // receivers, then asks the provider for a new image.
                    FangcunWatchFace.this.sendBroadcast(intent, null);
                    // right half of the screen requests the next image (102), left half sends 114
                    if (x > screenWidth / 2) {
                        sendToProvider(102);
                    } else {
                        sendToProvider(114);
                    }
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", "Tap-Triggered, ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                    }
                    break;
                default:
                    break;
            }
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "onDraw start");
            }
            if (ambient) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", " In Ambient Mode , mAmWatchMode=" + amWatchMode);
                }
                switch (amWatchMode) {
                    case 2:
                        drawDigitalWatch(canvas, bounds);
                        return;
                    case 3:
                        currentDate.setTime(System.currentTimeMillis());
                        drawTextWatch(canvas, bounds);
                        return;
                    default:
                        break;
                }
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", " In Normal Mode , mWatchMode=" + watchMode);
                }
                switch (watchMode) {
                    case 2:
                        drawDigitalWatch(canvas, bounds);
                        return;
                    case 3:
                        currentDate.setTime(System.currentTimeMillis());
                        drawTextWatch(canvas, bounds);
                        return;
                    default:
                        break;
                }
            }
            drawAnalogWatch(canvas, bounds);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Reads the two ambient display properties; the draw methods only log them.
            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            burnInProtection = properties.getBoolean("burn_in_protection", false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "****** onAmbientModeChanged: " + inAmbientMode);
            }
            ambient = inAmbientMode;
            if (ambient) {
                // In mode 20 the ambient face shows black instead of the background.
                if (imageShowMode == 20) {
                    skipBackground = true;
                } else {
                    skipBackground = false;
                }
                canPlayGif = false;
                clearGifAnimation();
                visibilityReset = true;
                applyBackgroundFile();
            } else if (hasGifLoaded && visibilityReset) {
                visibilityReset = false;
                if ((batteryCharging || batteryLevel > 33) && activeGifPlayer != null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface for GIF");
                    }
                    if (gifBytes != null) {
                        // The GIF is reloaded from the kept bytes and restarted; the face waits
                        // for its first frame before the background returns.
                        waitingForGif = true;
                        canPlayGif = true;
                        activeGifPlayer.resume();
                        activeGifPlayer.loadGif(gifBytes);
                        activeGifPlayer.start();
                        if (batteryLevel > 66) {
                            activeGifPlayer.setLooping(true);
                        } else {
                            activeGifPlayer.setLooping(false);
                        }
                    }
                }
            }
            invalidate();
            restartTimer();
            // Timed modes check the due time on every ambient change, so a change missed while the
            // face was idle is requested now.
            if (imageShowMode != 20 && imageShowMode != 0) {
                nowCalendar.setTimeInMillis(System.currentTimeMillis());
                if (nowCalendar.after(imageCalendar)) {
                    advanceImageCalendar();
                    sendToProvider(102);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                    }
                }
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "onTimeTick: ambient = " + isInAmbientMode());
            }
            invalidate();
            if (imageShowMode != 20 && imageShowMode != 0) {
                nowCalendar.setTimeInMillis(System.currentTimeMillis());
                if (nowCalendar.after(imageCalendar)) {
                    advanceImageCalendar();
                    sendToProvider(102);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                    }
                }
            }
        }

        /**
         * Applies a default analog face only when no watch mode has been saved for that mode; the
         * interactive branch also sets the one-second interval.
         */
        void initDefaultAnalog(int which) {
            if (which == 0) {
                if (settingsPrefs.getInt("watchMode", -1) != -1) return;

                watchMode = 1;
                initializeAnalogWatch(0);
                updateIntervalMs = DateUtils.SECOND_IN_MILLIS;
                initializeAnalogSurface(0);
            } else {
                if (settingsPrefs.getInt("amWatchMode", -1) != -1) return;

                amWatchMode = 1;
                initializeAnalogWatch(1);
                initializeAnalogSurface(1);
            }
        }

        /**
         * Applies a default text face under the same condition; layout for the chosen mode runs
         * even when the branch returned nothing, since the return leaves the method first.
         */
        void initDefaultText(int which) {
            if (which == 0) {
                if (settingsPrefs.getInt("watchMode", -1) != -1) return;

                watchMode = 3;
                initializeTextWatch(0);
                updateIntervalMs = 500;
            } else {
                if (settingsPrefs.getInt("amWatchMode", -1) != -1) return;

                amWatchMode = 3;
                initializeTextWatch(1);
            }
            initializeTextSurface(which);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);
            isRound = insets.isRound();
            SharedPreferences.Editor editor = deviceInfoPrefs.edit();
            editor.putBoolean("isRound", isRound);
            editor.commit();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            WatchFaceStyle watchFaceStyle = new WatchFaceStyle.Builder(FangcunWatchFace.this).setAcceptsTapEvents(true).build();
            setWatchFaceStyle(watchFaceStyle);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Display metrics give a first size; onSurfaceChanged replaces it with the surface
            // size.
            int screenWid = metrics.widthPixels;
            int screenHgt = metrics.heightPixels;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@ On Create mWidth = " + screenWid + ",  mHeight=" + screenHgt);
            }

            screenWidth = screenWid;
            screenHeight = screenHgt;

            centerX = screenWidth / 2;
            centerY = screenHeight / 2;

            percentCenterX = screenWidth / 2;
            percentY = screenHeight * 22 / 100;
            percentTextSize = screenHeight / 15;

            File filesDir = getApplicationContext().getFilesDir();
            settingsPrefs = getSharedPreferences("fc_settings", MODE_PRIVATE);
            deviceInfoPrefs = getSharedPreferences("fc_deviceinfo", MODE_PRIVATE);
            analogPrefs = getSharedPreferences("fc_analogwatch", MODE_PRIVATE);
            digitalPrefs = getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
            textPrefs = getSharedPreferences("fc_textwatch", MODE_PRIVATE);
            amAnalogPrefs = getSharedPreferences("fc_am_analogwatch", MODE_PRIVATE);
            amDigitalPrefs = getSharedPreferences("fc_am_digitalwatch", MODE_PRIVATE);
            amTextPrefs = getSharedPreferences("fc_am_textwatch", MODE_PRIVATE);

            resources = getResources();
            SharedPreferences.Editor editor = deviceInfoPrefs.edit();
            editor.putInt("screenWidth", screenWidth);
            editor.putInt("screenHeight", screenHeight);
            editor.commit();

            // Generated images are written into the files directory; if the binding QR image
            // cannot be created, an image for the missing device id is written instead.
            FangcunWatchfaceUtils.createWelcomePage0Image(filesDir.getPath(), "fc_weixinWelcomeP0Img.jpg", resources, centerX);
            FangcunWatchfaceUtils.createWeixinQRCodeImg(filesDir.getPath(), "fc_weixinWelcomeP1Img.jpg", resources, centerX);
            boolean isQRImageCreated = FangcunWatchfaceUtils.createDeviceBindingQRCodeImg(filesDir.getPath(), "fc_BindingQRImg.jpg", resources, centerX, deviceInfoPrefs);
            if (!isQRImageCreated) {
                FangcunWatchfaceUtils.createNoDeviceIdImg(filesDir.getPath(), "fc_NoFCdeviceIdP2Img.jpg", resources, centerX);
            }

            FangcunWatchfaceUtils.createWelcomePage3Image(filesDir.getPath(), "fc_weixinWelcomeP3Img.jpg", resources, centerX);

            // Three built-in GIFs are copied to fc_presetImg0 to fc_presetImg2, the names
            // loadBackgroundImage and applyBackgroundFile test for.
            String presetImgFilepath = filesDir.getPath() + File.separator + "fc_presetImg0.gif";
            FangcunWatchfaceUtils.copyRawResource(getApplicationContext(), R.raw.preset_gif_img1, presetImgFilepath);
            presetImgFilepath = filesDir.getPath() + File.separator + "fc_presetImg1.gif";
            FangcunWatchfaceUtils.copyRawResource(getApplicationContext(), R.raw.preset_gif_img2, presetImgFilepath);
            presetImgFilepath = filesDir.getPath() + File.separator + "fc_presetImg2.gif";
            FangcunWatchfaceUtils.copyRawResource(getApplicationContext(), R.raw.preset_gif_img3, presetImgFilepath);

            // Calendars and currentDate must exist before the initializers below, since the text
            // initializer rebuilds date formats bound to nowCalendar.
            nowCalendar = Calendar.getInstance();
            imageCalendar = Calendar.getInstance();
            currentDate = new Date();

            watchMode = settingsPrefs.getInt("watchMode", 1);
            amWatchMode = settingsPrefs.getInt("amWatchMode", 3);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, mWatchMode=" + watchMode + ", mAmWatchMode=" + amWatchMode + ", ImageShowMode=" + imageShowMode);
            }
            switch (watchMode) {
                case 2:   //(digital)
                    initializeDigitalWatch(0);
                    updateIntervalMs = 500;
                    break;
                case 3:   //(text)
                    initializeTextWatch(0);
                    // A text face starts with a one-minute interval; switching modes later sets
                    // 500 ms.
                    updateIntervalMs = DateUtils.MINUTE_IN_MILLIS;
                    break;
                default:   // default to analog
                    initializeAnalogWatch(0);
                    updateIntervalMs = DateUtils.SECOND_IN_MILLIS;
                    break;
            }

            switch (amWatchMode) {
                case 2:   //(digital)
                    initializeDigitalWatch(1);
                    break;
                case 3:   //(text)
                    initializeTextWatch(1);
                    break;
                default:   // default to analog
                    initializeAnalogWatch(1);
                    break;
            }

            // Six services are bound with BIND_AUTO_CREATE; each connection sends its opening
            // message once connected.
            bindService(new Intent(getApplicationContext(), FangcunWatchServiceProvider.class), providerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(getApplicationContext(), FangcunGooFitnessService.class), goFitnessConnection, BIND_AUTO_CREATE);
            bindService(new Intent(getApplicationContext(), FangcunTicFitnessService.class), ticFitnessConnection, BIND_AUTO_CREATE);
            bindService(new Intent(getApplicationContext(), FangcunHeartRateService.class), heartRateConnection, BIND_AUTO_CREATE);
            bindService(new Intent(getApplicationContext(), FangcunTicLocationService.class), ticLocationConnection, BIND_AUTO_CREATE);
            bindService(new Intent(getApplicationContext(), FangcunGooLocationService.class), goLocationConnection, BIND_AUTO_CREATE);

            // imageShowMode starts at 0, so a stored mode of 0 returns early and leaves the due
            // time untouched; any other stored mode takes effect here.
            updateImageShowMode();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Stops the tick chain and unbinds all six services bound in onCreate.
            timeHandler.removeMessages(0);

            unbindService(providerConnection);
            unbindService(goFitnessConnection);
            unbindService(ticFitnessConnection);
            unbindService(heartRateConnection);
            unbindService(ticLocationConnection);
            unbindService(goLocationConnection);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, !!!!!onSurfaceChanged width=" + width + "\uff0c height=" + height);
            }
            // The real surface size rescales every bitmap for both modes.
            setScreenSize(width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onVisibilityChanged, visible = " + visible);
            }
            // Becoming visible re-arms the mode-20 request, registers the receiver, restarts a
            // loaded GIF once when the battery allows, refreshes the time zone and requests a
            // background if one is due or still pending.
            if (visible) {
                canRequestOnWristUp = true;
                registerTimeReceiver();
                if (hasGifLoaded && visibilityReset) {
                    visibilityReset = false;
                    if ((batteryCharging || batteryLevel > 33) && activeGifPlayer != null) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, reFresh Watchface for GIF");
                        }
                        if (gifBytes != null) {
                            waitingForGif = true;
                            canPlayGif = true;
                            activeGifPlayer.resume();
                            activeGifPlayer.loadGif(gifBytes);
                            activeGifPlayer.start();
                            if (batteryLevel > 66) {
                                activeGifPlayer.setLooping(true);
                            } else {
                                activeGifPlayer.setLooping(false);
                            }
                        }
                    }
                }
                // The receiver was off while hidden, so a time-zone change may have been missed.
                nowCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
                if (imageShowMode == 20) {
                    enableGesture();
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onVisibilityChanged -> Visible, isWaitingForNextImage =" + waitingForNextImage);
                    }
                    // A mode-20 request sent at screen-off that has not been answered yet is
                    // repeated, and the one-per-cycle request is used up.
                    if (waitingForNextImage) {
                        sendToProvider(102);
                        canRequestOnWristUp = false;
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onVisibilityChanged -> Visible, MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                        }
                    }
                } else if (imageShowMode != 0) {
                    nowCalendar.setTimeInMillis(System.currentTimeMillis());
                    if (nowCalendar.after(imageCalendar)) {
                        advanceImageCalendar();
                        sendToProvider(102);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", "ImageshowMode = " + imageShowMode + " , sent MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                        }
                    }
                }
            } else {
                // Being hidden stops the GIF, marks it for restart, unregisters the receiver and,
                // in mode 20, sends the one next-image request for this cycle.
                visibilityReset = true;
                clearGifAnimation();
                unregisterTimeReceiver();
                if (imageShowMode == 20) {
                    disableGesture();
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onVisibilityChanged  inVisible canRequestNxtImgByWristUp =" + canRequestOnWristUp);
                    }
                    if (canRequestOnWristUp) {
                        sendToProvider(102);
                        canRequestOnWristUp = false;
                        waitingForNextImage = true;
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchFace, ****** onVisibilityChanged  inVisible  MSG_REQUEST_NEXTBACKGROUNDIMAGE");
                        }
                    }
                }
                // May advance the preset style and post a default-face message, as when entering
                // ambient.
                applyBackgroundFile();
            }
            // Restarts the tick chain, which runs only if the face is now visible and interactive.
            restartTimer();
        }

        /**
         * Handler to update the time periodically in interactive mode.
         */
        private class EngineHandler extends Handler {
            /**
             * Messages act only while the engine is still reachable through this reference; once
             * it is cleared they are ignored.
             */
            private final WeakReference<FangcunWatchFace.WatchFaceEngine> engineRef;

            public EngineHandler(FangcunWatchFace.WatchFaceEngine engine) {
                engineRef = new WeakReference<>(engine);
            }

            @Override
            public void handleMessage(Message msg) {
                FangcunWatchFace.WatchFaceEngine engine = engineRef.get();
                if (engine != null) {
                    // 0 is a redraw tick, 1 and 2 finish a mode switch by copying the stored mode,
                    // and 3 to 6 apply default analog or text faces to the interactive (3, 5) or
                    // ambient (4, 6) mode.
                    switch (msg.what) {
                        case 0:
                            engine.scheduleTick();
                            break;
                        case 1: {
                            // Copying the mode here, 300 ms after handleUpdateWatchMode built the
                            // new bitmaps, is what switches the interactive face over.
                            watchMode = settingsPrefs.getInt("watchMode", 1);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@ UPDATE WATCHMODE -> " + watchMode);
                            }
                            break;
                        }
                        case 2: {
                            amWatchMode = settingsPrefs.getInt("amWatchMode", 3);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchFace, , @@@@@@ UPDATE WATCHMODE AM -> " + amWatchMode);
                            }
                            break;
                        }
                        case 3:
                            initDefaultAnalog(0);
                            break;
                        case 4:
                            initDefaultAnalog(1);
                            break;
                        case 5:
                            initDefaultText(0);
                            break;
                        case 6:
                            initDefaultText(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
