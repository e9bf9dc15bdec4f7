/*
 * Checks how FangcunWatchServiceProvider steps through its background files when no user is bound.
 * The provider is bound through the application as the face binds it. Codes 102 and 114 are then
 * sent one at a time, each with a reply Messenger on the main looper, and after each one the
 * stored backgroundImageFileSrc and a single reply are checked.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void nextAndPreviousBackgroundStepThroughTheWelcomeAndPresetFiles() throws Exception {
        // bound as the face binds it
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FangcunWatchServiceProvider.class);
        FangcunWatchServiceProvider provider = Robolectric.buildService(FangcunWatchServiceProvider.class).create().get();
        // The shadow application hands out this binder for a bind to the component, so bindService
        // reaches the provider created above rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FangcunWatchServiceProvider.class),
                provider.onBind(intent));
        // An array lets the anonymous connection set the Messenger; it stays null until
        // onServiceConnected runs during the idle below.
        Messenger[] service = new Messenger[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ProviderClient.idle();
        assertNotNull(service[0]);

        List<Integer> replies = new ArrayList<>();
        // Every reply's what is recorded in order; each step removes exactly one and expects 205.
        Messenger face = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what)));
        SharedPreferences settings = app.getSharedPreferences("fc_settings", Context.MODE_PRIVATE);
        // The setting holds full paths, so each expected name is prefixed with the files directory
        // and a separator.
        String dir = app.getFilesDir().getPath() + File.separator;

        // no user bound: the welcome images 0-3 (2 is the no-device-id image while no QR code is
        // there), then the presets 4-6, then round to 0
        Object[][] steps = {{102, "fc_weixinWelcomeP1Img.jpg"}, {102, "fc_NoFCdeviceIdP2Img.jpg"},
                {102, "fc_weixinWelcomeP3Img.jpg"}, {114, "fc_NoFCdeviceIdP2Img.jpg"}, {102, "fc_weixinWelcomeP3Img.jpg"},
                {102, "fc_presetImg0.gif"}, {102, "fc_presetImg2.gif"}, {102, "fc_presetImg1.gif"},
                {114, "fc_presetImg2.gif"}, {102, "fc_presetImg1.gif"}, {102, "fc_weixinWelcomeP0Img.jpg"}};
        // Trace: 102 moves from welcome 0 to P1, P2 and P3; 114 goes back to P2 and 102 forward to
        // P3; three 102s reach presets 0, 2 and 1; 114 goes back to 2; 102 returns to 1 and then
        // wraps to welcome 0.
        for (Object[] step : steps) {
            Message msg = Message.obtain(null, (int) step[0]);
            msg.replyTo = face;
            service[0].send(msg);
            ProviderClient.idle();
            assertEquals("after " + step[0], dir + step[1], settings.getString("backgroundImageFileSrc", null));
            assertEquals(Integer.valueOf(205), replies.remove(0));
        }
        // No step may leave a second reply behind.
        assertEquals(0, replies.size());
    }
}
