/*
 * reset clears the static state of the Bluetooth client and server, FileUtils and VelvaroManager.
 * launch runs reset before building and fully setting up UnityPlayerActivity. The other helpers
 * fake device state, deliver permission results or write private statics by reflection.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServer;
import com.obsazo.Utils.FileUtils;
import com.obsazo.VelvaroSDK.VelvaroManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Starts the launcher activity with fresh plug-in singletons, which otherwise keep the activity of
 * an earlier test.
 */
public class UnityApp {
    public static ActivityController<UnityPlayerActivity> launch() {
        // Reset comes first so the new activity's setup runs against cleared statics rather than
        // the ones an earlier test left.
        reset();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    public static void reset() {
        BKBluetoothLEClient.DestroyInstance();
        BKBluetoothLEServer.DestroyInstance();
        // These are FileUtils' defaults, so assets are read from the APK again.
        FileUtils.isOBB = false;
        FileUtils.dataPath = null;
        // VelvaroManager's fields are written by reflection, so renaming instance or active fails
        // here at run time, not at compile time.
        setStatic(VelvaroManager.class, "instance", null);
        setStatic(VelvaroManager.class, "active", false);
    }

    /** A device with Bluetooth LE switched on and location granted. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Answers a runtime permission request the way Android does, through the activity. */
    public static void answerPermissions(Activity activity, int requestCode, String[] permissions, int[] results) {
        // The "@android:requestPermissions:" who string and these extra keys match the ones
        // Activity uses to route a permission result back to onRequestPermissionsResult with the
        // given request code.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            // setAccessible allows writing private fields, and the null target passed to set
            // selects the static field.
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing field becomes an AssertionError, so the calling test fails instead of
            // carrying on with stale state.
            throw new AssertionError(e);
        }
    }
}
