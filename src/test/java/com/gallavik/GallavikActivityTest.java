/*
 * Robolectric tests that drive FluffActivity with Engine's shadow classes registered for the
 * platform classes they name, and that check the text entries gathered in the shared Engine.calls
 * log. Each test starts from a freshly built activity and an emptied log. The tests cover game
 * keys and joystick axes, touch phases, native start and end across two successive views, and the
 * order of work on the engine's thread.
 */
package com.gallavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.eltelor.FurbyWorldAPPSTORE.engine.Engine;
import com.gallavik.Fluff.FluffActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Fluff.class, Engine.GLView.class, Engine.Keyboard.class})
public class GallavikActivityTest {
    private FluffActivity activity;

    @Before
    public void launch() {
        // Engine.calls is static and outlives each test, so it is emptied before the activity is
        // built, or entries from earlier tests would still be in it.
        Engine.calls.clear();
        activity = Robolectric.buildActivity(FluffActivity.class).setup().get();
    }

    @Test
    public void gameKeysAndJoystickAxesReachNative() {
        // Only game keys are passed on: DPAD_LEFT (21) and BUTTON_A (96) appear with their action,
        // 0 for ACTION_DOWN and 1 for ACTION_UP, while VOLUME_UP leaves no entry.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("[key 21 0, key 96 1]", Engine.calls.toString());

        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // A single-pointer ACTION_MOVE carrying SOURCE_JOYSTICK and the pad's device id, with only
        // AXIS_X set, to 0.5.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, pointer, coords, 0, 0, 1, 1, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // The shadow's device is set too, so getDevice on the event returns the named pad.
        shadowOf(stick).setDevice(pad);
        Engine.calls.clear();
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // Every axis from 0 up to AXIS_GENERIC_16 is reported once, unset ones included:
        // AXIS_GENERIC_16 is 47, so there are 48 axis entries, and AXIS_X is axis 0, hence "axis 0
        // 0.5".
        assertEquals(MotionEvent.AXIS_GENERIC_16 + 1, Engine.count("axis "));
        assertTrue(Engine.got("axis 0 0.5"));
    }

    @Test
    public void touchesReachNativeWithTheirPhases() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity puts its GL view as the first child of the content frame.
        GallavikGLSurfaceView view = (GallavikGLSurfaceView) content.getChildAt(0);
        view.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_MOVE, 12, 24, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1700, MotionEvent.ACTION_UP, 12, 24, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1800, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Each touch carries its action (0 down, 2 move, 1 up), its coordinates and pointer id 0,
        // while a cancel is logged without them.
        assertEquals("[touch 0 10,20 id 0, touch 2 12,24 id 0, touch 1 12,24 id 0, touch cancel]", Engine.calls.toString());
    }

    @Test
    public void nativeCodeEndedByTheEngineOrTheViewStartsAgainWithTheNextView() throws Exception {
        // With the static context flag cleared, the next frame initialises native code and then
        // terminates it, as the expected log shows.
        GallavikGLSurfaceView.mContextInitialized = false;
        renderer(activity).onDrawFrame(null);
        assertEquals("[initialize, terminate]", Engine.calls.toString());

        // The engine signalled its end; the activity launched next initialises it again.
        FluffActivity next = Robolectric.buildActivity(FluffActivity.class).setup().get();
        // Only onSurfaceCreated is driven here; after the earlier termination, the new view
        // initialises native code again, and terminate() on that view ends it a second time.
        renderer(next).onSurfaceCreated(null, null);
        ((GallavikActivity) next).mGLSurfaceView.terminate();
        assertEquals("[initialize, terminate, initialize, terminate]", Engine.calls.toString());
    }

    /** The view's renderer, once the view has set itself initialised on the GL thread. */
    private static GLSurfaceView.Renderer renderer(FluffActivity activity) throws Exception {
        // Waits up to 50 × 100 ms = 5 s for the static mInitialized flag that the GL thread sets;
        // after that it goes on regardless.
        for (int wait = 0; wait < 50 && !GallavikGLSurfaceView.mInitialized; wait++)
            Thread.sleep(100);
        // mRenderer is a private field of GLSurfaceView, read by reflection because GLSurfaceView
        // has no public getter for its renderer.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(((GallavikActivity) activity).mGLSurfaceView);
    }

    @Test
    public void focusAndQueuedWorkRunOnTheEnginesThreadInOrder() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Focus is sent first and a runnable is queued second; the log shows them in that order,
        // and the latch gives the engine's thread up to 5 s to reach the runnable.
        activity.onWindowFocusChanged(true);
        activity.runOnXGSMainThread(new Runnable() {
            public void run() {
                Engine.called("queued work");
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[focus true, queued work]", Engine.calls.toString());
    }
}
