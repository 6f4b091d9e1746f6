// Stand-in for Unity's player view (the Unity engine is a host program and is not rebuilt here).
// It is a plain FrameLayout that marks the Unity activity and prints what the plug-ins send back to
// Unity, so the Java plug-ins can run without the engine.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Unity would call the named method on the named GameObject with the argument; here the
     * message is printed.
     */
    public static void UnitySendMessage(String objectName, String methodName, String argument) {
        System.out.println("UnitySendMessage " + objectName + "." + methodName + ": " + argument);
    }

    public void pause() {
        System.out.println("UnityPlayer paused");
    }

    public void resume() {
        System.out.println("UnityPlayer resumed");
    }

    public void quit() {
        System.out.println("UnityPlayer quit");
    }
}
