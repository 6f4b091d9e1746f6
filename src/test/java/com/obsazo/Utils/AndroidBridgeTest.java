/*
 * Tests the general utility bridge: clipboard text, copying an image into the public Pictures
 * folder, runtime permission requests, popups, pausing Unity, and reading text assets from the APK
 * or from an expansion zip. Each test starts from a freshly launched activity and checks the
 * results the bridge sends to Unity through the UnityMessages rule, or what Robolectric shadows
 * recorded.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.eltelor.FurbyWorldAPPSTORE.UnityApp;
import com.eltelor.FurbyWorldAPPSTORE.UnityMessages;
import com.eltelor.FurbyWorldAPPSTORE.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = UnityApp.launch().get();
    }

    @Test
    public void clipboardTextSetIsReadBackAndAnEmptyClipboardReadsEmpty() {
        // Reading before anything is set reports an empty string, which is the first entry in the
        // asserted list.
        AndroidBridge.GetClipboard("Clip", "OnText");
        AndroidBridge.SetCliboardText("code", "ABC-123");
        AndroidBridge.GetClipboard("Clip", "OnText");
        assertEquals("[, ABC-123]", unity.sent("Clip", "OnText").toString());
    }

    @Test
    public void anImageIsCopiedToThePicturesFolderAndScannedWhileAMissingOneFails() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The existing file is copied under the same name into the public Pictures directory and
        // passed to the media scanner, and reports true. The missing file reports false.
        AndroidBridge.TransferToCameraRoll(image.getPath(), "Roll", "OnDone");
        AndroidBridge.TransferToCameraRoll(new File(activity.getCacheDir(), "none.png").getPath(), "Roll", "OnDone");

        assertEquals("[true, false]", unity.sent("Roll", "OnDone").toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png");
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
    }

    @Test
    public void permissionsAreRequestedTogetherAndAnsweredByTheirResults() {
        String[] both = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // Permissions are given as one slash-separated string, and both are asked for in a single
        // request.
        AndroidBridge.RequestPermission("android.permission.CAMERA/android.permission.RECORD_AUDIO", "Perm", "OnResult");
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // One denied permission makes the whole result false.
        UnityApp.answerPermissions(activity, MiscUtils.REQUEST_PERMISSIONS, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        AndroidBridge.RequestPermission("android.permission.CAMERA/android.permission.RECORD_AUDIO", "Perm", "OnResult");
        UnityApp.answerPermissions(activity, MiscUtils.REQUEST_PERMISSIONS, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        // Once both permissions are already granted, the call reports true with no request
        // answered, so this third result arrives without a dialog.
        AndroidBridge.RequestPermission("android.permission.CAMERA/android.permission.RECORD_AUDIO", "Perm", "OnResult");
        assertEquals("[false, true, true]", unity.sent("Perm", "OnResult").toString());
    }

    @Test
    public void popupsAnswerTheirButtonAndHideWhileUnityPausesAndResumes() {
        AndroidBridge.ShowPopup("Title", "Message", "Yes", "No", "Popup", "OnButton");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Message", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Title", shadowOf(popup).getTitle().toString());
        assertEquals("No", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Running the looper after each click lets the posted button handling send its result.
        // Positive is reported as 0 and negative as 1.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AndroidBridge.ShowPopup("Title", "Message", "Yes", "No", "Popup", "OnButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 1]", unity.sent("Popup", "OnButton").toString());

        AndroidBridge.ShowLoadingPopup("Loading...");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage().toString());
        // HidePopup dismisses the loading dialog shown by ShowLoadingPopup.
        AndroidBridge.HidePopup();
        assertFalse(loading.isShowing());

        // Messages are cleared before each pause call, so each printed check sees only the output
        // of that call.
        unity.clear();
        AndroidBridge.PauseUnity(true);
        assertTrue(unity.printed("UnityPlayer paused"));
        unity.clear();
        AndroidBridge.PauseUnity(false);
        assertTrue(unity.printed("UnityPlayer resumed"));
    }

    @Test
    public void textAssetsComeFromTheApkOrAfterSetAndroidObbFromTheExpansionZip() throws Exception {
        // The asset text is returned as stored in the APK, including its trailing newline, and a
        // missing asset gives null.
        assertEquals("Asset text from the APK\n", AndroidBridge.ReadTextAsset("greeting.txt"));
        assertNull(AndroidBridge.ReadTextAsset("missing.txt"));

        File obb = new File(activity.getCacheDir(), "main.obb");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        // Assets in the expansion zip sit under an "assets/" prefix, and the stream is closed
        // before SetAndroidOBB so the entry is fully written.
        zip.putNextEntry(new ZipEntry("assets/greeting.txt"));
        zip.write("Asset text from the expansion file".getBytes(StandardCharsets.UTF_8));
        zip.close();
        AndroidBridge.SetAndroidOBB(true, obb.getPath());
        assertEquals("Asset text from the expansion file", AndroidBridge.ReadTextAsset("greeting.txt"));
        assertNull(AndroidBridge.ReadTextAsset("missing.txt"));
    }
}
