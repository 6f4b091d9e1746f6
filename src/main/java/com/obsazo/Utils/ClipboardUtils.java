package com.obsazo.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.obsazo.Utils.Callbacks.GenericCallback;

/**
 * The clipboard is used on the UI thread, where its service expects to be called.
 */
public class ClipboardUtils {

    /**
     * Answers the text of the primary clip's first item, or "" when the clipboard is empty.
     */
    public static void ReadFromClipboard(final Activity activity, final GenericCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                String text = "";
                if (clip != null && clip.getItemCount() > 0) {
                    text = clip.getItemAt(0).coerceToText(activity).toString();
                }
                callback.callBack(text);
            }
        });
    }

    public static void CopyToClipboard(final Activity activity, final String label, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            }
        });
    }
}
