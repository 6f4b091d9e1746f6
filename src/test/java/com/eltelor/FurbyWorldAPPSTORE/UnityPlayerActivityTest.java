/*
 * Launches both Unity activities and checks what they hand on: the Unity view as content, the main
 * expansion file as package code path, pause and resume reaching Unity, and Bluetooth state
 * receivers that last only while the activity does. Two further tests feed permission and
 * Bluetooth-enable results through the activity. Using the UnityMessages rule, they check that
 * each result reaches only the handlers for its request code.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    @Test
    public void bothUnityActivitiesLaunchWithTheUnityViewAndPassTheirLifecycleOn() {
        // Reset runs once, because each assertLaunch destroys its own Bluetooth instances at its
        // end before the next launch.
        UnityApp.reset();
        assertLaunch(Robolectric.buildActivity(UnityPlayerActivity.class));
        assertLaunch(Robolectric.buildActivity(UnityPlayerNativeActivity.class));
    }

    private void assertLaunch(ActivityController<? extends Activity> controller) {
        // Called before setup so the activity starts on a device with Bluetooth LE available.
        UnityApp.bluetoothOn();
        Activity activity = controller.setup().get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        // The package code path must point at the version-1 main expansion file in the obb folder,
        // not at the APK.
        assertEquals(new File(activity.getObbDir(), "main.1.com.eltelor.FurbyWorldAPPSTORE.obb").getPath(), activity.getPackageCodePath());
        // The obb folder must be the one under external storage, as on a device.
        assertTrue(activity.getPackageCodePath().contains("/Android/obb/"));

        // ViewUtils holds this Unity view.
        ViewUtils.ShowUnity(false);
        assertEquals(View.GONE, content.getVisibility());

        // Cleared so that the printed checks see only lines from this pause and resume.
        unity.clear();
        controller.pause();
        assertTrue(unity.printed("UnityPlayer paused"));
        controller.resume();
        assertTrue(unity.printed("UnityPlayer resumed"));

        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartClientManager();
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.StartServerManager();
        // Client and server each register one receiver for ACTION_STATE_CHANGED, and destroying
        // the activity must unregister both.
        assertEquals(2, stateReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, stateReceivers());
        // The instances are destroyed so the next assertLaunch starts fresh managers for its own
        // activity.
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.DestroyClientInstance();
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.DestroyServerInstance();
    }

    /**
     * Counts the receivers registered anywhere in the application whose filter holds the adapter
     * state action.
     */
    private static int stateReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (wrapper.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED))
                count++;
        return count;
    }

    @Test
    public void permissionResultsReachEachHandlerOnItsOwnRequestCode() {
        UnityPlayerActivity activity = UnityApp.launch().get();
        UnityApp.bluetoothOn();
        // Location is denied after bluetoothOn granted it, so scanning has to ask at runtime.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Scanning asks for location under REQUEST_LOCATION_BT, and a refusal is sent to
        // Ble.OnRefused.
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartScanning("LOW_POWER", "Ble", "OnRefused");
        // Android takes one request at a time and cancels the second at once.
        com.obsazo.Utils.AndroidBridge.RequestPermission(Manifest.permission.CAMERA, "Misc", "OnPermission");
        // The camera request reaches MiscUtils with no entries, which it answers as "false", while
        // the location request is still pending.
        assertEquals("[false]", unity.sent("Misc", "OnPermission").toString());
        UnityApp.answerPermissions(activity, BKBluetoothLEUtils.REQUEST_LOCATION_BT, location, denied);
        assertEquals("[false]", unity.sent("Ble", "OnRefused").toString());

        com.obsazo.Utils.AndroidBridge.RequestPermission(Manifest.permission.CAMERA, "Misc", "OnPermission");
        // With nothing else pending, this camera request is the outstanding one, under MiscUtils'
        // own code 3039.
        assertEquals(MiscUtils.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result carrying the Bluetooth code must reach only the Bluetooth handler. The
        // OnPermission count staying at 1 shows MiscUtils ignored it and kept its callback.
        activity.onRequestPermissionsResult(BKBluetoothLEUtils.REQUEST_LOCATION_BT, location, denied);
        assertEquals("[false, false]", unity.sent("Ble", "OnRefused").toString());
        assertEquals(1, unity.sent("Misc", "OnPermission").size());

        // The kept camera callback now receives the grant, and the Bluetooth handler stays silent.
        UnityApp.answerPermissions(activity, MiscUtils.REQUEST_PERMISSIONS, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[false, true]", unity.sent("Misc", "OnPermission").toString());
        assertEquals(2, unity.sent("Ble", "OnRefused").size());

        // A location request cancelled that way, with no entries, is refused.
        com.obsazo.Utils.AndroidBridge.RequestPermission(Manifest.permission.RECORD_AUDIO, "Misc", "OnPermission");
        // The audio request is still open, so this scan's location request is the overlapping
        // second one, which adds a third false.
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartScanning("LOW_POWER", "Ble", "OnRefused");
        assertEquals("[false, false, false]", unity.sent("Ble", "OnRefused").toString());
    }

    @Test
    public void anEnableResultReachesTheRunningClientAndServer() {
        UnityPlayerActivity activity = UnityApp.launch().get();
        UnityApp.bluetoothOn();
        // The adapter is off at start, so each manager asks for Bluetooth to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.SetDidStartClientManagerCallback("Client", "OnStart");
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.SetDidStartServerManagerCallback("Server", "OnStart");
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartClientManager();
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.StartServerManager();
        // Only the next started-for-result intent is checked, and it must be the enable request.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One result under REQUEST_ENABLE_BT must reach both client and server, and each sends 5
        // now that the adapter is on.
        activity.onActivityResult(BKBluetoothLEUtils.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
        assertEquals("[5]", unity.sent("Client", "OnStart").toString());
        assertEquals("[5]", unity.sent("Server", "OnStart").toString());
        // The server is as after a start with Bluetooth on: it advertises.
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.SetDidStartAdvertisingCallback("Server", "OnAdvertise");
        com.obsazo.Bluetooth.LowEnergy.Server.AndroidBridge.StartAdvertisement("Pad", "LOW_LATENCY", "Server", "OnRefused");
        // The advertising callback arrives only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", unity.sent("Server", "OnAdvertise").toString());

        // A cancelled enable result sends 3 to both, appended after the earlier 5.
        activity.onActivityResult(BKBluetoothLEUtils.REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, null);
        assertEquals("[5, 3]", unity.sent("Client", "OnStart").toString());
        assertEquals("[5, 3]", unity.sent("Server", "OnStart").toString());
    }
}
