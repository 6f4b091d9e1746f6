package com.obsazo.Utils.Callbacks;

import com.unity3d.player.UnityPlayer;

/**
 * Sends each result to the named method of the named Unity GameObject.
 */
public class UnityCallback implements GenericCallback {
    private final String objectName;
    private final String methodName;

    public UnityCallback(String objectName, String methodName) {
        this.objectName = objectName;
        this.methodName = methodName;
    }

    public void callBack(String result) {
        UnityPlayer.UnitySendMessage(objectName, methodName, result);
    }
}
