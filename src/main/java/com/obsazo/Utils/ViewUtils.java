package com.obsazo.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Shows and hides the Unity view, views laid over it and popups. All view work runs on the UI
 * thread; calls without an activity use the Unity activity.
 */
public class ViewUtils {

    private static UnityPlayer unityPlayer;

    /**
     * The popup or loading popup showing now, if any. Showing one replaces the other.
     */
    private static Dialog popup;

    public static void SetViews(UnityPlayer player) {
        unityPlayer = player;
    }

    public static void PauseUnity(final boolean doPause) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (doPause)
                    unityPlayer.pause();
                else
                    unityPlayer.resume();
            }
        });
    }

    public static void ShowUnity(final boolean show) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                unityPlayer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Adds the view over the activity's content.
     */
    public static void ShowView(final Activity activity, final View view, final FrameLayout.LayoutParams layoutParams) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.addContentView(view, layoutParams);
            }
        });
    }

    public static void HideView(Activity activity, final View view) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (view != null && view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }

    /**
     * Inflates the layout resource of that name, so a layout's onClick handlers reach the
     * activity.
     */
    public static View ViewFromLayout(Activity activity, String layoutName) {
        int layoutId = activity.getResources().getIdentifier(layoutName, "layout", activity.getPackageName());
        return activity.getLayoutInflater().inflate(layoutId, null);
    }

    /**
     * Answers "0" for the first button and "1" for the second. The popup can't be cancelled
     * otherwise.
     */
    public static void ShowPopup(final Activity activity, final String title, final String message, final String firstButton, final String secondButton, final GenericCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        popup = null;
                        callback.callBack(which == DialogInterface.BUTTON_POSITIVE ? "0" : "1");
                    }
                };
                DismissPopup();
                popup = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(firstButton, listener)
                        .setNegativeButton(secondButton, listener)
                        .show();
            }
        });
    }

    public static void ShowLoadingPopup(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DismissPopup();
                popup = ProgressDialog.show(activity, null, text, true, false);
            }
        });
    }

    public static void HidePopup() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                DismissPopup();
            }
        });
    }

    private static void DismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
