/*
 * Second Unity host activity with the same wiring: superclass first, then lifecycle, permission
 * and activity-result events go out to the video player, analytics, the scanner and whichever
 * Bluetooth LE roles are running. The package code path points at the data expansion file.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServer;
import com.obsazo.Launcher.Constants;
import com.obsazo.Launcher.DownloaderActivity;
import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.VelvaroSDK.VelvaroManager;
import com.prime31.LocalyticsPlugin;
import com.velvaro.ZapcodeScan;

public class UnityPlayerNativeActivity extends com.prime31.UnityPlayerNativeActivity {

    @Override
    public String getPackageCodePath() {
        // Callers that ask for the package code path get the expansion file path that
        // DownloaderActivity builds, not the APK path.
        return DownloaderActivity.getDataXAPKFilePath(this, Constants.USE_MAIN_EXP_FOR_ASSETS_FOLDER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate so that the superclass has already set up mUnityPlayer.
        ViewUtils.SetViews(mUnityPlayer);

        try {
            // If the scanner library is missing, the error is printed and startup continues.
            System.loadLibrary("zapcodescan");
        } catch(UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerInterface.OnPause();

        LocalyticsPlugin.onPause();
        ZapcodeScan.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoPlayerInterface.OnResume();

        LocalyticsPlugin.onResume();
        ZapcodeScan.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // IsRunning guards each role, so only a started client or server has its state delegate
        // removed.
        if(BKBluetoothLEClient.IsRunning()) {
            BKBluetoothLEClient.getInstance().UnregisterStateDelegate();
        }
        if(BKBluetoothLEServer.IsRunning()) {
            BKBluetoothLEServer.getInstance().UnregisterStateDelegate();
        }

        ZapcodeScan.onDestroyCameraView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permission handlers get every result as it arrived.
        BKBluetoothLEUtils.DidReceivePermissionResult(this, requestCode, permissions, grantResults);
        MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (BKBluetoothLEClient.IsRunning()) {
            BKBluetoothLEClient.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (BKBluetoothLEServer.IsRunning()) {
            BKBluetoothLEServer.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Can serve as a layout onClick handler; the passed view is ignored.
     */
    public void StopScan(View v) {
        VelvaroManager.getInstance().StopTracking();
    }

}
