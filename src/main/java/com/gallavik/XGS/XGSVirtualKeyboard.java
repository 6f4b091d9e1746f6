/*
 * Bridges the Android soft keyboard and hardware keys to native code. setVisible records the
 * requested state at once and posts a runnable that shows or hides the input method on the UI
 * thread, moving focus onto or off the activity's keyboard view. VirtualKeyboardView declares
 * itself a text editor and gives the input method a BaseInputConnection for plain text without
 * suggestions, which turns single-character deletes into DEL key presses. dispatchKeyEvent sorts
 * back, menu, delete and character keys into native callbacks, using mVisible so that back first
 * closes the keyboard.
 */
package com.gallavik.XGS;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class XGSVirtualKeyboard
{
    private static final String

    TAG = "XGSVirtualKeyboard";
    XGSActivity mActivity = null;
    /**
     * Set on the caller's thread before the UI runnable runs, so dispatchKeyEvent sees the new
     * state right away.
     */
    boolean mVisible = false;

    XGSVirtualKeyboard(XGSActivity activity)
    {
        mActivity = activity;
    }

    void setVisible(boolean visible)
    {
        mVisible = visible;
        mActivity.runOnUiThread(new SetVisibleRunnable(mActivity, visible));
    }

    private class SetVisibleRunnable implements Runnable
    {
        XGSActivity mActivity;
        InputMethodManager mInputMethodManager = null;
        boolean mVisible = false;
        SetVisibleRunnable(XGSActivity activity, boolean visible)
        {
            mActivity = activity;
            // Fetched when the runnable is built, on the caller's thread, and then used in run()
            // on the UI thread.
            mInputMethodManager = (InputMethodManager)mActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            mVisible = visible;
        }

        public void run()
        {
            Log.i(TAG, "setVisible " + Boolean.toString(mVisible));
            if (mVisible)
            {
                // The view is made focusable and focused before showSoftInput, because the input
                // method attaches to the focused view.
                mActivity.getVirtualKeyboardView().setFocusableHelper(true);
                mInputMethodManager.showSoftInput(mActivity.getVirtualKeyboardView(), 0);
                mActivity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } else {
                // Hiding uses the view's window token first; focus is dropped only afterwards.
                mInputMethodManager.hideSoftInputFromWindow(mActivity.getVirtualKeyboardView().getWindowToken(), 0);
                mActivity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                mActivity.getVirtualKeyboardView().setFocusableHelper(false);
            }
        }
    }

    public class VirtualKeyboardView extends View
    {
        VirtualKeyboardView(Context context)
        {
            super(context);
            setFocusableHelper(false);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs)
        {
            outAttrs.hintText = "";
            outAttrs.initialCapsMode = 0;
            outAttrs.initialSelStart = -1;
            outAttrs.initialSelEnd = -1;
            // NO_EXTRACT_UI keeps the full-screen extract editor off, and the action key is shown
            // as Done.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
            // Asks for a text field shown as a visible password with no suggestions.
            outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            // With fullEditor false, BaseInputConnection turns committed text into key events;
            // multi-character text arrives as ACTION_MULTIPLE with KEYCODE_UNKNOWN, which
            // dispatchKeyEvent unpacks.
            return new XGSInputConnection(this, false);
        }

        @Override
        public boolean onCheckIsTextEditor()
        {
            return true;
        }

        /**
         * Sets focusable in both normal and touch mode so requestFocus also works after the screen
         * has been touched.
         */
        public void setFocusableHelper(boolean state)
        {
            setFocusable(state);
            setFocusableInTouchMode(state);
            if(state)
            {
                requestFocus();
            }
            else
            {
                clearFocus();
            }

        }
    }

    public class XGSInputConnection extends BaseInputConnection
    {
        XGSInputConnection(View targetView, boolean fullEditor)
        {
            super(targetView, fullEditor);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength)
        {
            // Workaround to capture backspace key: send a DEL key press instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && beforeLength == 1 && afterLength == 0)
            {
                // The backspace becomes a DEL down and up pair; dispatchKeyEvent turns the up
                // event into '\b'. The result is true if either send succeeded.
                boolean bRet = super.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
                bRet |=super.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DEL));
                return bRet;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Log.i(TAG, "dispatchKeyEvent: " + event.toString());

        // Stays true for every handled branch; only the final else returns false so the event can
        // get default handling.
        boolean bRet = true;

        // Intercept back button and hide the keyboard
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mVisible)
        {
            onHidden();
            setVisible(false);

        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mVisible)
        {
            // Ignore

        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) && event.getRepeatCount() == 0)
        {
            nativeBackButtonCallback(event.getAction() == KeyEvent.ACTION_DOWN);

        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP))
        {
            nativeMenuButtonCallback(event.getAction() == KeyEvent.ACTION_DOWN);

        }
        else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
        {
            nativeUnicodeCharCallback('\b');
        }
        else if (event.getAction() == KeyEvent.ACTION_UP && event.getUnicodeChar() != 0 && ! event.isCanceled())
        {
            nativeUnicodeCharCallback(event.getUnicodeChar());
        }
        // Multi-character input is fired off here.
        else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)
        {
            String s = event.getCharacters();

            if (s != null)
            {
                // Sends one UTF-16 unit per call, so a character outside the BMP arrives as two
                // surrogate callbacks.
                for (int i = 0; i < s.length(); ++i)
                {
                    nativeUnicodeCharCallback(s.charAt(i));
                }
            }
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }


    /**
     * Package-private so other classes in this package can also signal that the keyboard was
     * closed.
     */
    native void onHidden();

    private native void nativeUnicodeCharCallback(int unicodeChar);

    private native void nativeMenuButtonCallback(boolean down);

    private native void nativeBackButtonCallback(boolean down);
}
