/*
 * Unity-facing calls for the code scanner: register the receiver callback, add targets, and start
 * or dismiss tracking, all through the VelvaroManager singleton.
 */
package com.obsazo.VelvaroSDK;

import com.obsazo.Utils.Callbacks.UnityCallback;
import com.velvaro.ZapcodeScan;

/**
 * Static entry points from Unity that forward to the single VelvaroManager instance.
 */
public class AndroidBridge {

    public static void SetCodeReceiver(String objectName, String objectMethod) {
        VelvaroManager.getInstance().SetCodeReceiver(new UnityCallback(objectName, objectMethod));
    }

    public static String GetLoadPath() {
        return VelvaroManager.getInstance().GetLoadPath();
    }

    public static void AddTarget(String path) {
        VelvaroManager.getInstance().AddTarget(path);
    }

    /**
     * Clears targets in the scanner library directly, without going through VelvaroManager.
     */
    public static void ClearTargets() {
        ZapcodeScan.clearTargets();
    }

    public static void StartTracking() {
        VelvaroManager.getInstance().StartTracking();
    }

    /**
     * Maps to StopTracking, which does nothing unless a scan is active.
     */
    public static void DismissView() {
        VelvaroManager.getInstance().StopTracking();
    }
}
