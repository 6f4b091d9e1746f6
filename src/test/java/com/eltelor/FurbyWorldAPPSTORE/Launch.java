package com.eltelor.FurbyWorldAPPSTORE;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: builds the launcher activity as Android does, then plays Unity's part with a few
 * bridge calls. Their answers come back through UnityPlayer.UnitySendMessage, which prints them.
 * Run it alone with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.eltelor.FurbyWorldAPPSTORE", UnityPlayerActivity.class.getName());
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup().get();
        System.out.println("Launched " + activity.getComponentName().getClassName());

        com.obsazo.Utils.AndroidBridge.SetCliboardText("launch", "hello from Unity");
        com.obsazo.Utils.AndroidBridge.GetClipboard("Launcher", "OnClipboard");
        System.out.println("Scanner load path: " + com.obsazo.VelvaroSDK.AndroidBridge.GetLoadPath());
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.SetDidStartClientManagerCallback("Launcher", "OnClientManager");
        com.obsazo.Bluetooth.LowEnergy.Client.AndroidBridge.StartClientManager();
    }
}
