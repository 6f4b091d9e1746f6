/*
 * Runs a native library inside an Android activity. onCreate loads the library named by the
 * activity's "android.app.lib_name" metadata and makes a GallavikGLSurfaceView the window content.
 * Pause and resume go to the view, while focus and stop notices are queued onto the view's GL
 * thread as native calls. Game keys and joystick moves go straight to native gamepad calls, and
 * all other input uses the default dispatch. A one-permit semaphore, shared with the view's
 * renderer, lets onDestroy wait for a native call in progress to finish.
 */
package com.gallavik;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/***
 * Generic activity class for Gallavik apps.
 *
 */
public class GallavikActivity extends Activity
{
	/**
	 * One fair permit means only one holder at a time, and waiting threads get it in arrival
	 * order; the renderer and terminate hold it around every native render call.
	 */
	public final Semaphore			mSemaphore					= new Semaphore(1, true);
	final private long				mSemaphoreTimeout		= 4;
	final private TimeUnit		mSemaphoreTimeUnit	= TimeUnit.SECONDS;

	GallavikGLSurfaceView mGLSurfaceView			= null;

	/**
	 * Waits at most 4 seconds and returns false on timeout or interrupt; callers must call release
	 * only after a true result.
	 */
	boolean tryAcquire()
	{
		boolean bRet = false;

		try
		{
			bRet = mSemaphore.tryAcquire(mSemaphoreTimeout, mSemaphoreTimeUnit);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return bRet;
	}
	
	void release()
	{
		mSemaphore.release();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (null != mGLSurfaceView)
			mGLSurfaceView.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (null != mGLSurfaceView)
			mGLSurfaceView.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get library name
		String libName = null;
		try
		{
			// If the lookup fails or no metadata is present, libName stays null and no library is
			// loaded.
			ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null)
				libName = ai.metaData.getString("android.app.lib_name");
		}
		catch (PackageManager.NameNotFoundException e)
		{			
			e.printStackTrace();
		}
		 
		if (libName!=null)
			System.loadLibrary(libName);
		
		// Create and bind GLSurfaceView
		mGLSurfaceView = new GallavikGLSurfaceView(this);
		getWindow().setContentView(mGLSurfaceView);
	}

	@Override
	protected void onDestroy()
	{
		// Ensure our rendering has strictly stopped
		if (tryAcquire())
			release();

		// Taking and at once giving back the permit waits up to 4 seconds for any frame being
		// drawn; after a timeout, shutdown goes on anyway.
		super.onDestroy();

		// Ensure our code has strictly stopped
		System.exit(0);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if (mGLSurfaceView!=null){
			// queueEvent runs the call on the GL thread, the same thread that does the native
			// rendering.
			mGLSurfaceView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						GallavikGLSurfaceView.nativeWindowFocusChanged(hasWindowFocus);
					}
				});
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mGLSurfaceView!=null){
			mGLSurfaceView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					GallavikGLSurfaceView.nativeStop();
				}
			});
		}
	}
	
	public void SetKeepScreenOn(boolean keepscreenon)
	{
		if (null != mGLSurfaceView)
		{
			mGLSurfaceView.getHolder().setKeepScreenOn(keepscreenon);
		}
	}
	
	/***
	 * Check whether a key code is a game key
	 * @param keyCode - integer indicative of a key
	 * @return true if the key is handled as a game key
	 */
	protected static boolean isGameKey(int keyCode)
	{
		boolean bRet = false;
		
		// KEYCODE_SPACE and the D-pad keys count as game keys here, and any other code counts only
		// if the platform calls it a gamepad button.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				bRet = true;
				break;
				
			default:
				bRet = KeyEvent.isGamepadButton(keyCode);
				break;
		}
		
		return bRet;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{		
		boolean bRet = false;
		
		// All non-game key events are passed to Java
		if (isGameKey(event.getKeyCode()))
		{
			// Both down and up actions are forwarded with their action code, and returning true
			// keeps the event from default handling.
			GallavikGLSurfaceView.nativeGamepadAddKeyEvent(event.getDeviceId(), event.getKeyCode(), event.getAction());
			bRet = true;
		}
		else
		{
			bRet = super.dispatchKeyEvent(event);
		}

		return bRet;
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		boolean bRet = false;
		
		// Pass on joystick move events to the JNI, one call per axis
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Every axis from AXIS_X to AXIS_GENERIC_16 is sent on each move, including axes the
			// device lacks, which report 0.
			for(int lAxis=MotionEvent.AXIS_X; lAxis<=MotionEvent.AXIS_GENERIC_16; lAxis++)
			{
				GallavikGLSurfaceView.nativeGamepadAddMotionEvent(event.getDevice().getId(), lAxis, event.getAxisValue(lAxis));
				bRet = true;
			}
		}
		else
		{
			bRet = super.dispatchGenericMotionEvent(event);
		}
		
		return bRet;
	}
	
	public void runOnXGSMainThread(Runnable r)
	{
		// Queues onto the GL thread, so it needs onCreate to have created the view first.
		mGLSurfaceView.queueEvent(r);
	}
}
