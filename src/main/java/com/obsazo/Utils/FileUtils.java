package com.obsazo.Utils;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * When set, assets are read from the expansion zip at dataPath instead of the APK.
     */
    public static boolean isOBB = false;
    public static String dataPath = null;

    /**
     * Returns the asset's text as UTF-8. In the expansion zip the asset is the entry
     * "assets/<name>". A missing asset or zip gives null.
     */
    public static String ReadTextFromAssetFile(Activity activity, String name) {
        try {
            if (isOBB) {
                ZipFile zip = new ZipFile(dataPath);
                try {
                    ZipEntry entry = zip.getEntry("assets/" + name);
                    return entry == null ? null : ReadText(zip.getInputStream(entry));
                } finally {
                    zip.close();
                }
            }
            return ReadText(activity.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    private static String ReadText(InputStream stream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = stream.read(buffer)) > 0) {
            text.write(buffer, 0, length);
        }
        stream.close();
        return text.toString("UTF-8");
    }
}
