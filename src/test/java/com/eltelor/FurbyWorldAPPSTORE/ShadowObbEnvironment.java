package com.eltelor.FurbyWorldAPPSTORE;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric's storage has no OBB folder, which every device has: this gives one, under external
 * storage as on a device.
 */
@Implements(Environment.class)
public class ShadowObbEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppObbDirs(String packageName) {
        return new File[]{new File(getExternalStorageDirectory(), "Android/obb/" + packageName)};
    }
}
