/*
 * On each broadcast it receives, asks the expansion-file downloader library to start
 * OwnDownloaderService if a download is still required. A NameNotFoundException from that check is
 * only printed, and the returned result is ignored.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiverService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OwnDownloaderService.class);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
