/*
 * Shows a one-row, swipeable pager of information pages on the watch and keeps one page's
 * connection status in step with a bound service. onCreate binds to FangcunWatchServiceProvider,
 * builds AboutPagerAdapter and listens for page changes. Selecting the pageFcspace page sends a
 * request through sendToService. Replies arrive at clientMessenger, which sets connState and posts
 * to uiHandler, and uiHandler later has the pager rebuild its pages so instantiateItem redraws
 * them from connState and the "fc_deviceinfo" preferences. A self-timer started in onStart counts
 * one-second ticks and calls finish() once maxSelfTimer ticks have been counted.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FangcunWatchfaceAbout extends Activity {
    private final String logTag = "FangcunWatchface";
    private final String logClassTag = ".FangcunWatchfaceAbout ";
    private final int flagOne = 0x1;
    /**
     * Column of the last page reported by onPageSelected. onCreate sets it to -1, which matches no
     * page constant, so until the user first swipes, the self-timer counts every tick and onResume
     * sends no request.
     */
    private int currentPage;
    /**
     * getColumnCount returns this value, so the pager offers columns 0 to 3, from pageDeviceId to
     * pageFcspace. The larger page constants below appear only as case labels in instantiateItem.
     */
    private final int pageCount = 4;
    private final int pageDeviceId = 0;
    private final int pageWechat = 1;
    private final int pageAbout = 2;
    private final int pageFcspace = 3;
    private final int pageDetail = 4;
    private final int pageQrCode = 5;
    private final int pageLast = 6;
    private String deviceId = null;
    private String fcUserId = null;
    private String mobileWebUrl = null;
    private AboutPagerAdapter pagerAdapter = null;
    private DotsPageIndicator pageIndicator = null;
    private GridViewPager pager = null;
    /**
     * Ticks counted toward maxSelfTimer. onStart and every page change reset it to 0, and onStop
     * forces it to the limit.
     */
    private int selfTimerCount;
    /**
     * The container last passed to instantiateItem. It is kept so that uiHandler can destroy and
     * re-create pages outside the pager's own calls.
     */
    private ViewGroup pageContainer = null;
    /**
     * Last views inflated for columns 0 and 3. A non-null value means that page has been built at
     * least once, and uiHandler checks this before it refreshes.
     */
    private View guideView = null;
    private View fcspaceView = null;
    /**
     * Each instantiateItem call overwrites these view fields, so they point at the most recently
     * inflated page, which need not be the page on screen.
     */
    private TextView titleView = null;
    private TextView messageView =  null;
    private TextView message2View = null;
    private TextView connStatusView = null;
    private ImageView logoView = null;
    private ImageView qrImageView = null;
    private ImageView fullImageView = null;
    private Handler selfTimerHandler;
    private Runnable selfTimerRunnable;
    private SharedPreferences settingsPrefs = null;
    private SharedPreferences deviceInfoPrefs = null;

    private Intent serviceIntent = null;
    /**
     * serviceConnection sets serviceBound and serviceMessenger, and sendToService sends only while
     * serviceBound is true.
     */
    private boolean serviceBound;
    private Messenger serviceMessenger;
    /**
     * Last status reported by the service, from 0 to 3. onCreate, onResume and leaving the
     * pageFcspace page reset it to 0.
     */
    private int connState;
    private boolean deviceIdShown = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wrapping the binder in a Messenger lets sendToService pass Message objects to the
            // service, and each message carries clientMessenger so the service can reply.
            serviceMessenger = new Messenger(service);
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With serviceBound false, sendToService drops every request until the service
            // connects again.
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * Adapter for a single row whose column index picks the page content. currentPosition records
     * the column last instantiated, which is not necessarily the column on screen.
     */
    public class AboutPagerAdapter extends GridPagerAdapter {
        private int currentPosition;
        final Context context;
        public AboutPagerAdapter(FangcunWatchfaceAbout about) {
            context = about;
        }
        @Override
        public int getRowCount() {
            return 1;
        }
        @Override
        public int getColumnCount(int row) {
            return pageCount;
        }
        @Override
        public int getCurrentColumnForRow(int row, int column) {
            // Returning the given column leaves the row at whatever column the pager asks about.
            return column;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int row, int column) {
            View view;
            pageContainer = container;
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "instantiateItem - AddView" + ", row =" + row + ", col =" + column
                        + ", curPosition =" + pagerAdapter.getCurrentPosition() );
            }

            view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_fangcun_about_details, container, false);
            view.setTag(column);

            titleView = view.findViewById(R.id.FangcunAboutTitle);
            // Text sizes are raw pixels scaled to the screen height. For a 360 px screen, the
            // title and both messages get 0.09 × 360 = 32.4 px and the status line gets 0.08 × 360
            // = 28.8 px.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.09f * screenHeight);
            messageView = view.findViewById(R.id.aboutMsg);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.09f * screenHeight);
            message2View = view.findViewById(R.id.aboutMsg2);
            message2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.09f * screenHeight);
            qrImageView = view.findViewById(R.id.aboutImage);
            fullImageView = view.findViewById(R.id.fullImage);
            connStatusView = view.findViewById(R.id.FangcunspaceConn);
            connStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.08f * screenHeight);
            logoView = view.findViewById(R.id.FangcunspaceLogo);

    // currentPosition is assigned before branching, so getCurrentPosition, as logged from
    // showDeviceId, already reports this column.
    switch (currentPosition = column) {
        case pageDeviceId:
            // On Guide Page, show hint text and Device ID
            deviceId = deviceInfoPrefs.getString("deviceid", "");

            String deviceidText = null;

            if (deviceId == null || deviceId.isEmpty()) {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + "showFangcunDeviceID deviceid is NULL");
                    Log.d(logTag, logClassTag + "showFangcunDeviceID: " + getResources().getString(R.string.text_NoDeviceID));
                }
                deviceidText = getResources().getString(R.string.text_NoDeviceID);
            } else {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + "showFangcunDeviceID deviceid =" + deviceId);
                    Log.d(logTag, logClassTag + "showFangcunDeviceID: " + getResources().getString(R.string.setting_guide_deviceID));
                }

                deviceIdShown = true;

                // substring(0) keeps the whole ID, so this page shows it ungrouped, unlike
                // showDeviceId, which splits it into blocks.
                deviceidText = deviceId.substring(0);

                deviceidText = getResources().getString(R.string.setting_guide_deviceID) + "\n" + deviceidText;
            }

            titleView.setText(getResources().getString(R.string.setting_guide_title1) + '\n'
                    + getResources().getString(R.string.setting_guide_title2));
            message2View.setText(getResources().getString(R.string.setting_guide_wechat) + '\n'
                    + getResources().getString(R.string.setting_wechat_Account) + '\n' + '\n'
                    + deviceidText);

            break;
        case pageWechat:
            // On WeChat Page, show WeChat QRCode
            titleView.setText(getResources().getString(R.string.setting_wechat_title1) + '\n'
                    + getResources().getString(R.string.setting_wechat_title2));
            messageView.setText(getResources().getString(R.string.setting_wechat_Account));
            qrImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_for_fcwatch));

            break;
        case pageAbout:
            // On "About" Page, show FangcunWatch App's version and company information
            titleView.setText(getResources().getString(R.string.setting_about_title));

            Context context = getApplicationContext();
            message2View.setText(getResources().getString(R.string.text_appversion) + '\n'
                    + getAppName(context) + " " + getAppVersion(context) + '\n' + '\n'
                    + getResources().getString(R.string.text_companyinfo1) + '\n'
                    + getResources().getString(R.string.text_companyinfo2));
            break;
        case pageFcspace: {
            // On Fangcunspace Pager, show Connection info
            if (deviceInfoPrefs.getString("deviceid","").isEmpty()) {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + "showFangcunDeviceID deviceid is NULL");
                }

                titleView.setText(getResources().getString(R.string.text_title_NoDeviceID));
            } else {
                // Three possible titles: not registered; registered with no "fcID" stored;
                // registered with the "fcID" value shown on the second line.
                boolean isRegistered = deviceInfoPrefs.getBoolean("isregistered", false);
                if (isRegistered) {
                    fcUserId = deviceInfoPrefs.getString("fcID", null);

                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "FangcunUserID is " + fcUserId);
                    }

                    if (fcUserId == null) {
                        titleView.setText(getResources().getString(R.string.setting_fcspace_title) + '\n'
                                + getResources().getString(R.string.setting_fcspace_noUserID));
                    } else {
                        titleView.setText(getResources().getString(R.string.setting_fcspace_title) + '\n'
                                + fcUserId);
                    }
                } else {
                    titleView.setText(getResources().getString(R.string.setting_fcspace_notRegisterID));
                }
            }

            logoView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fangcunspacelogo120));

            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + " About fangcunspaceConnState= " + connState);
            }

            // connState: 0 = init, 1 = success, 2 = failure, 3 = disconnected
            if (connState != 0) {
                if (connState == 1) {
                    // The success text depends on whether an "fcID" value is stored at the moment
                    // the page is built.
                    fcUserId = deviceInfoPrefs.getString("fcID", null);

                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "FangcunUserID is " + fcUserId);
                    }

                    if (fcUserId == null) {
                        connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_success_nofcid));
                    } else {
                        connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_success));
                    }
                } else if (connState == 2) {
                    connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_failure));
                } else if (connState == 3) {
                    connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_discon));
                } else
                    connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_init));
            } else
                connStatusView.setText(getResources().getString(R.string.setting_fcspace_conn_init));

            break;
        }

        case pageDetail:
            // Show DeviceID and QR Code of Device ID
            showDeviceId(messageView, fullImageView);
            break;
        case pageQrCode:
            // Show mobile website's URL and QR code of URL
            showMobileWebUrl(messageView, qrImageView);
            break;
        case pageLast:
            break;
    }

        // The view is added to the container before it is recorded in guideView or fcspaceView, so
        // a later uiHandler refresh removes a view that is actually attached.
        container.addView(view);
            if (currentPosition == pageDeviceId) guideView = view;
            if (currentPosition == pageFcspace) fcspaceView = view;

            return view;
        }
        @Override
        public void destroyItem(ViewGroup container, int row, int column, Object object) {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "destroyItem - removeView");
            }

            if (object != null)
                container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view.equals(object);
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

    }

    /**
     * Builds a message whose what is msgId and whose replyTo is clientMessenger, so the service's
     * answer comes back to this activity. Binding completes asynchronously, so a request made
     * before onServiceConnected runs is obtained but never sent.
     */
    private void sendToService(int msgId) {
        Message message = null;
        try {
            message = Message.obtain();
            message.what = msgId;
            message.replyTo = clientMessenger;

            if (serviceBound) {
                serviceMessenger.send(message);

                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + ", send msg from About to Provider = " + message.what);
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();

            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "About sendMessageToServiceProvider " + e.getMessage());
            }
        }

    }

    /**
     * Receives the service's replies. Codes 1, 2 and 3 copy the same value into connState and post
     * what = 2 to uiHandler to schedule a redraw, while any other code is only logged.
     */
    private Messenger clientMessenger = new Messenger(
            new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "About received msg from FangcunProviderService,"
                                + msg.what + "," + msg.arg1 + "," + msg.arg2);
                    }

                    switch (msg.what) {
                        case 1:
                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Aboout received msg from FangcunProviderService -> MSG_FCSPACE_CONN_SUCCESS");
                            }

                            connState = 1;
                            uiHandler.obtainMessage(2).sendToTarget();

                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Sent MSG, UPDATE_FANGCUNSPACECONN: FCSPACE_CONN_SUCCESS");
                            }
                            break;

                        case 2:
                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Aboout received msg from FangcunProviderService -> MSG_FCSPACE_CONN_FAILURE");
                            }

                            connState = 2;
                            uiHandler.obtainMessage(2).sendToTarget();

                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Sent MSG, UPDATE_FANGCUNSPACECONN: FCSPACE_CONN_FAILURE");
                            }
                            break;

                        case 3:
                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Aboout received msg from FangcunProviderService -> MSG_FCSPACE_CONN_DISCON");
                            }

                            connState = 3;
                            uiHandler.obtainMessage(2).sendToTarget();

                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Sent MSG, UPDATE_FANGCUNSPACECONN: FCSPACE_CONN_DISCON");
                            }
                            break;

                        default:
                            if (Log.isLoggable(logTag, Log.DEBUG)) {
                                Log.d(logTag, logClassTag + "Aboout received msg from FangcunProviderService -> UNKOWN MESSAGE");
                            }
                    }
                    super.handleMessage(msg);
                }
            }
    );

    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onCreate");
        }

        // Display metrics are read first, and their height is stored in screenHeight at the end of
        // onCreate for the text sizes in instantiateItem.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        settingsPrefs = getSharedPreferences("fc_settings", MODE_PRIVATE);
        deviceInfoPrefs = getSharedPreferences("fc_deviceinfo", MODE_PRIVATE);

        connState = 0;

        // bind to FangcunWatchServiceProvider to exchange messages with it
        serviceIntent = new Intent(this, FangcunWatchServiceProvider.class);
        // BIND_AUTO_CREATE starts the service if it is not running. serviceBound stays false until
        // onServiceConnected fires.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_fangcun_watchface_about);
        pager = findViewById(R.id.pager);
        currentPage = -1;

        pagerAdapter = new AboutPagerAdapter(this);

        pager.setAdapter(pagerAdapter);

        pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setPager(pager);

        pager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + "onPageScrollStateChanged, state =" + state);
                }
            }

            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                                       int rowOffsetPixels, int columnOffsetPixels) {
            }

            @Override
            public void onPageSelected(int row, int column) {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, logClassTag + "onPageSelected, row =" + row + ", column= " + column);
                }

                // Resetting the count on every page change gives each newly selected page a full
                // timeout.
                selfTimerCount = 0;

                // request 700 for an unregistered device, 701 for a registered one
                if (column == pageFcspace) {
                    boolean isRegistered = deviceInfoPrefs.getBoolean("isregistered", false);
                    if (!isRegistered) {
                        sendToService(700);
                    } else {
                        sendToService(701);
                    }
                }

                // currentPage still holds the page being left, because it is updated only after
                // this check. Leaving the Fangcunspace page resets connState to 0 and has the
                // pager rebuild its pages, so that page shows the init status when reopened.
                if (currentPage == pageFcspace) {
                    connState = 0;

                    pagerAdapter.notifyDataSetChanged();
                }

                currentPage = column;
            }
        });

        // screenHeight drives every text size set in instantiateItem.
        screenHeight = dm.heightPixels;

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "Screen Height in Pixels =" + screenHeight);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate, so the service connection does not outlive the
        // activity.
        unbindService(serviceConnection);

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onDestroy and unbindService");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onResume");
        }

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "Refresh DeviceID Pager , isShowedDeviceID =" + deviceIdShown);
        }

        // Resetting to 0 makes the pageFcspace page show the init status until a fresh reply
        // arrives for the request sent below.
        connState = 0;

        if (currentPage == pageFcspace) {
            boolean isRegistered = deviceInfoPrefs.getBoolean("isregistered", false);
            if (!isRegistered) {
                sendToService(700);
            } else {
                sendToService(701);
            }

        }

        // The pager rebuilds its pages on resume so that device ID and registration values
        // changed in the preferences while paused are shown.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onStart");
        }

        selfTimerCount = 0;
        // A tick still pending from before onStop is dropped, so only one chain runs.
        if (selfTimerHandler != null) selfTimerHandler.removeCallbacks(selfTimerRunnable);
        selfTimerHandler = new Handler();
        // On pageDeviceId, the tick counts only after deviceId has been read, and on pageFcspace
        // only after a reply has set connState to a non-zero value. Elsewhere every tick counts.
        // For example, resting on column 2 counts 30 ticks of 1000 ms and finishes after about 30
        // s unless a page change resets the count.
        selfTimerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentPage == pageDeviceId) {
                        if (deviceId != null) selfTimerCount++;

                    } else if (currentPage == pageFcspace) {
                        if (connState != 0) selfTimerCount++;

                    } else selfTimerCount++;


                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "SelfTimer MAX= " + maxSelfTimer + ", Current Count=" + selfTimerCount);
                    }

                    // Using >= lets the value forced by onStop end the activity on the next tick.
                    if (selfTimerCount >= maxSelfTimer) {
                        if (Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(logTag, logClassTag + "Finish Setting Activity");
                        }

                        finish();
                    } else {
                        selfTimerHandler.postDelayed(this, selfTimerInterval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        selfTimerHandler.postDelayed(selfTimerRunnable, selfTimerInterval);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "onStop");
        }

        // Forcing the count to the limit makes the next pending tick call finish() instead of
        // reposting itself, unless onStart comes first and drops that tick.
        selfTimerCount = maxSelfTimer;
    }


    /* Function to Get Current Installed App version */
    public String getAppVersion(Context context) {
        // Returns the fixed text shown on the pageAbout page, whatever context is passed.
        return "3.5.0";
    }

    /* Function to Get Current Installed App Name */
    public String getAppName(Context context) {
        // Looks up this package's label through the package manager. If the package is not found
        // it returns null, which the string concatenation on the pageAbout page renders as "null".
        PackageManager packageManager = context.getPackageManager();
        String curAppname = null;

        try {
            curAppname = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return curAppname;
    }

    /**
     * Fills msgView with the device ID split into groups and shows an image of it in qrView. The
     * image is drawn once per device ID and afterwards read from a file. With no stored ID, it
     * shows text_NoDeviceID, hides qrView and returns before any file work.
     */
    private void showDeviceId(final TextView msgView, final ImageView qrView) {

        deviceId = deviceInfoPrefs.getString("deviceid", "");
        String deviceidText = null;

        Log.d(logTag, logClassTag + "showFangcunDeviceID, imageAdapter.getCurrentPosition_col() =" + pagerAdapter.getCurrentPosition());

        if (deviceId == null || deviceId.isEmpty()) {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "showFangcunDeviceID deviceid is NULL");
                Log.d(logTag, logClassTag + "showFangcunDeviceID: " + getResources().getString(R.string.text_NoDeviceID));
            }

            deviceidText = getResources().getString(R.string.text_NoDeviceID);

            msgView.setText(deviceidText);
            qrView.setVisibility(View.INVISIBLE);

            return;
        } else {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "showFangcunDeviceID deviceid =" + deviceId);
                Log.d(logTag, logClassTag + "showFangcunDeviceID: " + getResources().getString(R.string.text_DeviceID));
            }

            deviceIdShown = true;

            // The ID is split after its 4th and 8th characters, so "ABCDEFGHIJ" becomes "ABCD EFGH
            // IJ".
            String idPart1 = deviceId.substring(0, 4);
            String idPart2 = deviceId.substring(4, 8);
            String idPart3 = deviceId.substring(8);

            deviceidText = idPart1 + " " + idPart2 + " " + idPart3;

            deviceidText = getResources().getString(R.string.text_DeviceID) + "\n" + deviceidText;

            msgView.setText(deviceidText);
        }


        // The image file name includes the device ID, so a new ID gets its own file, while an
        // existing file is decoded and shown without redrawing.
        File filesDir = getApplicationContext().getFilesDir();
        final String filepath = filesDir + File.separator + deviceId + "_txt.jpg";

        File imageFile = new File(filesDir, deviceId + "_txt.jpg");

        // qrView is made visible again here because an earlier call with no ID may have hidden it.
        qrView.setVisibility(View.VISIBLE);

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, logClassTag + "filepath = " + filepath);
        }

        if (imageFile.exists()) {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "QRCode Image already exists");
            }

            qrView.setImageBitmap(BitmapFactory.decodeFile(filepath));
        } else {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "Create New QRCode Image");
            }

            // Drawing and writing the file happen off the main thread, and the bitmap is handed
            // back through runOnUiThread because views may only be changed on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Render the device ID image from text lines and a logo
                    List<TextItem> texts = new ArrayList<TextItem>();

                    // Each text line is centred at x = 180 on the 360 px wide canvas, and the y
                    // values 70, 145 and 220 stack the three lines downward.
                    texts.add(new TextItem("绑定手表", 180, 70, 36, Color.WHITE, Paint.Align.CENTER));

                    // device ID line：
                    texts.add(new TextItem("方寸设备ID", 180, 145, 36, Color.WHITE, Paint.Align.CENTER));
                    // Repeats the 4/4/rest grouping used for msgView, so the image and the text
                    // show the ID the same way.
                    String deviceidtxt = deviceId.substring(0, 4) + " " + deviceId.substring(4, 8) + " " + deviceId.substring(8);
                    texts.add(new TextItem(deviceidtxt, 180, 220, 40, Color.WHITE, Paint.Align.CENTER));

                    List<ImageItem> images = new ArrayList<ImageItem>();
                    images.add(new ImageItem(
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.beldenor_100),
                            140, 230, 80, 80));

                    // qrView is updated only when drawTextImage returns true; on false, the view
                    // keeps whatever it showed before.
                    if (ImageRenderer.drawTextImage(360, 360,
                            Color.BLACK, texts, images, filepath)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                qrView.setImageBitmap(BitmapFactory.decodeFile(filepath));
                            }
                        });
                    }

                }
            }).start();
        }
    }

    /**
     * Shows the mobile web URL from the "fc_settings" preferences and a QR code for it in qrView,
     * generating the code image on a background thread the first time.
     */
    private void showMobileWebUrl(final TextView msgView, final ImageView qrView) {

        // The second argument is the fallback used when no "mobileWebUrl" preference is stored.
        mobileWebUrl = settingsPrefs.getString("mobileWebUrl", "m.wearportal.example");

        msgView.setText(getResources().getString(R.string.text_mobileWebUrl) + " " + mobileWebUrl);

        File filesDir = getApplicationContext().getFilesDir();
        final String filepath = filesDir + File.separator + "QR_mobileWebUrl" + ".jpg";

        // The file name does not depend on the URL, so once the file exists it is displayed
        // whatever mobileWebUrl holds afterwards.
        File imageFile = new File(filesDir, "QR_mobileWebUrl" + ".jpg");

        if (imageFile.exists()) {
            qrView.setImageBitmap(BitmapFactory.decodeFile(filepath));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests a 200 × 200 code with a logo written to filepath. A
                        // WriterException is printed and qrView is left unchanged, as it is when
                        // the result is false.
                        boolean result = ImageRenderer.createQrCode(mobileWebUrl, 200, 200,
                                BitmapFactory.decodeResource(getResources(), R.drawable.beldenor_100),
                                filepath);

                        if (result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    qrView.setImageBitmap(BitmapFactory.decodeFile(filepath));
                                }
                            });
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    /**
     * Counted ticks before finish(): 30 ticks × 1000 ms per tick gives about 30 s of counted time,
     * and uncounted ticks, such as on pageFcspace while connState is 0, extend that.
     */
    private int maxSelfTimer = 30; /* 30s tiem out*/
    private int selfTimerInterval = 1000; /* defaultTimeInterval 1s */

    /**
     * Runs on the main thread. what = 2 schedules a pager rebuild 1000 ms later, but only if the
     * pageFcspace view has been built. what = 1 schedules a direct rebuild of the guide and
     * pageFcspace views 2000 ms later.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, logClassTag + "Received MSG, Msg.What =" + msg.what);
            }
            switch (msg.what){
                case 2:
                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "Received MSG, Msg.What = UPDATE_FANGCUNSPACECONN");
                    }

                    // A new Handler and Runnable are made for each message, so a burst of replies
                    // schedules one delayed refresh per reply.
                    Handler fcspaceHandler = new Handler();
                    Runnable fcspaceRefresh = new Runnable() {
                        @Override
                        public void run() {
                            if (fcspaceView != null) {
                                pagerAdapter.notifyDataSetChanged();

                                if (Log.isLoggable(logTag, Log.DEBUG)) {
                                    Log.d(logTag, logClassTag + "Refresh FANGCUNSPACECON Page");
                                }
                            }
                        }
                    };
                    fcspaceHandler.postDelayed(fcspaceRefresh, 1000L);
                    break;
                case 1:
                    if (Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, logClassTag + "Received MSG, Msg.What = UPDATE_DEVICEID");
                    }

                    Handler pagesHandler = new Handler();
                    Runnable pagesRefresh = new Runnable() {
                        @Override
                        public void run() {
                            boolean refreshPager = false;
                            if (guideView != null) {
                                // Destroying and then re-instantiating adds a fresh view to
                                // pageContainer, and instantiateItem's tail stores it back into
                                // guideView or fcspaceView. The pager is notified only after these
                                // manual swaps.
                                pagerAdapter.destroyItem(pageContainer, 0, 0, guideView);
                                pagerAdapter.instantiateItem(pageContainer, 0, pageDeviceId);
                                refreshPager = true;

                                if (Log.isLoggable(logTag, Log.DEBUG)) {
                                    Log.d(logTag, logClassTag + "Refresh Device_ID of Guide Page");
                                }

                            }

                            if (fcspaceView != null) {
                                pagerAdapter.destroyItem(pageContainer, 0, 0, fcspaceView);
                                pagerAdapter.instantiateItem(pageContainer, 0, pageFcspace);
                                refreshPager = true;

                                if (Log.isLoggable(logTag, Log.DEBUG)) {
                                    Log.d(logTag, logClassTag + "Refresh Device_ID of FANGCUNSPACECON Page");
                                }

                            }

                            // refreshPager is true only when at least one of the two pages was
                            // rebuilt, so nothing is notified if neither page exists yet.
                            if (refreshPager) pagerAdapter.notifyDataSetChanged();
                        }
                    };

                    pagesHandler.postDelayed(pagesRefresh, 2000L);
                    break;

            }
        }
    };
}
