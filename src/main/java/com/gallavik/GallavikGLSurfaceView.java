/*
 * Drives native rendering from a GLSurfaceView. The constructor asks for an OpenGL ES 2 context
 * kept across pause and installs factories that tell native code when contexts and window surfaces
 * are made or destroyed. A Renderer then forwards surface and frame callbacks. Two static flags
 * coordinate them: mInitialized is set by a runnable queued on the GL thread, and
 * mContextInitialized makes nativeInitialize run once until nativeTerminate. Renderer native calls
 * and terminate each run only while holding the activity's semaphore. Touches become native touch
 * calls, and pause and resume are queued to the GL thread.
 */
package com.gallavik;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Gallavik App GLSurfaceView
 * Responsible for linking GLSurfaceView output to the OS
 */

class GallavikGLSurfaceView extends GLSurfaceView
{
  public GallavikActivity mActivity;
  /**
   * Static, so the flags belong to the process rather than to one view; terminate and the renderer
   * both read and write them.
   */
  public static boolean mInitialized = false;
  public static boolean mContextInitialized = false;

  /**
   * Set by ContextFactory, so destroySurface can make a dying surface current before notifying
   * native code.
   */
  private EGLContext	mContext;
  
  public GallavikGLSurfaceView(GallavikActivity parent)
  {
    super(parent);
    mActivity = parent;
    
    // Set EGL context version
		setEGLContextClientVersion(2);

    // With the context kept on pause, the context factory's create and destroy may not run on
    // every pause.
    setPreserveEGLContextOnPause(true);
    setEGLContextFactory(new ContextFactory());
    setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
    
    // Setup the GLSurfaceView renderer
		setRenderer(new Renderer(mActivity));

    // Set the system to initialized
    queueEvent(new Runnable()
    {
      @Override
      public void run()
      {
        GallavikGLSurfaceView.mInitialized = true;
      }
    });
  }
  
  public void terminate()
  {
    // Does nothing if the view never initialised or the permit is not got within 4 seconds.
    if (mInitialized)
    {
      // Acquire the surface
      if (mActivity.tryAcquire())
      {
        // Stop the frames: the renderer itself may be set only once
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Set initialized status
        mInitialized = false;

        // Clear native codes, which the next view initialises again
        nativeTerminate();
        // Clearing this lets the renderer call nativeInitialize again later.
        mContextInitialized = false;

        // Release the surface
        mActivity.release();
      }
    }
  }


  static native void nativeInitialize(GallavikActivity activity, AssetManager assetmanager);
  static native void nativeTerminate();
  static native void nativeSurfaceCreated();
  static native void nativeWindowSurfaceCreated();
  static native void nativeWindowSurfaceDestroyed();
  static native void nativeContextCreated();
  static native void nativeContextDestroyed();
  static native void nativeSurfaceChanged(int width, int height);
  static native int nativeDrawFrame();
  static native void nativeResume();
  static native void nativePause();

  static native void nativeInputAddTouchEvent(int phase, float x, float y, int button, float time, int tool, int id);
  static native void nativeInputCancelTouchEvents();

  static native void nativeGamepadAddKeyEvent(int deviceid, int keycode, int action);
  static native void nativeGamepadAddMotionEvent(int deviceid, int deviceaxis, float value);
  static native void nativeStop();
  static native void nativeWindowFocusChanged(boolean focus);


  private class ContextFactory implements GLSurfaceView.EGLContextFactory
  {
    private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
      // The attribute list is key/value pairs ended by EGL_NONE, asking for client version 2 with
      // no shared context, matching setEGLContextClientVersion(2).
      int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
      EGLContext ret = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
      mContext = ret;

      nativeContextCreated();
      return ret;
    }
    
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
      nativeContextDestroyed();

      egl.eglDestroyContext(display, context);
      mContext = null;
    }
  }
  
  private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
  {
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window)
    {
      EGLSurface result = null;
      try
      {
        // If creation throws IllegalArgumentException, null is returned, and native code is still
        // notified.
        result = egl.eglCreateWindowSurface(display, config, window, null);
      }
      catch (IllegalArgumentException e)
      {
      }

      nativeWindowSurfaceCreated();
      return result;
    }
    
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
    {
      if (mContext != null)
      {
        // Binding the surface with the saved context lets native code make GL calls while it
        // releases surface resources; it is then unbound. Without a context or a successful bind,
        // native code is not told.
        if (egl.eglMakeCurrent(display, surface, surface, mContext))
        {
          nativeWindowSurfaceDestroyed();
          egl.eglMakeCurrent(display, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
        }
      }

      egl.eglDestroySurface(display, surface);
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    final int pointerCount = e.getPointerCount();
		final int action = e.getActionMasked();
		int lId = 0;
		float lX = 0;
		float lY = 0;
		float lTime = 0;		
		// A down or up event reports only the pointer that changed, found by getActionIndex; a
		// move reports every pointer.
		if (action != MotionEvent.ACTION_MOVE)
		{
			int lIndex = e.getActionIndex();
			lId = e.getPointerId(lIndex);
			lX = e.getX(lIndex);
			lY = e.getY(lIndex);
			// Event time in milliseconds becomes seconds, for example 12345 ms gives 12.345f.
			lTime = e.getEventTime() * 0.001f;
		}	
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// The native call takes phase, x, y, button, time, tool and id: down sends phase
				// 0, button 1 and tool 0; up sends 1, 0 and 3; move sends 2, 1 and 1.
				nativeInputAddTouchEvent(0, lX, lY, 1, lTime, 0, lId);
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				nativeInputAddTouchEvent(1, lX, lY, 0, lTime, 3, lId);
				break;
				
			case MotionEvent.ACTION_MOVE:
				for(int lTouch=0; lTouch<pointerCount; lTouch++)
				{
					lId = e.getPointerId(lTouch);
					lX = e.getX(lTouch);
					lY = e.getY(lTouch);
					lTime = e.getEventTime() * 0.001f;				
					nativeInputAddTouchEvent(2, lX, lY, 1, lTime, 1, lId);
				}
				break;
			
			// All touch events need to be cancelled
			case MotionEvent.ACTION_CANCEL:
				nativeInputCancelTouchEvents();
				break;
		}
		
    // Every action is reported as consumed, including ones the switch ignores.
    return true;
  }

  @Override
  public void onPause()
  {
		// The pause is queued before super.onPause so it runs on the GL thread before that thread
		// pauses.
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				nativePause();
			}
		});

		super.onPause();
  }
  
  @Override
  public void onResume()
  {
		super.onResume();
		
		// Queued after super.onResume, so nativeResume runs once the GL thread is running again.
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				nativeResume();
			}
		});

  }

  private static class Renderer implements GLSurfaceView.Renderer
  {
    GallavikActivity mActivity;
    /**
     * Once set, this renderer's callbacks all do nothing, so native code is not used after it
     * ended.
     */
    boolean mFinishing;

    // Initialise native codes
    private void NativeInitialise()
    {
      // Static guard, so native initialisation runs once until native code is terminated, from
      // whichever GL callback comes first.
      if (!GallavikGLSurfaceView.mContextInitialized)
      {
        nativeInitialize(mActivity, mActivity.getAssets());
        GallavikGLSurfaceView.mContextInitialized = true;
      }
    }

    public Renderer(GallavikActivity parent)
		{
      mActivity = parent;
      mFinishing = false;
    }

    @Override
    public void onDrawFrame(GL10 gl10)
    {
      if (!mFinishing)
      {
        // Check the view has initialised
        if (GallavikGLSurfaceView.mInitialized)
        {
          // Acquire surface
          if (mActivity.tryAcquire())
          {
            // Initialize native codes if they're not already
            NativeInitialise();

            // Render the frame
            if (0 == GallavikGLSurfaceView.nativeDrawFrame())
            {
              // Set finishing flag as our code has signalled termination
              mFinishing = true;

              // Clean up native codes, which an activity launched later initialises again
              GallavikGLSurfaceView.nativeTerminate();
              GallavikGLSurfaceView.mContextInitialized = false;

              mActivity.runOnUiThread(new Runnable()
              {
                public void run()
                {
                  mActivity.finish();
                }
              });
            }

            // Release surface
            mActivity.release();
          }
        }
      }
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl10, int inWidth, int inHeight)
    {
      if (!mFinishing)
      {
        // Initialize native codes if they're not already
        NativeInitialise();

        // Check the view has initialised
        if (GallavikGLSurfaceView.mInitialized)
        {
          // Acquire surface
          if (mActivity.tryAcquire())
          {
            // Call native codes
            GallavikGLSurfaceView.nativeSurfaceChanged(inWidth, inHeight);
            mActivity.release();
          }
        }
      }
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
    {
      if (!mFinishing)
      {
        // Initialize native codes if they're not already
        NativeInitialise();

        // Check the view has initialised
        if (GallavikGLSurfaceView.mInitialized)
        {
          // Acquire surface
          if (mActivity.tryAcquire())
          {
            // Call native codes
            GallavikGLSurfaceView.nativeSurfaceCreated();
            // Same as mActivity.release(), giving back the permit taken above.
            mActivity.mSemaphore.release();
          }
        }
      }
    }
  }
}
