package com.obsazo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import com.obsazo.Utils.Callbacks.GenericCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MiscUtils {

    /**
     * Distinct from BKBluetoothLEUtils.REQUEST_LOCATION_BT (3038), since both handlers see every
     * permission result.
     */
    public static final int REQUEST_PERMISSIONS = 3039;

    private static GenericCallback permissionCallback;

    /**
     * Copies the image into the shared Pictures folder under its own file name and has the media
     * scanner index it. Answers "true", or "false" when the file is missing or the copy fails.
     */
    public static void TransferToCameraRoll(Activity activity, String pathToImage, GenericCallback callback) {
        File source = new File(pathToImage);
        if (!source.isFile()) {
            callback.callBack("false");
            return;
        }

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(pictures, source.getName());
        try {
            pictures.mkdirs();
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            callback.callBack("false");
            return;
        }

        MediaScannerConnection.scanFile(activity, new String[]{target.getAbsolutePath()}, null, null);
        callback.callBack("true");
    }

    /**
     * Answers "true" at once when every permission is already granted. Otherwise the callback is
     * kept until DidReceivePermissionResult; a second request before then replaces it.
     */
    @SuppressLint("NewApi")
    public static void RequestPermission(Activity activity, String[] permissions, GenericCallback callback) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }

        if (granted) {
            callback.callBack("true");
        } else {
            permissionCallback = callback;
            activity.requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Takes the arguments delivered to onRequestPermissionsResult and ignores other request codes.
     * Any denied entry, or an interrupted request with no results, answers "false".
     */
    public static void DidReceivePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS || permissionCallback == null)
            return;

        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        GenericCallback callback = permissionCallback;
        permissionCallback = null;
        callback.callBack(granted ? "true" : "false");
    }
}
