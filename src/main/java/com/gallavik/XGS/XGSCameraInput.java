/*
 * Opens a device camera chosen by the direction it faces, streams its preview frames into native
 * code, and releases it again. initialise() must run first: it stores the context and this
 * instance in static fields, and start() later reads them from a UI-thread task, casting the
 * context to Activity and to XGSActivity. start() and stop() only queue their camera work on the
 * UI thread and return at once, so a true result does not mean the camera opened. getCameraIndex()
 * scans the cameras' facing info, and hasCamera() turns its -1 into false.
 */
package com.gallavik.XGS;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

public class XGSCameraInput implements Camera.PreviewCallback
{
    private static final String TAG = "XGSCameraInput";
    private static final String FRONT_UNIT = "FRONT";
    private static final String BACK_UNIT = "REAR";

    public static Camera mCamera = null;
    public static Context mCtx = null;
    public static XGSCameraInput sMe = null;

    /**
     * Always returns true. The static fields it sets are shared by every instance, so the last
     * call wins.
     */
    public boolean initialise( Context ctx )
    {
        Log.i( TAG, "initialise()"  );
        mCtx = ctx;
        sMe = this;
        return true;
    }

    /**
     * cameraUnit is "FRONT", "REAR" or null, and null selects the front camera. Returns false only
     * when no camera faces that way. Otherwise it returns true before the open has even run, and a
     * failed open is only logged.
     */
    public boolean start(final String cameraUnit)
    {
        // It is final so that the anonymous Runnable below can capture it.
        final int iCameraIdx;
        Log.i( TAG, "start()"  );

        if( hasCamera( cameraUnit ) == false )
        {
            Log.i( TAG, "\thasCamera( "+cameraUnit+" ) = false"  );
            return false;
        }

        iCameraIdx = getCameraIndex(cameraUnit);

        Log.i( TAG, "\tStarting Camera..."  );

        ((Activity)mCtx).runOnUiThread( new Runnable() {
            public void run()
            {
                try
                {
                        // Any failure from open, setParameters or the preview display lands in the
                        // catch below and is only logged.
                        mCamera = Camera.open( iCameraIdx );

                        Camera.Parameters params = mCamera.getParameters();

                        // setParameters throws if the device rejects 640x480, and that is caught
                        // below.
                        params.setPreviewSize(640, 480);

                        mCamera.setParameters( params );

                        int iFormat = params.getPreviewFormat();

                        Log.i( TAG, "\t - Preview Width: " + params.getPreviewSize().width );
                        Log.i( TAG, "\t - Preview Height: " + params.getPreviewSize().height );
                        Log.i( TAG, "\t - Preview Format: " + iFormat );
                        Log.i( TAG, "\t - \t\tPreview BBP: " + ImageFormat.getBitsPerPixel( iFormat ) );

                        // Each preview frame goes to sMe.onPreviewFrame. The callback is
                        // registered before startPreview, so no frame is delivered before it is in
                        // place.
                        mCamera.setPreviewCallback( sMe );

                        // Needs mCtx to be an XGSActivity. A ClassCastException here is caught and
                        // logged like the other failures.
                        mCamera.setPreviewDisplay( ((XGSActivity)mCtx).getCameraInputSurfaceView().getHolder() );

                        mCamera.startPreview();

                   }
                    catch( Exception e )
                    {
                         Log.i( TAG, "StartPreview exception: " + e.toString());
                    }
            }
        });

        // Logged as soon as the task is queued, not when the preview has actually started.
        Log.i( TAG, "\tCamera Started!"  );
        return true;
    }

    /**
     * Queued on the UI thread like the open, so it runs after an open that start() queued. If the
     * open failed, mCamera is null and the exception is only logged. The callback is cleared
     * before release so no frame arrives for a released camera. Always returns true.
     */
    public boolean stop()
    {
        Log.i( TAG, "stop()"  );
        ((Activity)mCtx).runOnUiThread( new Runnable() {
            public void run()
            {
                try
                {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                }
                catch( Exception e )
                {
                     Log.i( TAG, "stop() exception: " + e.toString());
                }
            }
        });
        return true;
    }


    public static boolean hasCamera( String cameraUnit )
    {
        Log.i( TAG, "hasCamera( "+cameraUnit+" )"  );
        int cameraIdx = getCameraIndex(cameraUnit);

        if( cameraIdx == -1 )
            return false;
        else
            return true;
    }

    /**
     * Returns the index of the first camera whose facing matches the unit, or -1. Example: if
     * camera 0 faces back and camera 1 faces front, then "FRONT" or null gives 1 and "REAR" gives
     * 0. Any other string gives -1, since neither condition can match it.
     */
    private static int getCameraIndex( String cameraUnit )
    {
        int cameraIdx;

        Log.i( TAG, "getCameraIndex( "+cameraUnit+" )"  );

        int iNumCameras = Camera.getNumberOfCameras();

        Log.i( TAG, "\tNumCameras:"+iNumCameras );

        for (cameraIdx = 0; cameraIdx < Camera.getNumberOfCameras(); cameraIdx++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();

            Camera.getCameraInfo(cameraIdx, info);

            Log.i( TAG, "\tcameraIdx( "+cameraIdx+") - Facing: " + info.facing ); //0 == BACK, else Front

            // A null unit selects the front camera
            if( ((cameraUnit == null || cameraUnit.equals( FRONT_UNIT )) && (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) ||
                (BACK_UNIT.equals( cameraUnit ) && (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) )
            {
                Log.i( TAG, "\tFound Requested Camera!" );
                return cameraIdx;
            }
            else
            {
                Log.i( TAG, "\tCamera "+cameraIdx+" not valid..." );
                continue;
            }
        }

        Log.i( TAG, "\tRequested Camera not found" );
        return -1;
    }

    /**
     * Frames arrive on the looper of the thread that opened the camera, which is the UI thread
     * here, and the raw buffer is passed straight to native code.
     */
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        onPreviewFrameNative(data);
    }

    native static void onPreviewFrameNative(byte[] data);
}
