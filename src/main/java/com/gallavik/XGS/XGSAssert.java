package com.gallavik.XGS;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows an assert dialog on the UI thread while the caller polls getChoice(). The value is -2
 * until the dialog is built, -1 while it is showing, then 0 to 4 for the button pressed (Break,
 * Ignore, Ignore Always, Ignore All, Quit).
 */
public class XGSAssert
{
    private volatile int mChoice = -2;
    private AlertDialog mAlertDialog = null;
    private AssertAlertRunnable mAssertAlertRunnable = null;

    private static Activity mActivity = null;

    public static void setActivity( Activity activity )
    {
        mActivity = activity;
    }

    /**
     * The dialog is only queued here, so the constructor returns before it shows. setActivity must
     * have been called first.
     */
    XGSAssert( String Text )
    {
        mAssertAlertRunnable = new AssertAlertRunnable( mActivity, Text );
        mActivity.runOnUiThread( mAssertAlertRunnable );
    }

    public int getChoice()
    {
        return mChoice;
    }

    /**
     * Closes a showing dialog, or stops a queued one from ever appearing. Either way it reports 1,
     * the index of "Ignore".
     */
    public void kill()
    {
        // Aborting first waits for a dialog being built, which is then closed below.
        if (mAssertAlertRunnable != null)
        {
            mAssertAlertRunnable.abort();
            mAssertAlertRunnable = null;
        }

        if( mAlertDialog != null )
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        mChoice = 1;
    }

    private class AssertAlertRunnable implements Runnable
    {
        AssertAlertRunnable( Activity activity, String Text )
        {
            mActivity = activity;
            mText = Text;
        }

        public synchronized void run()
        {
            // If abort() ran before the UI thread got here, no dialog is built and mChoice stays
            // -2.
            if (mAborted == false)
            {
                // List of Options in the order we want
                String[] optionString = new String[]
                {
                    "Break",
                    "Ignore",
                    "Ignore Always",
                    "Ignore All",
                    "Quit"
                };

                // Need to create a linear layout to contain some text, and add all the buttons...
                LinearLayout linearLayout = new LinearLayout( mActivity );
                linearLayout.setOrientation( LinearLayout.VERTICAL );

                // Need to create a text view that contains the assert text that can change orientation when the linear layout does
                TextView textView = new TextView( mActivity );
                textView.setText( mText );

                LinearLayout textLinearLayout = new LinearLayout( mActivity );
                textLinearLayout.setOrientation( LinearLayout.VERTICAL );

                textLinearLayout.addView( textView );

                // The loop index is the value getChoice() reports, so reordering optionString
                // changes what callers see.
                for( int i = 0; i < optionString.length; i++ )
                {
                    Button button = new Button( mActivity );
                    button.setOnClickListener( new AssertAlertButtonOnClickListener( i ) );
                    button.setText( optionString[i] );

                    textLinearLayout.addView( button );
                }

                ScrollView textScrollView = new ScrollView( mActivity );
                textScrollView.addView( textLinearLayout );

                // Add the aligned elements into the linear layout that is the main control for the alert
                linearLayout.addView( textScrollView );


                // The dialog can't be cancelled, so it closes only through a button or kill().
                mAlertDialog = new AlertDialog.Builder( mActivity )
                        .setCancelable( false )
                        .setTitle( "ASSERT" )
                        .setView( linearLayout )
                        .show();

                // Dialog is showing, no choice made yet
                mChoice = -1;
            }
        }

        public synchronized void abort()
        {
            mAborted = true;
        }

        private boolean mAborted = false;
        private final Activity mActivity;
        private final String mText;
    }

    private class AssertAlertButtonOnClickListener implements android.view.View.OnClickListener
    {
        AssertAlertButtonOnClickListener( int choice )
        {
            mChoice = choice;
        }

        public void onClick( View view )
        {
            // The listener's own mChoice shadows the outer field, so the outer one is set
            // explicitly.
            XGSAssert.this.mChoice = mChoice;
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        int mChoice;
    }
}
