/*
 * Runs the camera code scanner over the Unity view as a process-wide singleton. StartTracking
 * builds a SurfaceView and an overlay on the UI thread and then waits. The first surfaceChanged
 * pauses and hides Unity, raises both views and starts two timers: one polls the native result
 * every 300 ms and, on a non-empty code, stops tracking and passes the code to the receiver; the
 * other writes a two-byte BLE packet every 3000 ms. StopTracking cancels both timers at once and
 * posts the view teardown to the UI thread.
 */
package com.obsazo.VelvaroSDK;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;
import com.velvaro.ZapcodeScan;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VelvaroManager implements SurfaceHolder.Callback {

    /**
     * Created lazily by getInstance with double-checked locking on the class object.
     */
    private static VelvaroManager instance;

    /**
     * Static, so IsActive needs no instance. It is true from the first surfaceChanged after
     * StartTracking until the teardown posted by StopTracking runs.
     */
    private static boolean active = false;

    private Timer timer;
    private Activity myActivity;

    private View cameraUIView;
    private SurfaceView cameraView;

    /**
     * lastCode holds each poll's raw result; scannedCode keeps only a non-empty one.
     */
    private String lastCode;
    private String scannedCode;

    private GenericCallback codeReceiver;

    private Timer pingTimer;
    private final int IM_HERE_MESSAGE_FREQUENCY = 3000;
    private final byte MESSAGE_PACKET_ID = (byte) 0x20;
    private final byte ARE_YOU_THERE_MESSAGE_ID = (byte) 0x06;

    public static VelvaroManager getInstance() {
        if (instance == null) {
            synchronized (VelvaroManager.class) {
                if (instance == null)
                    instance = new VelvaroManager();
            }
        }

        return instance;
    }

    public VelvaroManager() {
        // The activity is captured once, when the singleton is first created, and is used for
        // every later call.
        myActivity = UnityPlayer.currentActivity;
    }

    public void SetCodeReceiver(GenericCallback receiver) {
        codeReceiver = receiver;
    }

    public String GetLoadPath() {
        return myActivity.getFilesDir().getPath() + "/Buckets";
    }

    public void AddTarget(String path) {
        File dataDir = myActivity.getFilesDir();
        // A File's string form is its path, so a path of "a.zpt" becomes <filesDir>/Buckets/a.zpt;
        // the outcome is only logged.
        if (ZapcodeScan.addTarget(dataDir + "/Buckets/" + path, true)) {
            Log.d("VelvaroSDK", "Successfuly added target - " + path);
        } else {
            Log.e("VelvaroSDK", "Error adding target - " + path);
        }
    }

    public void StartTracking() {
        // waitingForSurface blocks a second start while the first is still waiting for its
        // surface.
        if (!active && !waitingForSurface) {
            waitingForSurface = true;

            myActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    cameraView = new SurfaceView(myActivity.getApplicationContext());
                    cameraView.getHolder().addCallback(VelvaroManager.getInstance());
                    cameraUIView = ViewUtils.ViewFromLayout(myActivity, "velvaro_camera_view");

                    ZapcodeScan.onCreateCameraView(cameraView);
                    ZapcodeScan.startCamera(ZapcodeScan.CameraOrientation.REAR_FACING);

                    ViewUtils.ShowView(myActivity, cameraView, glViewLayout);
                    ViewUtils.ShowView(myActivity, cameraUIView, uiViewLayout);
                }
            }));
        }
    }

    public void StopTracking() {
        if (active) {
            myActivity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    // A teardown posted twice, by the poll task and by DismissView, runs once.
                    if (!active)
                        return;
                    ViewUtils.ShowUnity(true);

                    ZapcodeScan.stopCamera();
                    ZapcodeScan.onDestroyCameraView();

                    ViewUtils.HideView(myActivity, cameraView);
                    ViewUtils.HideView(myActivity, cameraUIView);

                    cameraView = null;
                    cameraUIView = null;

                    ViewUtils.PauseUnity(false);
                    active = false;
                }
            }));

            // The timers are cancelled at once on the calling thread, not in the posted task. When
            // Timer.cancel is called from the poll task itself, that run finishes and no later run
            // follows.
            timer.cancel();
            timer.purge();

            pingTimer.cancel();
            pingTimer.purge();
        }
    }

    public static boolean IsActive() {
        return active;
    }

    public void PauseTracking() {
        ZapcodeScan.onPause();
    }

    public void ResumeTracking() {
        ZapcodeScan.onResume();
    }

    private void InitTimer() {
        timer = new Timer();
        // First run 300 ms after start, then every 300 ms; fixed-rate scheduling catches up on
        // late runs.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                lastCode = GetTrackingResultCode();

                // Null or empty means nothing has been recognised yet; only a real code stops
                // tracking before the receiver gets it.
                if (lastCode != null && !lastCode.equals("")) {
                    scannedCode = lastCode;
                    StopTracking();
                    codeReceiver.callBack(scannedCode);
                }

                ZapcodeScan.updateScreenRotation(myActivity);
            }
        }, 300, 300);

        // Periodic keep-alive packet sent over BLE while the scanner is open
        pingTimer = new Timer();
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // pingPacket is set when the instance is built, so it is ready before this task
                // first fires 3000 ms in.
                BKBluetoothLEClient.getInstance().WriteCharacteristic(pingPacket, (byte) 0);
            }
        }, IM_HERE_MESSAGE_FREQUENCY, IM_HERE_MESSAGE_FREQUENCY);
    }

    static {
        // Runs when the class is first used, so JniLib is loaded before any native method below
        // can be called.
        System.loadLibrary("JniLib");
    }

    private final FrameLayout.LayoutParams glViewLayout = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    private final FrameLayout.LayoutParams uiViewLayout = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    private final FrameLayout.LayoutParams cameraViewLayout = new FrameLayout.LayoutParams(1, 1);

    private boolean waitingForSurface = false;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the first change after StartTracking turns scanning on; later changes, such as a
        // rotation, only update the scanner's rotation below.
        if (!active && waitingForSurface) {
            ViewUtils.PauseUnity(true);
            ViewUtils.ShowUnity(false);

            cameraView.bringToFront();
            cameraUIView.bringToFront();

            // The timers start only once the surface exists, so polling never begins while the
            // start is still waiting.
            InitTimer();

            waitingForSurface = false;

            active = true;
        }

        ZapcodeScan.updateScreenRotation(myActivity);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public static native String GetTrackingResultCode();

    public static native void init(int width, int height);

    public static native void step();


    private byte[] pingPacket = new byte[]{MESSAGE_PACKET_ID, ARE_YOU_THERE_MESSAGE_ID};

}
