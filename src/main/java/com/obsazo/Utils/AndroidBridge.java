/*
 * Static entry points for Unity scripts that forward to clipboard, media, permission, popup and
 * file helpers, passing UnityPlayer.currentActivity as the context. Where a result comes back
 * later, the caller names a Unity object and method, and these are wrapped in a UnityCallback that
 * is handed to the helper.
 */
package com.obsazo.Utils;

import com.obsazo.Utils.Callbacks.UnityCallback;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge {

    public static void GetClipboard(String callbackObjectName, String callbackMethodName) {
        ClipboardUtils.ReadFromClipboard(UnityPlayer.currentActivity, new UnityCallback(callbackObjectName, callbackMethodName));
    }

    public static void SetCliboardText(String label, String text) {
        ClipboardUtils.CopyToClipboard(UnityPlayer.currentActivity, label, text);
    }

    public static void TransferToCameraRoll(String pathToImage, String callbackObjectName, String callbackMethodName) {
        MiscUtils.TransferToCameraRoll(UnityPlayer.currentActivity, pathToImage, new UnityCallback(callbackObjectName, callbackMethodName));
    }

    public static void RequestPermission(String permissions, String callbackObjectName, String callbackMethodName) {
        // Permissions arrive as one string joined by slashes, so "A/B" becomes the two-element
        // array {"A", "B"}; a string with no slash gives one entry.
        MiscUtils.RequestPermission(UnityPlayer.currentActivity, permissions.split("/"), new UnityCallback(callbackObjectName, callbackMethodName));
    }

    public static void PauseUnity(boolean doPause) {
        ViewUtils.PauseUnity(doPause);
    }

    public static void HidePopup() {
        ViewUtils.HidePopup();
    }

    public static void ShowLoadingPopup(String text) {
        ViewUtils.ShowLoadingPopup(UnityPlayer.currentActivity, text);
    }

    public static void ShowPopup(String title, String message, String firstButton, String secondButton, String callbackObjectName, String callbackMethodName) {
        ViewUtils.ShowPopup(UnityPlayer.currentActivity, title, message, firstButton, secondButton, new UnityCallback(callbackObjectName, callbackMethodName));
    }

    public static String ReadTextAsset(String assetName) {
        return FileUtils.ReadTextFromAssetFile(UnityPlayer.currentActivity, assetName);
    }

    /**
     * Writes the static isOBB flag and dataPath on FileUtils, so the setting applies to every
     * later FileUtils call, not to a single read.
     */
    public static void SetAndroidOBB(boolean value, String path) {
        FileUtils.isOBB = value;
        FileUtils.dataPath = path;
    }
}
