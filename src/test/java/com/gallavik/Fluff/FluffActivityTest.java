/*
 * Drives FluffActivity through Robolectric with the Engine shadows for the activity, GL view,
 * keyboard and scanner installed, so native calls land in Engine.calls. The tests cover a launch
 * from a tapped local notification, the views the activity builds, and device readings from system
 * services. They also cover the embedded web view, the scanning camera and the application object.
 * Each test starts from an empty call list, and most build a fresh activity with launch.
 */
package com.gallavik.Fluff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.eltelor.FurbyWorldAPPSTORE.engine.Engine;
import com.gallavik.XGS.XGSVirtualKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Fluff.class, Engine.GLView.class, Engine.Keyboard.class, Engine.Scanner.class})
public class FluffActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Engine.calls is static and outlives each test, so without this a record left by an
        // earlier test could satisfy got or inflate count.
        Engine.calls.clear();
    }

    @Test
    public void aTappedNotificationStartsFluffActivityWhichReportsTheLaunchOnce() throws Exception {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one rear-facing camera at index 0, so the shadow camera list is not empty when
        // the activity is set up.
        ShadowCamera.addCameraInfo(0, rear);

        FluffNotificationManager notifications = new FluffNotificationManager(app);
        notifications.AddUpdate("n1", 2, "Title", "Feed me", "OK", -5);
        notifications.Show();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Show posts the group-2 entry under id 43874. Sending its content intent acts as a tap,
        // and idling the main looper delivers it, which must start FluffActivity.
        Notification posted = shadowOf(nm).getNotification(43874);
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FluffActivity.class.getName(), started.getComponent().getClassName());

        // Building the activity from the intent the tap started makes it report "launched 1 n1";
        // the pause and resume that follow must not report that launch a second time.
        ActivityController<FluffActivity> controller = Robolectric.buildActivity(FluffActivity.class, started).setup();
        FluffActivity activity = controller.get();
        assertTrue(Engine.got("launched 1 n1"));
        controller.pause().resume();
        assertEquals(1, Engine.count("launched"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Children of the content root, back to front: the GL surface view (compared by simple
        // name, as its class is not referenced here), the camera input surface, then the virtual
        // keyboard view.
        assertEquals("GallavikGLSurfaceView", content.getChildAt(0).getClass().getSimpleName());
        assertEquals(activity.getCameraInputSurfaceView(), content.getChildAt(1));
        assertTrue(content.getChildAt(2) instanceof XGSVirtualKeyboard.VirtualKeyboardView);

        // Setup also starts the notification service with a prune message, read from the WHAT
        // extra; -1 would mean the extra is missing.
        Intent prune = shadowOf(app).getNextStartedService();
        assertEquals(FluffNotificationService.MSG_PRUNE, prune.getIntExtra(FluffNotificationService.WHAT, -1));

        activity.onWindowFocusChanged(true);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Turning the phone keeps the activity: a new one would end the process.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
    }

    // Creates, starts and resumes a FluffActivity with no intent, for tests that do not care how
    // it was started.
    private static FluffActivity launch() {
        return Robolectric.buildActivity(FluffActivity.class).setup().get();
    }

    @Test
    public void deviceInformationComesFromTheSystem() throws Exception {
        FluffActivity activity = launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        // Expected volume is the integer half of the music stream's maximum divided by that
        // maximum, so an odd maximum gives a little under 0.5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.GetVolume(), 0.001f);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertTrue(activity.IsDeviceCharging());
        // Level over scale as a percentage: 30 of 200 gives 15, and a FULL status counts as
        // charging.
        assertEquals(15f, activity.GetBatteryLevel(), 0.001f);

        Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), new byte[1000]);
        assertTrue(activity.CalculateInstallSize() >= 1000);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, activity.GetDeviceStorageSize());
        // StatFs reports 100 blocks, 40 free and 30 available. Size is all 100 blocks, and used is
        // 100 minus the 30 available, 70, so the check separates free blocks from available ones.
        assertEquals(70L * ShadowStatFs.BLOCK_SIZE, activity.GetDeviceStorageUsed());

        activity.SetDeviceKeepAwake(true);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.SetDeviceKeepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(2 * 3600 * 1000, activity.GetTimeZone());
        // 7 is what Engine.Fluff returns from SampleGetNativeInt, so SampleGetInt must pass the
        // native value through unchanged.
        assertEquals(7, activity.SampleGetInt());
        activity.SampleVoid();
        assertFalse(activity.GetNotificationsAllowed());
    }

    @Test
    public void theWebViewShowsThePageWhereAskedAndPassesItsMessagesOn() {
        FluffActivity activity = launch();
        // Arguments are left, top, width and height, then the URL; the web view becomes the
        // container's first child, placed by its margins and sized by width and height.
        activity.OpenWebBrowser(10, 20, 300, 400, "https://example.org/");
        ViewGroup container = activity.webViewContainerLayout;
        WebView web = (WebView) container.getChildAt(0);
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals("10 20 300 400", place.leftMargin + " " + place.topMargin + " " + place.width + " " + place.height);

        ((FluffActivity.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("WebViewJSInterface")).PostMessage("closed");
        assertTrue(Engine.got("web closed"));

        shadowOf(web).pushEntryToHistory("https://example.org/");
        shadowOf(web).pushEntryToHistory("https://example.org/next");
        activity.NavigateBackwards();
        activity.NavigateForwards();
        // With two history entries, one backward and one forward call must each reach the web view
        // exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        activity.CloseWebBrowser();
        assertNull(container.getParent());
        assertNull(activity.webViewContainerLayout);
    }

    @Test
    public void theScannerCameraIsDrivenOnTheUiThreadAndTurnsWithTheScreen() throws Exception {
        final FluffActivity activity = launch();
        // Start and stop are requested from a separate thread. Joining it, then idling the main
        // looper, runs whatever the activity posted, and both records must say the calls ran on
        // the UI thread.
        Thread engine = new Thread(new Runnable() {
            public void run() {
                activity.VelvaroStartCamera();
                activity.VelvaroStopCamera();
            }
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Engine.got("startCamera on ui true"));
        assertTrue(Engine.got("stopCamera on ui true"));

        // A shadow display at ROTATION_90 must reach the scanner as 90 degrees.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.VelvaroUpdateOrientation();
        assertTrue(Engine.got("rotation 90"));
    }

    @Test
    public void theApplicationIsFluffApplicationAndLogsItsCreation() {
        assertTrue(app instanceof FluffApplication);
        // The first log line under the FluffApplication tag must be onCreate, written when the
        // application was created for the test.
        assertEquals("onCreate", ShadowLog.getLogsForTag("FluffApplication").get(0).msg);
    }
}
