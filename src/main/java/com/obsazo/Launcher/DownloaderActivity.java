package com.obsazo.Launcher;

import android.content.Context;
import android.content.pm.PackageManager;

public class DownloaderActivity {

    /**
     * Path of the main or patch expansion file: <obb dir>/main.<versionCode>.<package>.obb. An
     * unknown package gives version code 0.
     */
    public static String getDataXAPKFilePath(Context context, boolean main) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getObbDir() + "/" + (main ? "main" : "patch") + "." + versionCode + "." + context.getPackageName() + ".obb";
    }
}
