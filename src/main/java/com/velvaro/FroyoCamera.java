/*
 * Drives one device camera through the legacy Camera API and hands each preview frame to native
 * code, together with that camera's facing and rotation. Opening happens in two halves. open()
 * takes the hardware and makes the preview view visible, and surfaceCreated() then attaches the
 * surface and calls startPreview(). startPreview() picks a preview size, configures parameters and
 * queues two reusable frame buffers. After the first frame, a main-looper chain applies scene,
 * flash, focus and area settings one per 250 ms tick, and autofocus waits until that chain reaches
 * stage 5. Delayed focus and parameter tasks capture a counter and run only if it is unchanged, so
 * incrementing mFocusChangeId or mParameterSetId cancels them.
 */
package com.velvaro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.velvaro.ZapcodeScan.CameraOrientation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around Camera API, with optional enhancements when running on API level 9+.
 *
 */
class FroyoCamera implements SurfaceHolder.Callback, PreviewCallback, AutoFocusCallback
{
	/**
	 * Number of preview buffers queued in startPreview; onPreviewFrame hands each one back to the
	 * camera after native code has read it.
	 */
	private static final int BUFFER_NUM = 2;
	
	/**
	 * Kept GONE while no camera is open; open() makes it VISIBLE so its surface can be created and
	 * surfaceCreated can start the preview.
	 */
	SurfaceView mCameraPreview;
	private Camera mCamera; // The camera hardware itself
	private Parameters mParameters;  // The parameters for the camera
	boolean mSurfaceCreated; // Set to true if the surface is ready to show the camera preview
	boolean mCameraOpen; // True if the camera is currently open
	int mCurrentCamera; // The camera we are currently using, if there are multiple cameras on the device
	int mRearCamera; // Rear camera ID, if available
	int mFrontCamera; // Front camera ID, if available
	int mMeteringAreas;
	boolean mCanFocus; // Set to true when we think we can call autoFocus() at a useful time
	boolean mIsFocussing; // Set to true as soon as auto focus is called, and set to false as soon as autoFocus returns
	/**
	 * Frame buffers sized at one and a half bytes per pixel, matching the 12-bit YUV default
	 * preview format; at 640x480 that is 640*480*3/2 = 460800 bytes each.
	 */
	byte[][] mBuffer;
	/**
	 * A delayed autofocus task runs only if this still equals the value it captured, so any
	 * increment cancels every task already posted.
	 */
	int mFocusChangeId; // The ID of the most recent view change or focus
	int mParameterSetId; // The ID of the most recent waiting parameter set action
	boolean mCanSetFocusArea; // Set to true if the focus area is available on this device
	boolean mCanSetMeteringArea; // Set to true if metering areas are available on this device
	/**
	 * Stage of the post-preview parameter chain: reset to 0 by startPreview, set to 1 to 4 as each
	 * step is committed, and 5 once nothing is left to change; doAutoFocus waits for 5.
	 */
	int mSetParameters; // The number of parameters set so far
	boolean mHadFirstPreviewFrame; // True if we have received the first preview frame
	/**
	 * While true, each finished or fallback focus schedules the next one, giving a repeating focus
	 * loop.
	 */
	boolean mIntensiveFocus; // True during periods where we are aiming to prioritize focusing high bandwidth rates
	/**
	 * MACRO when the camera lists it, otherwise AUTO; it is only meaningful while mCanFocus is
	 * true.
	 */
	String mIntensiveFocusMode;
	/**
	 * Cleared by startPreview when flash or focus settings fail to stick, and never set back to
	 * true by close or reopen, so scene modes stay off for this object from then on.
	 */
	boolean mCanUseSceneModes = true;
	boolean mFlashSupported;
	boolean mFlashOffSupported;
	boolean mFlashOn;
	
	/**
	 * Indexed by camera ID through mCurrentCamera; below Gingerbread it holds a single entry for
	 * ID 0.
	 */
	CameraDetails mCameraDetails[];
	
	/**
	 * Holds a camera's facing and the clockwise rotation in degrees that is passed both to native
	 * frame processing and to setDisplayOrientation.
	 */
	private class CameraDetails
	{
		int rotation = 0;
		boolean frontFacing = false;
		
		CameraDetails(int rot, boolean front)
		{
			rotation = rot;
			frontFacing = front;
		}
		
		/**
		 * Combines the sensor mounting angle with the display rotation. For a back camera at 90
		 * with the display at ROTATION_90: (90 - 90 + 360) % 360 = 0. For a front camera at 270
		 * with the display at ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90,
		 * where the second step reverses direction for the mirrored front image.
		 */
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		CameraDetails(CameraInfo info, int displayRotation, int camID)
		{
			int degrees = 0;
		    // A value outside the four constants leaves degrees at 0.
		    switch (displayRotation)
		    {
		        case Surface.ROTATION_0: degrees = 0; break;
		        case Surface.ROTATION_90: degrees = 90; break;
		        case Surface.ROTATION_180: degrees = 180; break;
		        case Surface.ROTATION_270: degrees = 270; break;
		    }

		    frontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		    
		    if(frontFacing)
			{
				rotation = (info.orientation + degrees) % 360;
				rotation = (360 - rotation) % 360;
			}
		    else
		    {
		    	rotation = (info.orientation - degrees + 360) % 360;
		    }	
		}
	}
	
	/**
	 * Runs the native class setup once, when the class is first initialized and before any
	 * instance exists.
	 */
	static
	{
		nativeInit();
	}
	
	/**
	 * Only records camera IDs and per-camera rotation and registers for surface events; the
	 * hardware is not opened until open() is called.
	 */
	public FroyoCamera(SurfaceView cameraPreview)
	{
		mCamera = null;
		mParameters = null;
		mSurfaceCreated = false;
		mCameraOpen = false;
		mCurrentCamera = 0;
		mRearCamera = -1;
		mFrontCamera = -1;
		mMeteringAreas = 0;
		mCanFocus = false;
		mIsFocussing = false;
		mFocusChangeId = 0;
		mParameterSetId = 0;
		mCanSetFocusArea = false;
		mCanSetMeteringArea = false;
		mSetParameters = 0;
		mHadFirstPreviewFrame = false;
		mIntensiveFocus = false;
		mCanUseSceneModes = true;
		mFlashSupported = false;
		mFlashOffSupported = false;
		mFlashOn = false;
		
		mCameraPreview = cameraPreview;
		// Push buffers are the surface type that older platform versions require for camera
		// preview; newer versions ignore the setting.
		mCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCameraPreview.getHolder().addCallback(this);
		// Hidden at first so no surface exists until open() shows the view.
		mCameraPreview.setVisibility(View.GONE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			int numCameras = Camera.getNumberOfCameras();
			mCameraDetails = new CameraDetails[numCameras];
			
			CameraInfo info = new CameraInfo();
			
			// If several cameras share a facing, the highest ID wins, because later matches
			// overwrite mRearCamera or mFrontCamera.
			for(int c = 0; c < numCameras; c++)
			{
				Camera.getCameraInfo(c, info);
				// Rotation is computed against the display rotation at the moment this object is
				// constructed.
				mCameraDetails[c] = new CameraDetails(info, ((WindowManager) cameraPreview.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(), c);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					mRearCamera = c;
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					mFrontCamera = c;
			}
		}
		else
		{
			// Assume the back camera was available
			mRearCamera = 0;
			mCameraDetails = new CameraDetails[1];
			
			// Assume that we need to rotate the camera data
			mCameraDetails[0] = new CameraDetails(90, false);
		}
	}
	
	/**
	 * Reads camera info without opening any camera. It returns false when no camera has the
	 * requested facing, including on devices with zero cameras; below Gingerbread only a rear
	 * camera is assumed.
	 */
	@SuppressLint("NewApi")
	public static boolean hasCamera(CameraOrientation cameraOrientation)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			int numCameras = Camera.getNumberOfCameras();
	
			CameraInfo info = new CameraInfo();
			
			for(int c = 0; c < numCameras; c++)
			{
				Camera.getCameraInfo(c, info);
				if((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (cameraOrientation == CameraOrientation.REAR_FACING))
					return true;
				if((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (cameraOrientation == CameraOrientation.FRONT_FACING))
					return true;
			}
		}
		else
		{
			if(cameraOrientation == CameraOrientation.REAR_FACING)
				return true;
		}
		
		return false;
	}
	
	public void setCameraPointOfInterest(float x, float y)
	{
	}
	
	/**
	 * Picks the preferred facing and falls back to the other one when the device lacks it. Returns
	 * whether a camera is open afterwards.
	 */
	boolean open(CameraOrientation preferredOrientation)
	{
		int newCamera;
		
		if(preferredOrientation == CameraOrientation.REAR_FACING)
		{
			if(mRearCamera != -1)
				newCamera = mRearCamera;
			else
				newCamera = mFrontCamera;
		}
		else
		{
			if(mFrontCamera != -1)
				newCamera = mFrontCamera;
			else
				newCamera = mRearCamera;			
		}
		
		boolean ret;
		
		// Switching to a different camera while one is open reuses the native session and swaps
		// only the hardware; otherwise open() runs, which does nothing and returns true if the
		// same camera is already open.
		if(mCameraOpen && newCamera != mCurrentCamera)
		{
			mCamera.stopPreview();
			mCurrentCamera = newCamera;
			ret = reopen();
		}
		else
		{
			mCurrentCamera = newCamera;
			ret = open();
		}		
		
		return ret;
	}
	
	/**
	 * Returns mCameraOpen, so the result is also true when the camera was already open. A
	 * RuntimeException from Camera.open leaves the camera closed and returns false.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean open()
	{
		if(!mCameraOpen)
		{
			try
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					mCamera = Camera.open(mCurrentCamera);
				else
					mCamera = Camera.open();
			}
			catch (RuntimeException e) {
				mCamera = null;
			}
			
			if(mCamera != null)
			{
				mCameraOpen = true;
				nativeOpen();
				
				// The surface already exists, so surfaceCreated will not fire again; the preview
				// is attached and started here instead.
				if(mSurfaceCreated)
				{
					Log.w("FroyoCamera", "Unexpected state - camera preview surface already created during open");
					try
					{
						mCamera.setPreviewDisplay(mCameraPreview.getHolder());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					startPreview();
				}
				else
				{
					// Showing the view leads to surfaceCreated, which attaches the surface and
					// calls startPreview.
					mCameraPreview.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return mCameraOpen;
	}
	
	void close()
	{
		if(mCameraOpen)
		{
			nativeClose();
			
			mIntensiveFocus = false;
			
			if(mCamera != null)
			{		
				mCamera.stopPreview();
	
				mCamera.release();
				mCamera = null;
			}
			
			// Invalidate any state that could be different when we get some camera back later
			mIsFocussing = false;
			mParameters = null;
			mCameraOpen = false;
			// Bumping both counters stops any already-posted focus or parameter task from touching
			// the released camera.
			mFocusChangeId++;
			mParameterSetId++;
			
			// Hiding the view destroys its surface, and surfaceDestroyed calls close() again; that
			// second call does nothing because mCameraOpen is already false.
			mCameraPreview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Swaps the hardware for mCurrentCamera while keeping mCameraOpen and the native session. If
	 * the new open fails, it falls back to a full close and returns false.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	boolean reopen()
	{
		boolean result = false;
		
		if(mCameraOpen && mCamera != null)
		{
			// The old handle must be released first, since the camera cannot be opened again while
			// this client still holds it.
			mCamera.release();
			
			try
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					mCamera = Camera.open(mCurrentCamera);
				else
					mCamera = Camera.open();
			}
			catch (RuntimeException e) {
				mCamera = null;
			}
		
			if(mCamera == null)
			{
				Log.w("FroyoCamera","Unable to reopen camera");
				// Closed as close() does, so native code and the preview view follow
				close();
			}
			else
			{
				if(mSurfaceCreated)
				{
					try
					{
						mCamera.setPreviewDisplay(mCameraPreview.getHolder());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					startPreview();
				}
				else
				{
					Log.w("FroyoCamera","Surface not created during reopen, setting visible instead");
					mCameraPreview.setVisibility(View.VISIBLE);
				}
				
				result = true;
			}
		}
		else
		{
			Log.w("FroyoCamera","Reopen called but camera not open currently, calling open instead");
			result = open();
		}
		
		return result;
	}
	
	private static native void nativeInit();
	private native void nativeOpen();
	private native void nativeClose();
	/**
	 * Receives every frame with the current camera's facing and rotation; setCameraDimensions
	 * tells native code the preview size chosen in startPreview before frames arrive.
	 */
	private native void processData(byte data[], boolean frontFacing, int rotation);
	private native void setCameraDimensions(int width, int height);
	
	/**
	 * Frames from a camera object that reopen() has already replaced are only logged and dropped.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(camera == mCamera)
		{
			processData(data, mCameraDetails[mCurrentCamera].frontFacing, mCameraDetails[mCurrentCamera].rotation);
			
			// Handing the buffer back after processData returns lets the camera refill it; without
			// this the two buffers would be used up and frame callbacks would stop.
			camera.addCallbackBuffer(data);
			 
			// The first frame of each preview starts the parameter chain, because startPreview
			// reset mHadFirstPreviewFrame and mSetParameters.
			if(!mHadFirstPreviewFrame)
			{
				Log.i("FroyoCamera","First preview frame received");
				mHadFirstPreviewFrame = true;
				
				delayParameterSetting();
			}
		}
		else
		{
			Log.w("FroyoCamera","ignoring preview frame, not for current camera");
		}
	}

	/**
	 * Turning intensive focus on has effect only when a focus mode was found. Turning it off bumps
	 * mFocusChangeId, which cancels any queued focus, and stops onAutoFocus from scheduling
	 * another one.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@SuppressWarnings("deprecation")
	public void doFocusIntensive(boolean intensive)
	{
		if(mCamera != null)
		{
			if(intensive)
			{
				if(mCanFocus)
				{
					mIntensiveFocus = true;
					
					// A focus already in progress will reschedule from onAutoFocus; the 5 s task
					// is a fallback in case that callback does not come.
					if(mIsFocussing)
					{
						Log.i("FroyoCamera","Going intensive, but already focussing, queuing a 5 second delay just in case");
						delayAutoFocus(5000);
					}
					else
					{
						Log.i("FroyoCamera","Queuing autofocus in 500ms from doFocusIntensive");
						delayAutoFocus(500);
					}
				}
			}
			else
			{
				Log.i("FroyoCamera","Going non-intensive, invalidating delayed focus messages");
				mIntensiveFocus = false;
				mFocusChangeId++;
			}
		}		
	}
	
	/**
	 * Stores the stage before applying it, so the next pass of setCameraParameters starts at the
	 * step after this one.
	 */
	private void commitParameterChange(int num)
	{
		mSetParameters = num;
		mCamera.setParameters(mParameters);
	}
	
	/**
	 * Re-reads the parameters on each pass and commits at most one change, then returns so the
	 * camera gets 250 ms before the next step. A step whose value is already correct is passed
	 * over in the same call. For example, if the scene is already ACTION and flash is already OFF,
	 * the pass goes straight on to the focus step.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setCameraParameters()
	{
		if(mCamera != null)
		{
			mParameters = mCamera.getParameters();
			
			if(mSetParameters < 1)
			{
				List<String> sceneModes = mParameters.getSupportedSceneModes();
				if(mCanUseSceneModes && sceneModes != null)
				{
					String sceneMode = null;
					if(sceneModes.contains(Camera.Parameters.SCENE_MODE_SPORTS))
						sceneMode = Camera.Parameters.SCENE_MODE_SPORTS;
					// ACTION is checked after SPORTS, so it wins when both are listed.
					if(sceneModes.contains(Camera.Parameters.SCENE_MODE_ACTION))
						sceneMode = Camera.Parameters.SCENE_MODE_ACTION;		
					
					if(sceneMode != null && !sceneMode.equals(mParameters.getSceneMode()))
					{
						Log.i("FroyoCamera","Setting scene mode");
						mParameters.setSceneMode(sceneMode);
						commitParameterChange(1);
						return;
					}
				}
			}
			
			if(mSetParameters < 2 && !Camera.Parameters.FLASH_MODE_OFF.equals(mParameters.getFlashMode()))
			{
				List<String> flashModes = mParameters.getSupportedFlashModes();
				
				if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
				{
					Log.i("FroyoCamera","Setting flash mode");
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					commitParameterChange(2);
					return;
				}
			}
			
			if(mSetParameters < 3)
			{
				List<String> focusModes = mParameters.getSupportedFocusModes();
				
				mCanFocus = false;
				if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					mCanFocus = true;
					mIntensiveFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
				}
				// MACRO is checked after AUTO, so it is preferred when both are supported.
				if(focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
				{
					mCanFocus = true;
					mIntensiveFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
				}
				
				if(mCanFocus && !mIntensiveFocusMode.equals(mParameters.getFocusMode()))
				{
					Log.i("FroyoCamera","Setting focus mode");
					mParameters.setFocusMode(mIntensiveFocusMode);
					commitParameterChange(3);
					return;
				}
			}
			
			// Below Ice Cream Sandwich, or when neither area type is supported, this step is
			// skipped and the chain reaches stage 5.
			if(mSetParameters < 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				int numFocusAreas = mParameters.getMaxNumFocusAreas();
				int numMeteringAreas = mParameters.getMaxNumMeteringAreas();
				
				if(numFocusAreas > 0 || numMeteringAreas > 0)
				{
					ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
					// Area coordinates run from -1000 to 1000 on each axis, so this 200-unit
					// square covers the central tenth of the frame in each direction; 500 is its
					// weight on the 1 to 1000 scale.
					areas.add(new Camera.Area(new Rect(-100, -100, 100, 100), 500));
					
					if(numFocusAreas > 0)
					{
						Log.i("FroyoCamera","Setting focus area");
						mParameters.setFocusAreas(areas);
					}
					
					if(numMeteringAreas > 0)
					{
						Log.i("FroyoCamera","Setting metering area");
						mParameters.setMeteringAreas(areas);
					}
					
					commitParameterChange(4);
					return;
				}
			}
			
			// Reached only when no remaining step needed a change; this ends the chain and lets
			// doAutoFocus proceed.
			mSetParameters = 5;
		}
	}
	
	/**
	 * The increment happens before the runnable captures the id, so only the most recently posted
	 * parameter task can run.
	 */
	private void delayParameterSetting()
	{
		mParameterSetId++;
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable()
		{
			private int myChangeId = mParameterSetId;
			
			public void run()
			{
				if(myChangeId == mParameterSetId)
				{
					setCameraParameters();
					// Keeps re-posting every 250 ms until a pass reaches stage 5.
					if(mSetParameters < 5)
						delayParameterSetting();
				}
			}
		}, 250);		
	}
	
	/**
	 * Retries every 500 ms while the parameter chain is still running, and only then starts a
	 * hardware autofocus.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void doAutoFocus()
	{
		try
		{
			if(mCamera != null)
			{
				if(mSetParameters < 5)
				{
					Log.i("FroyoCamera","Waiting for parameters to be set before focusing");
					delayAutoFocus(500);
				}
				else
				{
					Log.i("FroyoCamera", "!! CALLING AUTO-FOCUS !!");
					mCamera.autoFocus(this);
					
					// Mark the focus as in progress and invalidate any pending delayed focus
					mIsFocussing = true;
					// Cancels delayed focus tasks that are still pending so they do not start a
					// second focus on top of this one.
					mFocusChangeId++;
					
					// A 5 s fallback; if onAutoFocus arrives first, its 2.5 s reschedule bumps the
					// counter and cancels this task.
					if(mIntensiveFocus)
						delayAutoFocus(5000);
				}
			}
		}
		catch(Exception ex)
		{
			// autoFocus throws a RuntimeException when the camera refuses to focus, for example if
			// preview is not running; a retry is queued 3 s later.
			Log.e("FroyoCamera","Exception in doAutoFocus(): " + ex.getMessage());
			Log.e("FroyoCamera","Trying again in 3 seconds");
			delayAutoFocus(3000);
		}
	}
	
	/**
	 * Each call cancels whatever focus task was pending before it. For example, queuing 500 ms and
	 * then 5000 ms means only the 5000 ms task runs.
	 */
	private void delayAutoFocus(long delayMillis)
	{
		mFocusChangeId++;
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable()
		{
			private int myChangeId = mFocusChangeId;
			
			public void run()
			{
				if(myChangeId == mFocusChangeId)
					doAutoFocus();
			}
		}, delayMillis);
	}
	
	/**
	 * Success and failure are handled the same way. In intensive mode the next focus starts 2.5 s
	 * after this one ends.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		if(success)
			Log.i("FroyoCamera","onAutoFocus success");
		else
			Log.i("FroyoCamera","onAutoFocus failure");
		
		mIsFocussing = false;
		if(mIntensiveFocus)
			delayAutoFocus(2500);
	}

	public boolean supportsTorch()
	{
		return false;
	}
	
	public void setTorchActive(boolean active)
	{
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	
	/**
	 * Expects the surface to be attached already. On any exception the camera is closed, so
	 * callers see it as not open.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void startPreview()
	{
		try
		{
			mParameters = mCamera.getParameters();
			
			// Size choice: 640x480 on Ice Cream Sandwich and later when it is listed, or whenever
			// 320x240 is not listed; otherwise 320x240. For example, an older device listing both
			// sizes gets 320x240.
			boolean tryHighRes = false;
			
			List<Camera.Size> s = mParameters.getSupportedPreviewSizes();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(s.contains(mCamera.new Size(640, 480)))
				{
					tryHighRes = true;
				}
			}
			
			if(!s.contains(mCamera.new Size(320, 240)))
				tryHighRes = true;
			
			if(tryHighRes)
			{
				mParameters.setPreviewSize(640, 480);
				setCameraDimensions(640, 480);
				mBuffer = new byte[BUFFER_NUM][640*480*3/2];
			}
			else
			{
				mParameters.setPreviewSize(320, 240);
				setCameraDimensions(320, 240);
				mBuffer = new byte[BUFFER_NUM][320*240*3/2];
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				List<int[]> fpsRanges = mParameters.getSupportedPreviewFpsRange();		

				// Takes the last supported fps range, which this API lists in ascending order, so
				// it is the fastest one.
				int last = fpsRanges.size()-1;
				int min = fpsRanges.get(last)[0];
				int max = fpsRanges.get(last)[1];
				mParameters.setPreviewFpsRange(min, max);
			
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)			
					if(Build.MODEL.equals("Nexus 4"))
						mParameters.setRecordingHint(true);
				
				// Rotates the on-screen preview by the same angle that is passed to native code
				// with each frame.
				mCamera.setDisplayOrientation(mCameraDetails[mCurrentCamera].rotation);
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)			
				if(Build.MODEL.compareTo("Nexus 4") == 0)
					mParameters.setRecordingHint(true);
			
			// Scene, flash and focus are applied together here; the parameter chain after the
			// first frame re-applies them one at a time.
			List<String> sceneModes = mParameters.getSupportedSceneModes();
			if(mCanUseSceneModes && sceneModes != null)
			{
				String sceneMode = null;
				if(sceneModes.contains(Camera.Parameters.SCENE_MODE_SPORTS))
					sceneMode = Camera.Parameters.SCENE_MODE_SPORTS;
				if(sceneModes.contains(Camera.Parameters.SCENE_MODE_ACTION))
					sceneMode = Camera.Parameters.SCENE_MODE_ACTION;		
				
				if(sceneMode != null && !sceneMode.equals(mParameters.getSceneMode()))
					mParameters.setSceneMode(sceneMode);
			}
			
			mFlashOffSupported = false;
			List<String> flashModes = mParameters.getSupportedFlashModes();
			if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
			{
				mFlashOffSupported = true;
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			
			mCanFocus = false;
			List<String> focusModes = mParameters.getSupportedFocusModes();
			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				mCanFocus = true;
				mIntensiveFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			}
			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
			{
				mCanFocus = true;
				mIntensiveFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
			}

			if(mCanFocus)
				mParameters.setFocusMode(mIntensiveFocusMode);
			
			mCamera.setParameters(mParameters);
			
			// Reads the settings back. If flash or focus mode differ from what was set, scene
			// modes are switched off for good and the camera is reopened on the next main-loop
			// turn, so the next startPreview configures without a scene mode.
			if(mCanUseSceneModes)
			{
				mParameters = mCamera.getParameters();
				
				if(mFlashOffSupported && !Camera.Parameters.FLASH_MODE_OFF.equals(mParameters.getFlashMode()))
				{
					mCanUseSceneModes = false;
					Log.w("FroyoCamera","FLASH_MODE_OFF didn't stick, reopening camera without scene mode");
				}
				
				if(mCanFocus && !mIntensiveFocusMode.equals(mParameters.getFocusMode()))
				{
					mCanUseSceneModes = false;
					Log.w("FroyoCamera","Focus mode " + mIntensiveFocusMode + " didn't stick, reopening camera without scene mode");
				}
				
				if(!mCanUseSceneModes)
				{
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable()
					{
						public void run()
						{	
							reopen();
						}
					});
					// Preview is not started here; the posted reopen() runs startPreview again.
					return;
				}
			}			

			// Buffers must be queued before the callback is set and preview starts, or no frames
			// can be delivered.
			for(int i = 0; i < mBuffer.length; ++i)
				mCamera.addCallbackBuffer(mBuffer[i]);

			mCamera.setPreviewCallbackWithBuffer(this);
			
			mIsFocussing = false;			
			mHadFirstPreviewFrame = false;
			
			// Restarts the parameter chain, so autofocus waits until the first frame has driven it
			// to stage 5.
			mSetParameters = 0;
			
			mCamera.startPreview();
			
			// Starts the focus loop; doAutoFocus keeps deferring in 500 ms steps until parameters
			// are done.
			doFocusIntensive(true);
		}
		catch(Exception e)
		{
			Log.e("FroyoCamera","Exception thrown when starting preview: " + e.getMessage());
			e.printStackTrace();
			// A camera without a preview is closed rather than reported open
			close();
		}
	}
	
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;
		float dr = Float.MAX_VALUE;
		float ratio = (float)width / (float)height;

		for(Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			float r = (float)size.width / (float)size.height;

			if(Math.abs(r - ratio) < dr && size.width <= width && size.height <= height)
			{
				dr = Math.abs(r - ratio);
				result = size;
			}
		}
		return result;
	}
	
	/**
	 * If the camera is already open, the surface is attached and preview starts. Otherwise open()
	 * is called, and because mSurfaceCreated is already true, open() attaches the surface and
	 * starts the preview itself.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mSurfaceCreated = true;
		if(mCameraOpen)
		{
			try
			{
				mCamera.setPreviewDisplay(mCameraPreview.getHolder());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			startPreview();
		}
		else
		{
			Log.w("FroyoCamera","Surface created before camera is open");
			open();
		}
	}
	
	/**
	 * Losing the surface always closes the camera; close() does nothing if the camera was already
	 * closed.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mSurfaceCreated = false;
		
		if(mCameraOpen)
		{
			Log.w("FroyoCamera","Camera still open when surface destroyed called - closing now");
		}
		
		close();
	}
}
