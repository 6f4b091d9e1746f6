package com.gallavik.XGS;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.gallavik.GallavikActivity;

/***
 * Activity for XGS apps: the GL view of GallavikActivity, with the camera input view and the
 * virtual keyboard view beside it.
 */
public class XGSActivity extends GallavikActivity
{
	private SurfaceView mCameraInputSurfaceView = null;
	private XGSVirtualKeyboard mVirtualKeyboard = null;
	private XGSVirtualKeyboard.VirtualKeyboardView mVirtualKeyboardView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The helpers the engine creates show their dialogs on this activity.
		XGSAssert.setActivity(this);
		XGSDatePicker.setActivity(this);
		XGSTwoButtonDialog.setActivity(this);

		// The camera preview only has to exist: its frames go to native code, which draws them.
		mCameraInputSurfaceView = new SurfaceView(this);
		addContentView(mCameraInputSurfaceView, new ViewGroup.LayoutParams(1, 1));

		mVirtualKeyboard = new XGSVirtualKeyboard(this);
		mVirtualKeyboardView = mVirtualKeyboard.new VirtualKeyboardView(this);
		addContentView(mVirtualKeyboardView, new ViewGroup.LayoutParams(1, 1));
	}

	public SurfaceView getCameraInputSurfaceView()
	{
		return mCameraInputSurfaceView;
	}

	public XGSVirtualKeyboard.VirtualKeyboardView getVirtualKeyboardView()
	{
		return mVirtualKeyboardView;
	}

	/***
	 * A hidden virtual keyboard sees every key but the game keys, which go to GallavikActivity
	 * down and up. A shown one sees every key, and the press of a key it types goes no further,
	 * so a typed space is no game key. What it leaves goes to GallavikActivity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (mVirtualKeyboard != null && (mVirtualKeyboard.mVisible || !isGameKey(event.getKeyCode()))
				&& (mVirtualKeyboard.dispatchKeyEvent(event) || (mVirtualKeyboard.mVisible && event.getUnicodeChar() != 0)))
			return true;
		return super.dispatchKeyEvent(event);
	}
}
