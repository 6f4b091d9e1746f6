/*
 * Static entry point through which native code and the host activity start and stop the scanning
 * camera; it holds at most one FroyoCamera, bound to the current preview view. startCamera records
 * the request even before a view exists and returns WAITING in that case. onCreateCameraView or
 * onResume then opens the camera through tryOpenCamera. onPause closes the camera but keeps
 * mCameraStarted set, so onResume reopens it. Native callers pass the orientation as 0 for rear
 * and any other value for front.
 */
package com.velvaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceView;

public class ZapcodeScan
{
	public enum CameraStatus
	{
		FAILURE,
		SUCCESS,
		WAITING
	}
	
	public enum CameraOrientation
	{
		REAR_FACING,
		FRONT_FACING
	}
	
	/**
	 * Null until onCreateCameraView and again after onDestroyCameraView.
	 */
	private static FroyoCamera mCamera = null;
	/**
	 * Records that scanning was requested; it stays set across onPause so that onResume reopens
	 * the camera.
	 */
	private static boolean mCameraStarted = false;
	private static boolean mInitializedFrameReceiver = false;
	private static CameraOrientation mStartedOrientation = CameraOrientation.REAR_FACING;
	
	static
	{
		nativeInit();
	}
	
	public static boolean hasCamera(CameraOrientation cameraOrientation)
	{
		return FroyoCamera.hasCamera(cameraOrientation);
	}
	
	@SuppressWarnings("unused")
	private static boolean hasCameraFromNative(int zs_camera_orientation)
	{
		return hasCamera((zs_camera_orientation == 0) ? CameraOrientation.REAR_FACING : CameraOrientation.FRONT_FACING);
	}
	
	public static CameraStatus startCamera(CameraOrientation preferredOrientation)
	{
		// The native frame receiver is registered once, on the first start.
		if(!mInitializedFrameReceiver)
		{
			nativeSetFrameReceiver();
			mInitializedFrameReceiver = true;
		}
		
		// Stays WAITING when no view exists yet; the camera opens once onCreateCameraView supplies
		// one.
		CameraStatus ret = CameraStatus.WAITING;
		
		if(mCamera != null)
		{
			if(mCamera.open(preferredOrientation))
				ret = CameraStatus.SUCCESS;
			else
				ret = CameraStatus.FAILURE;
		}
		
		if(ret != CameraStatus.FAILURE)
		{
			mCameraStarted = true;
			mStartedOrientation = preferredOrientation;
		}
		
		return ret;
	}
	
	@SuppressWarnings("unused")
	private static int startCameraFromNative(int zs_camera_orientation)
	{
		CameraStatus status;
		if(zs_camera_orientation == 0)
			status = startCamera(CameraOrientation.REAR_FACING);
		else
			status = startCamera(CameraOrientation.FRONT_FACING);
		
		// Maps SUCCESS to 1, WAITING to 2 and FAILURE to 0 for the native caller.
		return (status == CameraStatus.SUCCESS) ? 1 : (status == CameraStatus.WAITING) ? 2 : 0;
	}
	
	public static void stopCamera()
	{
		if(mCameraStarted)
		{
			if(mCamera != null)
				mCamera.close();

			mCameraStarted = false;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlineApi")
	public static void updateScreenRotation(Activity activity)
	{
		// A rotation outside the four constants leaves the native setting unchanged.
		switch(activity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_0: setScreenRotationCW(0); break;
			case Surface.ROTATION_90: setScreenRotationCW(90); break;
			case Surface.ROTATION_180: setScreenRotationCW(180); break;
			case Surface.ROTATION_270: setScreenRotationCW(270); break;
		}
	}
	
	private static native void nativeInit();
	private static native void nativeSetFrameReceiver();
	
	/**
	 * A failed open clears mCameraStarted, so later resumes do not retry until startCamera is
	 * called again.
	 */
	private static void tryOpenCamera()
	{
		if(mCameraStarted && mCamera != null)
			if(!mCamera.open(mStartedOrientation))
				mCameraStarted = false;
	}
	
	public static void onCreateCameraView(SurfaceView cameraView)
	{
		// The old camera is closed before a new wrapper is bound to the new view, so two wrappers
		// never hold the hardware at the same time.
		if(mCamera != null)
			mCamera.close();
		mCamera = new FroyoCamera(cameraView);
		tryOpenCamera();
	}
	
	public static void onDestroyCameraView()
	{
		if(mCamera != null)
		{
			mCamera.close();
			mCamera = null;
		}
	}
	
	public static void onPause()
	{
		if(mCamera != null)
			mCamera.close();
	}
	
	public static void onResume()
	{
		tryOpenCamera();
	}
	
	public static native void setPreviewDataEnabled(boolean val);
	public static native void setRawDataEnabled(boolean val);
	
	public static native boolean addTarget(String fileName, boolean start);
	public static native void clearTargets();
	public static native int numTargetsLoaded();
	
	public static native void setScreenRotationCW(int degrees);
}
