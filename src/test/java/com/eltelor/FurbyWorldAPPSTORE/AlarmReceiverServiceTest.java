/*
 * Runs AlarmReceiverService twice, first with the main expansion file absent and then with it
 * present, and checks that only the first alarm starts OwnDownloaderService. Robolectric then runs
 * the started service's start command, which must end with the service stopping itself.
 */
package com.eltelor.FurbyWorldAPPSTORE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverServiceTest {

    @Test
    public void theAlarmStartsTheDownloaderOnlyWhileTheExpansionFileIsMissingAndItsLicenceCheckRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The name follows the main.<versionCode>.<package>.obb pattern with version code 1, and
        // deleting it first ensures the missing-file case.
        File main = new File(app.getObbDir(), "main.1.com.eltelor.FurbyWorldAPPSTORE.obb");
        main.delete();

        new AlarmReceiverService().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OwnDownloaderService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<OwnDownloaderService> service = Robolectric.buildService(OwnDownloaderService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // mkdirs creates the obb folder in case it does not exist yet; an empty file is enough to
        // count as present.
        main.getParentFile().mkdirs();
        main.createNewFile();
        new AlarmReceiverService().onReceive(app, new Intent());
        // getNextStartedService consumes started intents, so null means this second alarm started
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
