/*
 * Replaces the native entry points of the activity, GL surface view, keyboard, connectivity,
 * motion, camera input and scanner classes with Robolectric shadows. Instead of reaching native
 * code, each shadow appends a short text record to calls. A test names the shadows it needs in its
 * @Config, drives the app, then checks the list with got for an exact record or with count for a
 * prefix. The list is static and shared by every shadow and test in the process, so records pile
 * up until a test clears it. Records are plain strings such as "launched 1 n1" or "found 0
 * 34140000" and are compared as text.
 */
package com.eltelor.FurbyWorldAPPSTORE.engine;

import android.content.res.AssetManager;
import android.os.Looper;

import com.gallavik.GallavikActivity;
import com.gallavik.Fluff.FluffActivity;
import com.gallavik.XGS.XGSCameraInput;
import com.gallavik.XGS.XGSConnectivityManager;
import com.gallavik.XGS.XGSMotionSensor;
import com.gallavik.XGS.XGSVirtualKeyboard;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.velvaro.ZapcodeScan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native engine: each shadow records what reached a native method, in call order.
 */
public class Engine {
    /**
     * Single add and contains calls are atomic on this synchronized list, but walking it is not,
     * which is why count takes its lock.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void called(String call) {
        calls.add(call);
    }

    /**
     * Matches whole records only: got("launched 1") is false when the record is "launched 1 n1",
     * so use count for a prefix.
     */
    public static boolean got(String call) {
        return calls.contains(call);
    }

    public static int count(String prefix) {
        int count = 0;
        // Iterating a synchronized list needs its lock held by hand, or a called on another thread
        // during the loop can throw ConcurrentModificationException.
        synchronized (calls) {
            for (String call : calls)
                if (call.startsWith(prefix))
                    count++;
        }
        return count;
    }

    public static final Class<?>[] ALL = {
            Fluff.class, GLView.class, Keyboard.class, Connectivity.class, Motion.class, Camera.class, Scanner.class};

    @Implements(FluffActivity.class)
    public static class Fluff extends ShadowActivity {
        @Implementation
        protected int SampleGetNativeInt() {
            return 7;
        }

        @Implementation
        protected void Java2CppCallbackLaunchedByNotification(int launchType, String notificationID) {
            // Recorded as "launched <type> <id>"; in these tests a tapped local notification
            // arrives as type 1 and a push message as type 2.
            called("launched " + launchType + " " + notificationID);
        }

        @Implementation
        protected void Java2CppCallbackRegisteredPushNotifications(String registrationId) {
            called("registered " + registrationId);
        }

        @Implementation
        protected int Java2CppWebViewCallback(String message) {
            called("web " + message);
            return 0;
        }

        @Implementation
        protected int Java2CppCallbackRSSI(int rssi) {
            called("rssi " + rssi);
            return 0;
        }

        @Implementation
        protected int Java2CppCallbackGeneralPlus(byte[] message, int messageSize) {
            called("generalPlus " + Arrays.toString(message) + " " + messageSize);
            return 0;
        }

        @Implementation
        protected int Java2CppCallbackNordic(byte[] message, int messageSize) {
            called("nordic " + Arrays.toString(message) + " " + messageSize);
            return 0;
        }

        @Implementation
        protected int Java2CppDeviceNotificationFound(int deviceIndex, byte[] manData, int manDataLen) {
            // Only the first manDataLen bytes are converted, so the record shows just the reported
            // length; the four bytes {0x34, 0x14, 0, 0} at index 0 record as "found 0 34140000".
            called("found " + deviceIndex + " " + BKBluetoothLEUtils.BytesToString(Arrays.copyOf(manData, manDataLen)));
            return 0;
        }

        @Implementation
        protected int Java2CppDeviceNotificationConnect(int deviceIndex, byte[] manData, int manDataLen) {
            called("connect " + deviceIndex);
            return 0;
        }

        @Implementation
        protected int Java2CppDeviceNotificationDisconnect(int deviceIndex) {
            called("disconnect " + deviceIndex);
            return 0;
        }

        @Implementation
        protected int Java2CppVelvaroStartCamera() {
            // Records whether the call ran on the main looper, so a test that asks for the camera
            // from another thread can check that the call was moved to the UI thread.
            called("startCamera on ui " + (Looper.myLooper() == Looper.getMainLooper()));
            return 0;
        }

        @Implementation
        protected int Java2CppVelvaroStopCamera() {
            called("stopCamera on ui " + (Looper.myLooper() == Looper.getMainLooper()));
            return 0;
        }
    }

    /**
     * The class is named by string rather than by class literal, so Robolectric matches it by name
     * and no compile-time reference is needed.
     */
    @Implements(className = "com.gallavik.GallavikGLSurfaceView")
    public static class GLView extends ShadowGLSurfaceView {
        @Implementation
        protected static void nativeInitialize(GallavikActivity activity, AssetManager assetmanager) {
            called("initialize");
        }

        @Implementation
        protected static void nativeTerminate() {
            called("terminate");
        }

        @Implementation
        protected static void nativeInputAddTouchEvent(int phase, float x, float y, int button, float time, int tool, int id) {
            // Coordinates are cast to int, which truncates: x 12.9 and y 40.2 record as "12,40";
            // button, time and tool are left out.
            called("touch " + phase + " " + (int) x + "," + (int) y + " id " + id);
        }

        @Implementation
        protected static void nativeInputCancelTouchEvents() {
            called("touch cancel");
        }

        @Implementation
        protected static void nativeGamepadAddKeyEvent(int deviceid, int keycode, int action) {
            called("key " + keycode + " " + action);
        }

        @Implementation
        protected static void nativeGamepadAddMotionEvent(int deviceid, int deviceaxis, float value) {
            called("axis " + deviceaxis + " " + value);
        }

        @Implementation
        protected static void nativeWindowFocusChanged(boolean focus) {
            called("focus " + focus);
        }
    }

    @Implements(XGSVirtualKeyboard.class)
    public static class Keyboard {
        @Implementation
        protected void onHidden() {
            called("keyboard hidden");
        }

        @Implementation
        protected void nativeUnicodeCharCallback(int unicodeChar) {
            // The code point is cast to char: 65 records "char A", while a value above 0xFFFF
            // keeps only its low 16 bits.
            called("char " + (char) unicodeChar);
        }

        @Implementation
        protected void nativeMenuButtonCallback(boolean down) {
            called("menu " + down);
        }

        @Implementation
        protected void nativeBackButtonCallback(boolean down) {
            called("back " + down);
        }
    }

    @Implements(XGSConnectivityManager.class)
    public static class Connectivity {
        @Implementation
        protected static void nativeOnConnectivityStateChanged() {
            called("connectivity changed");
        }
    }

    @Implements(XGSMotionSensor.class)
    public static class Motion {
        @Implementation
        protected static void NativeAccelerometerCallback(float x, float y, float z) {
            called("accelerometer " + x + " " + y + " " + z);
        }
    }

    @Implements(XGSCameraInput.class)
    public static class Camera {
        @Implementation
        protected static void onPreviewFrameNative(byte[] data) {
            called("frame " + data.length);
        }
    }

    @Implements(ZapcodeScan.class)
    public static class Scanner {
        @Implementation
        protected static void setScreenRotationCW(int degrees) {
            called("rotation " + degrees);
        }
    }
}
