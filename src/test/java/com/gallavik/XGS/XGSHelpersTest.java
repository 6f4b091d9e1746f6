/*
 * Robolectric tests for the XGS helper classes used by FluffActivity: the assert and date dialogs,
 * a two-button dialog, connectivity, the accelerometer, tombstone copying, intent hand-off, text
 * file helpers, the virtual keyboard and camera input. Dialog tests take the newest dialog from
 * ShadowDialog and press its buttons through click, which also drains the main looper so that
 * posted handlers have run before the checks. Results meant for native code are read from the
 * shared Engine.calls log, which launch empties before it builds a fresh activity for each test.
 */
package com.gallavik.XGS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.eltelor.FurbyWorldAPPSTORE.engine.Engine;
import com.gallavik.Fluff.FluffActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Fluff.class, Engine.GLView.class, Engine.Keyboard.class, Engine.Connectivity.class, Engine.Motion.class, Engine.Camera.class})
public class XGSHelpersTest {
    private FluffActivity activity;

    @Before
    public void launch() {
        Engine.calls.clear();
        activity = Robolectric.buildActivity(FluffActivity.class).setup().get();
    }

    private static void click(View button) {
        button.performClick();
        // Idling the main looper runs whatever the click posted, such as the dialog's dismissal,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Searches the view tree depth first for a Button whose text equals the given text exactly;
    // the first match in child order wins, and null means there is none.
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void anAssertShowsItsChoicesAndKillingItAnswersIgnore() {
        XGSAssert chosen = new XGSAssert("Index out of range");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // -1 means no choice has been made yet; pressing "Ignore Always" records 2 and closes the
        // dialog.
        assertEquals(-1, chosen.getChoice());
        click(button(dialog.getWindow().getDecorView(), "Ignore Always"));
        assertEquals(2, chosen.getChoice());
        assertFalse(dialog.isShowing());

        XGSAssert killed = new XGSAssert("Again");
        // Killing an unanswered assert records 1, the Ignore answer, and closes its dialog.
        killed.kill();
        assertEquals(1, killed.getChoice());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDatePickerKeepsDatesBetween1902AndTodayAndTellsAPickFromACancel() {
        Calendar today = Calendar.getInstance();
        XGSDatePicker picker = new XGSDatePicker(-1, -1, -1);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker view = dialog.getDatePicker();
        // Dates are clamped to the range from 1902 to today: the year 1850 is raised to 1902, and
        // 31 December of next year falls back to today's date.
        dialog.onDateChanged(view, 1850, 5, 3);
        assertEquals(1902, view.getYear());
        dialog.onDateChanged(view, today.get(Calendar.YEAR) + 1, 11, 31);
        // Calendar.MONTH is zero-based, like DatePicker.getMonth, so the two strings compare
        // directly.
        assertEquals(today.get(Calendar.YEAR) + " " + today.get(Calendar.MONTH) + " " + today.get(Calendar.DAY_OF_MONTH),
                view.getYear() + " " + view.getMonth() + " " + view.getDayOfMonth());
        // OK sets hasPicked without wasCancelled and keeps the clamped day.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(picker.getHasPicked());
        assertFalse(picker.getWasCancelled());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());

        // The year is the third argument, so the dialog opens on 2000.
        XGSDatePicker cancelled = new XGSDatePicker(5, 3, 2000);
        assertEquals(2000, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        // A cancel still counts as picked; only wasCancelled tells it apart from a real choice.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.getHasPicked());
        assertTrue(cancelled.getWasCancelled());
    }

    @Test
    public void theTwoButtonDialogTellsAChoiceFromACancel() {
        XGSTwoButtonDialog left = new XGSTwoButtonDialog("Save", "Save the game?", "Yes", "No");
        // The positive button counts as chosen and not cancelled.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(left.GetHasChosen());
        assertFalse(left.GetHasCancelled());

        XGSTwoButtonDialog right = new XGSTwoButtonDialog("Save", "Save the game?", "Yes", "No");
        // Nothing is chosen until a button is pressed; the negative button counts as both chosen
        // and cancelled.
        assertFalse(right.GetHasChosen());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(right.GetHasChosen() && right.GetHasCancelled());
    }

    @Test
    public void connectivityIsReadAndAChangeIsRefreshedBeforeNativeIsTold() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With no active network and no mobile entry, the manager reports not connected, the type
        // name "N/A" and mobile data off.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        XGSConnectivityManager manager = new XGSConnectivityManager(activity);
        assertFalse(manager.isActiveNetworkConnected());
        assertEquals("N/A", manager.getActiveNetworkTypeName());
        assertFalse(manager.getMobileDataEnabled());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The CONNECTIVITY_ACTION broadcast makes the manager read the network state again before
        // native code is told "connectivity changed", so the getters afterwards see Wi-Fi
        // connected.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Engine.got("connectivity changed"));
        assertTrue(manager.getWifiEnabled() && manager.isActiveNetworkConnected());
        assertEquals(NetworkInfo.State.CONNECTED, manager.getActiveNetworkState());
        manager.close();
    }

    @Test
    public void accelerometerReadingsReachNativeWhileEnabled() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow SensorManager lists no sensors until one is added, so the accelerometer is
        // added before the helper is built.
        shadowOf(sensors).addSensor(accelerometer);
        XGSMotionSensor motion = new XGSMotionSensor(sensors);
        assertTrue(motion.IsAccelerometerAvailable());
        motion.enableAccelerometer(SensorManager.SENSOR_DELAY_GAME);
        // Enabling registers the helper itself as the listener for the accelerometer.
        assertTrue(shadowOf(sensors).hasListener(motion, accelerometer));

        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 9.5f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // The event's x, y and z values reach native code as floats, in that order.
        assertTrue(Engine.got("accelerometer 1.0 2.0 9.5"));
        motion.disableAccelerometer();
        // Disabling clears the enabled flag and removes the helper from every sensor's listeners.
        assertFalse(motion.IsAccelerometerEnabled() || shadowOf(sensors).hasListener(motion));
    }

    @Test
    public void tombstonesNamingThePackageAreCopiedToFiles() {
        DropBoxManager dropBox = (DropBoxManager) activity.getSystemService(Context.DROPBOX_SERVICE);
        // Two tombstone entries: one whose text names this package between ">>>" and "<<<", and
        // one naming another package; only the first may be copied.
        shadowOf(dropBox).addData("SYSTEM_TOMBSTONE", 5000, ("pid: 12 >>> " + activity.getPackageName() + " <<<").getBytes());
        shadowOf(dropBox).addData("SYSTEM_TOMBSTONE", 9000, "pid: 13 >>> com.other.app <<<".getBytes());
        // Copying runs in the constructor, with no further call.
        new XGSTombstoneSystem(activity);

        // Copies land under external storage in <package>/tombstones; here that is one folder
        // holding one file.
        File root = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/tombstones");
        File[] folders = root.listFiles();
        assertEquals(1, folders.length);
        File[] tombstones = folders[0].listFiles();
        assertEquals(1, tombstones.length);
        assertTrue(XGSUtils.fileToString(tombstones[0]).contains(activity.getPackageName()));
    }

    @Test
    public void theIntentListenerHandsTheLastIntentOutOnceAndUtilsCopyText() throws Exception {
        XGSIntentListener listener = new XGSIntentListener();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        listener.onReceive(activity, intent);
        // getCurrentIntent hands the received intent out once and returns null after that.
        assertSame(intent, listener.getCurrentIntent());
        assertNull(listener.getCurrentIntent());

        File file = new File(activity.getFilesDir(), "note.txt");
        assertTrue(XGSUtils.stringToFile(file.getPath(), "Gr\u00fc\u00dfe from K\u00f6ln"));
        // stringToFile writes the bytes that String.getBytes() gives in the default charset,
        // checked here with non-ASCII text.
        assertArrayEquals("Gr\u00fc\u00dfe from K\u00f6ln".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals("abc", XGSUtils.inputStreamToString(new ByteArrayInputStream("abc".getBytes())));
        // fileToString returns null for a missing file rather than throwing.
        assertNull(XGSUtils.fileToString(new File(activity.getFilesDir(), "missing.txt")));
    }

    @Test
    public void theVirtualKeyboardSendsCharactersAndTheBackAndMenuKeysToNative() throws Exception {
        // With the keyboard hidden, A and DEL go out as characters on key up ("\b" for DEL), an
        // ACTION_MULTIPLE event sends each of its characters, MENU down and BACK down and up
        // report their state, and SPACE goes out as key code 62 with its action.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // This constructor builds an ACTION_MULTIPLE event that carries the string "hi".
        activity.dispatchKeyEvent(new KeyEvent(0, "hi", 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertEquals("[char a, char \b, char h, char i, menu true, back true, back false, key 62 0, key 62 1]", Engine.calls.toString());

        // mVirtualKeyboard is private to XGSActivity, so it is reached by reflection to show the
        // keyboard.
        Field field = XGSActivity.class.getDeclaredField("mVirtualKeyboard");
        field.setAccessible(true);
        ((XGSVirtualKeyboard) field.get(activity)).setVisible(true);
        assertTrue(activity.getVirtualKeyboardView().isFocused());
        Engine.calls.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // While the keyboard is shown, SPACE becomes the single character " " instead of two key
        // codes, and BACK hides the keyboard and takes its focus away instead of being reported as
        // back.
        assertEquals("[char  , keyboard hidden]", Engine.calls.toString());
        assertFalse(activity.getVirtualKeyboardView().isFocused());
    }

    @Test
    public void cameraInputOpensTheAskedCameraOnTheActivitysPreviewView() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 faces front and camera 1 faces rear, so each facing name maps to its own id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, rear);

        XGSCameraInput input = new XGSCameraInput();
        input.initialise(activity);
        // An unknown facing name opens nothing and returns false.
        assertFalse(input.start("SIDE"));
        assertTrue(input.start("REAR"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = XGSCameraInput.mCamera;
        // The preview is drawn into the holder of the activity's camera input surface.
        assertSame(activity.getCameraInputSurfaceView().getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        // Each preview frame reaches native code with its length, here 3 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[3]);
        assertTrue(Engine.got("frame 3"));

        assertTrue(input.stop());
        // Stopping releases the camera, after which a different facing can be opened.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(input.start("FRONT"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
