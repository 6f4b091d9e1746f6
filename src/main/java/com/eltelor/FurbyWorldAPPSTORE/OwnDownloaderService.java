package com.eltelor.FurbyWorldAPPSTORE;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion-file downloader. No licensing key ships with this source, so the licence
 * check refuses and nothing is downloaded.
 */
public class OwnDownloaderService extends DownloaderService {
    private static final byte[] SALT = new byte[]{7, -3, 19, 64, -81, 5, 33, -120, 12, 90, -47, 2, 118, -9, 56, 0, -66, 21, 3, -30};

    @Override
    public String getPublicKey() {
        return null;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiverService.class.getName();
    }
}
