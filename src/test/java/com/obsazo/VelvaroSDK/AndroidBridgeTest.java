/*
 * Tests the scanning bridge: loading scan targets, starting a camera tracking session over the
 * Unity view, delivering a scanned code to Unity, pinging a connected Bluetooth device while
 * tracking, and stopping again. Shadows replace the native scanner, which only records calls, and
 * the native tracker, which returns whatever code the test sets. startTracking() opens a session
 * and assertStopped() checks that every trace of it has gone.
 */
package com.obsazo.VelvaroSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.FurbyWorldAPPSTORE.R;
import com.eltelor.FurbyWorldAPPSTORE.UnityApp;
import com.eltelor.FurbyWorldAPPSTORE.UnityMessages;
import com.eltelor.FurbyWorldAPPSTORE.UnityPlayerActivity;
import com.obsazo.Bluetooth.LowEnergy.Ble;
import com.unity3d.player.UnityPlayer;
import com.velvaro.ZapcodeScan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidBridgeTest.ShadowScanner.class, AndroidBridgeTest.ShadowTracker.class})
public class AndroidBridgeTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    private UnityPlayerActivity activity;
    private ViewGroup content;

    /** What reached the scanner's native code. */
    @Implements(ZapcodeScan.class)
    public static class ShadowScanner {
        /**
         * Records each call as text in order, and addTarget always reports success.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static boolean addTarget(String fileName, boolean start) {
            calls.add("addTarget " + fileName);
            return true;
        }

        @Implementation
        protected static void clearTargets() {
            calls.add("clearTargets");
        }
    }

    /** Plays the native tracker: answers the code it has found, or null. */
    @Implements(VelvaroManager.class)
    public static class ShadowTracker {
        /**
         * Volatile so that a value set on the test thread is seen by whichever thread polls
         * GetTrackingResultCode; the tests wait for the result with sleeps.
         */
        static volatile String code;

        @Implementation
        protected static String GetTrackingResultCode() {
            return code;
        }
    }

    @Before
    public void launch() {
        ShadowScanner.calls.clear();
        // Resetting both shadows comes first, because their statics outlive each test.
        ShadowTracker.code = null;
        activity = UnityApp.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        content = activity.findViewById(android.R.id.content);
    }

    @Test
    public void targetsAreLoadedFromTheBucketsFolderAndCleared() {
        String path = AndroidBridge.GetLoadPath();
        // Targets live in a "Buckets" folder under the app's files directory, and AddTarget passes
        // the full path built from it.
        assertEquals(activity.getFilesDir().getPath() + "/Buckets", path);
        AndroidBridge.AddTarget("cards.zpt");
        AndroidBridge.ClearTargets();
        assertEquals("[addTarget " + path + "/cards.zpt, clearTargets]", ShadowScanner.calls.toString());
    }

    @Test
    public void aScannedCodeStopsTrackingAndReachesTheReceiver() throws Exception {
        AndroidBridge.SetCodeReceiver("Scanner", "OnCode");
        SurfaceView camera = startTracking();
        assertTrue(VelvaroManager.IsActive());
        assertTrue(unity.printed("UnityPlayer paused"));
        assertEquals(View.GONE, unityView().getVisibility());

        ShadowTracker.code = "0123";
        // Waits up to 100 polls of 100 ms for the code to arrive, then runs the main looper so the
        // teardown finishes before the session is checked.
        for (int wait = 0; wait < 100 && unity.sent("Scanner", "OnCode").isEmpty(); wait++)
            Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0123]", unity.sent("Scanner", "OnCode").toString());
        assertStopped(camera);
    }

    @Test
    public void whileTrackingTheConnectedDeviceIsPingedAndDismissingOrStopBringsUnityBack() throws Exception {
        UnityApp.bluetoothOn();
        // Selecting this device gives the session a connected GATT client to write to while
        // tracking.
        BluetoothGatt pad = Ble.select(Ble.device("00:11:22:33:44:55", "Pad"));
        SurfaceView camera = startTracking();
        // Waits up to about 10 seconds for the first write; the bytes are checked exactly as
        // written.
        for (int wait = 0; wait < 100 && shadowOf(pad).getLatestWrittenBytes() == null; wait++)
            Thread.sleep(100);
        assertArrayEquals(new byte[]{0x20, 0x06}, shadowOf(pad).getLatestWrittenBytes());
        // A session must stop both through DismissView and through the stop_scan button.
        AndroidBridge.DismissView();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(camera);

        camera = startTracking();
        activity.findViewById(R.id.stop_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(camera);
    }

    /** Starts tracking twice before the surface is ready, which must build one camera view. */
    private SurfaceView startTracking() {
        // The second StartTracking call must add nothing, so the content gains exactly two views:
        // the camera surface at the old child count, and the stop_scan view.
        int views = content.getChildCount();
        AndroidBridge.StartTracking();
        AndroidBridge.StartTracking();
        assertEquals(views + 2, content.getChildCount());
        assertNotNull(activity.findViewById(R.id.stop_scan));
        SurfaceView camera = (SurfaceView) content.getChildAt(views);

        // Messages are cleared before the surface callbacks, so the "paused" message that callers
        // check must come from reporting the 640×480 surface.
        unity.clear();
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(camera.getHolder(), 0, 640, 480);
        return camera;
    }

    // A stopped session leaves the manager inactive, with the camera and stop button removed, the
    // Unity view visible again and Unity resumed.
    private void assertStopped(SurfaceView camera) {
        assertTrue(!VelvaroManager.IsActive());
        assertNull(camera.getParent());
        assertNull(activity.findViewById(R.id.stop_scan));
        assertEquals(View.VISIBLE, unityView().getVisibility());
        assertTrue(unity.printed("UnityPlayer resumed"));
    }

    private View unityView() {
        // Returns null when the first content child is not the UnityPlayer, so a visibility check
        // on it then fails with a NullPointerException.
        return content.getChildAt(0) instanceof UnityPlayer ? content.getChildAt(0) : null;
    }
}
