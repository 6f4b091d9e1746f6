/*
 * Copies system tombstone crash reports that mention this app's package name from the
 * DropBoxManager into a folder on external storage, all inside the constructor. The folder is
 * named after the package's last-update time, and only entries after that time are read, so each
 * install or update gets its own set of files. Each matching entry goes to a file named by the
 * entry's own timestamp and is rewritten only when its text differs. A SecurityException from the
 * DropBox calls is logged with a hint about granting READ_LOGS, and it ends the scan.
 */
package com.gallavik.XGS;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;

public class XGSTombstoneSystem
{
    private static final String TAG = "XGSTombstoneSystem";

    XGSTombstoneSystem(Context context)
    {
        try
        {
            final android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);

            // One second-resolution pattern serves for both the directory and the file names, and
            // it avoids colons so the result is usable as a path component.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");

            // External storage root, then package name, then "tombstones", then the formatted
            // last-update time, so an app update starts a new directory.
            String tombstoneDir = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/tombstones/" + sdf.format(new java.util.Date(packageInfo.lastUpdateTime)) +"/";
            Log.i(TAG, "Tombstone directory: " + tombstoneDir);
            // The mkdirs result is ignored; if the directory cannot be made, stringToFile later
            // fails, prints the error and returns false.
            new File(tombstoneDir).mkdirs();

            try
            {
                android.os.DropBoxManager dropboxManager = (android.os.DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);

                // Starts at the package's last-update time so crashes from before this install or
                // update are skipped; null means no entry remains.
                android.os.DropBoxManager.Entry entry = dropboxManager.getNextEntry("SYSTEM_TOMBSTONE", packageInfo.lastUpdateTime);

                while(entry != null)
                {
                    try
                    {
                        String tombstoneString = XGSUtils.inputStreamToString(entry.getInputStream());
                        entry.getInputStream().close();
                        // The SYSTEM_TOMBSTONE tag covers native crashes from every process, so
                        // only entries whose text names this package are kept.
                        if(tombstoneString.contains(context.getPackageName()))
                        {
                            String tombstoneFile = sdf.format(new java.util.Date(entry.getTimeMillis())) + ".tombstone";
                            Log.i(TAG, "Tombstone file: " +  tombstoneFile);

                            // Stays null when no file exists, so the equals check below is false
                            // and the file is written.
                            String existingTombstoneString = null;
                            java.io.File existingTombstoneFile = new File(tombstoneDir + tombstoneFile);
                            if(existingTombstoneFile.exists())
                            {
                                existingTombstoneString = XGSUtils.fileToString(existingTombstoneFile);
                            }
                            // Identical text skips the write, so repeated launches leave
                            // already-saved tombstones untouched.
                            if(!tombstoneString.equals(existingTombstoneString))
                            {
                                XGSUtils.stringToFile(tombstoneDir + tombstoneFile, tombstoneString);
                            }
                        }
                    }
                    catch (java.io.IOException e)
                    {
                        e.printStackTrace();
                    }
                    entry.close();
                    // The cursor moves one millisecond past this entry's timestamp so the same
                    // entry is not returned again; the loop ends when getNextEntry returns null.
                    entry = dropboxManager.getNextEntry("SYSTEM_TOMBSTONE", entry.getTimeMillis()+1);
                }
            }
            catch (java.lang.SecurityException e)
            {
                e.printStackTrace();
                Log.i(TAG, "No READ_LOGS permission?  This can be set via ADB. adb shell pm grant " + context.getPackageName() + " android.permission.READ_LOGS.  This is a developer permission and will stay granted until the application has been uninstalled.");
            }

        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
            // If the own package cannot be looked up, nothing is copied.
            e.printStackTrace();
        }
    }
}
