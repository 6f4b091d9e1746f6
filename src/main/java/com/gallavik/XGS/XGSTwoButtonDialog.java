/*
 * Shows a two-button AlertDialog on the UI thread and lets another thread poll for the outcome.
 * The static Activity must be set through setActivity before any dialog is built; the constructor
 * posts a runnable to that activity and returns at once. The listeners write to the outer
 * instance's volatile flags: the left button sets only "chosen", while the right button or a
 * cancel of the dialog sets both "chosen" and "cancelled", so a caller loops on GetHasChosen and
 * then reads GetHasCancelled.
 */
package com.gallavik.XGS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class XGSTwoButtonDialog
{
    /**
     * Shared by every dialog; the constructor dereferences it, so setActivity has to run first.
     */
    private static Activity mActivity = null;
    /**
     * Volatile because the UI thread writes these flags while the polling thread reads them.
     */
    private volatile boolean mHasChosen = false;
    private volatile boolean mHasCancelled = false;

    public static void setActivity(Activity sActivity)
    {
        mActivity = sActivity;
    }

    XGSTwoButtonDialog(String sTitle, String sMessage, String sButtonLeft, String sButtonRight)
    {
        mActivity.runOnUiThread(new XGSTwoButtonDialogRunnable(mActivity, sTitle, sMessage, sButtonLeft, sButtonRight));
    }

    public boolean GetHasChosen()
    {
        return mHasChosen;
    }

    public boolean GetHasCancelled()
    {
        return mHasCancelled;
    }

    /**
     * An inner (non-static) class so its listeners can set the flags of the dialog that created
     * it.
     */
    private class XGSTwoButtonDialogRunnable implements Runnable
    {
        private final Activity mActivity;
        private String mTitle;
        private String mMessage;
        private String mButtonPos;
        private String mButtonNeg;

        AlertDialog mDialog = null;

        XGSTwoButtonDialogRunnable(Activity activity, String sTitle, String sMessage, String sButtonLeft, String sButtonRight)
        {
            mTitle = sTitle;
            mMessage = sMessage;
            // The left label becomes the positive button and the right label the negative one;
            // only the negative one counts as cancelled.
            mButtonPos = sButtonLeft;
            mButtonNeg = sButtonRight;
            mActivity = activity;

            Log.i("XGS", "XGSTwoButtonDialogRunnable title: " + sTitle + " message: " + sMessage + " buttonL: " + sButtonLeft + " buttonR: " + sButtonRight);
        }

        public void run()
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

            alertDialogBuilder.setTitle(mTitle);
            alertDialogBuilder.setMessage(mMessage);

            alertDialogBuilder.setPositiveButton(mButtonPos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    mHasChosen = true;
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setNegativeButton(mButtonNeg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    mHasChosen = true;
                    mHasCancelled = true;
                    // cancel() also fires the OnCancelListener below, which sets the same flags
                    // again and dismisses, so both paths end in the same state.
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    mHasChosen = true;
                    mHasCancelled = true;
                    dialog.dismiss();
                }
            });


            // show() must be called on the UI thread, which is why building and showing happen in
            // run().
            mDialog = alertDialogBuilder.show();
            Log.d("XGS", "Dialog run has been called.");
        }
    }
}
