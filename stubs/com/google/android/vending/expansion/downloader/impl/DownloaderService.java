// Stand-in for the expansion-file downloader library's service, which no registry serves. Before
// any download it asks the licence check; the licence server is not rebuilt here and its stand-in
// always refuses, so the service stops without downloading.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed(getPublicKey(), getSALT())) {
            Log.w(TAG, "Licence check refused: nothing is downloaded");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** The licence server's answer: this stand-in always refuses. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }
}
