/*
 * Shows a date-picker dialog on the UI thread and lets another thread poll for the result.
 * setActivity must be called before the constructor, which queues a runnable that replaces
 * negative defaults with today's values, builds a CustomDatePickerDialog and shows it. That dialog
 * hides the calendar view and keeps the chosen date between year 1902 and today. Confirming a date
 * runs the set listener, which stores the date, clears mWasCancelled and sets mHasPicked. Any
 * dismissal also sets mHasPicked, so a poller waits for getHasPicked and then reads
 * getWasCancelled to tell a pick from a cancel.
 */
package com.gallavik.XGS;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Method;
import java.util.Calendar;

public class XGSDatePicker {
    
    private static Activity mActivity = null;

    private DatePickerDialog mDatePickerDialog;  
    
    /**
     * Starts true so that a dismissal with no date set reads as a cancel.
     */
    private volatile boolean mWasCancelled = true;
    
    private volatile boolean mHasPicked = false;
    
    private volatile int mDayOfMonth = 0;
    private volatile int mMonthOfYear = 0;
    private volatile int mYear = 0;
    
    public static void setActivity( Activity activity )
    {
       mActivity = activity;
    }
    
    /**
     * A negative value for any default means today's value. Months are zero-based, as with
     * Calendar.MONTH and DatePickerDialog.
     */
    XGSDatePicker( int DefaultDay, int DefaultMonth, int DefaultYear )
    {
       mActivity.runOnUiThread( new DatePickerRunnable( mActivity, DefaultDay, DefaultMonth, DefaultYear ) ); 
    }
    
    public boolean getHasPicked()
    {
        return mHasPicked;
    }
    
    public int getDayOfMonth()
    {
        return mDayOfMonth;
    }
    
    public int getMonthOfYear()
    {
        return mMonthOfYear;
    }
    
    public int getYear()
    {
        return mYear;
    }
    
    public boolean getWasCancelled()
    {
        return mWasCancelled;
    }
    
    
    private class DatePickerRunnable implements Runnable {
    
       private final Activity mActivity;
       private int mDefaultDay = -1;
       private int mDefaultMonth = -1;
       private int mDefaultYear = -1;
     
       DatePickerRunnable( Activity activity, int DefaultDay, int DefaultMonth, int DefaultYear )
       {
           mDefaultDay = DefaultDay;
           mDefaultYear = DefaultYear;
           mDefaultMonth = DefaultMonth;
           mActivity = activity;
       }

       public void run()
       {
          
          Calendar c = Calendar.getInstance();
          // Example: defaults (-1, 5, 2000) become today's day of month, month 5 (June) and year
          // 2000.
          if( mDefaultYear < 0 )
          {
              mDefaultYear = c.get( Calendar.YEAR );
          }
          
          if( mDefaultMonth < 0 )
          {
              mDefaultMonth = c.get( Calendar.MONTH );
          }
          
          if( mDefaultDay < 0 )
          {
              mDefaultDay = c.get( Calendar.DAY_OF_MONTH );
          }
          
          // From API level 14 the device-default dialog theme is used.
          if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
          {  
             mDatePickerDialog = new CustomDatePickerDialog(mActivity, android.R.style.Theme_DeviceDefault_Dialog, new DatePickerDialogOnDateSetListener(), mDefaultYear, mDefaultMonth, mDefaultDay );
          }
          else
          {
             mDatePickerDialog = new CustomDatePickerDialog(mActivity, new DatePickerDialogOnDateSetListener(), mDefaultYear, mDefaultMonth, mDefaultDay );
          }
          // Fires on every dismissal, whether or not a date was set. When a date is confirmed,
          // onDateSet has already filled the fields and cleared the cancel flag.
          mDatePickerDialog.setOnDismissListener( new DialogInterface.OnDismissListener(){
             @Override
             public void onDismiss(DialogInterface dialog ) 
             {
                mHasPicked = true;
             }
          });
          mDatePickerDialog.show();
          Log.d("XGS","Dialog run has been called.");
       }
       
    }
    
    private class CustomDatePickerDialog extends DatePickerDialog
    {

       public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
       {
          super(context, callBack,  year, monthOfYear, dayOfMonth);
          // Runs after super, once the dialog's DatePicker exists.
          Init( year, monthOfYear, dayOfMonth );
       }
       
       public CustomDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
       {
          super(context, theme, callBack,  year, monthOfYear, dayOfMonth);
          Init( year, monthOfYear, dayOfMonth );
       }
       
       int mDay = 0;
       int mMonth = 0;
       int mYear = 0;
       
       private void Init( int year, int monthOfYear, int dayOfMonth )
       {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            Log.i("XGS", "Current api version!" + currentapiVersion);
            
            if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                // Hide the calendar view through reflection
                try
                {
                    // getDatePicker and setCalendarViewShown are found by reflection. If either
                    // lookup or call fails, the failure is only logged and the calendar view stays
                    // visible.
                    Method getPickerMethod = this.getClass().getMethod ("getDatePicker", new Class[] {});

                    DatePicker datePicker = (DatePicker) getPickerMethod.invoke(this);
                    Method setCalendarViewMethod = datePicker.getClass().getMethod("setCalendarViewShown", new Class[] { boolean.class });
                    setCalendarViewMethod.invoke(datePicker, new Object[] { false } );
                
                }
                
                catch(Exception e)
                {
                    Log.i( "XGSDatePicker", "" + e);
                }
                
            }
       }
       

       @Override
       public void onDateChanged(DatePicker view, int year, int month, int day)
       {
           
           boolean bDateDirty = false;
           
           if( year < 1902 ) {
               year = 1902;
               bDateDirty = true;
           }
           else if( year > Calendar.getInstance().get( Calendar.YEAR ) ) {
               year = Calendar.getInstance().get( Calendar.YEAR );
               bDateDirty = true;
           }
          
           if( year == Calendar.getInstance().get( Calendar.YEAR ) &&
               month > Calendar.getInstance().get( Calendar.MONTH ) ) {
               month = Calendar.getInstance().get( Calendar.MONTH );
               bDateDirty = true;
           }
          
           if( year == Calendar.getInstance().get( Calendar.YEAR ) &&
               month == Calendar.getInstance().get( Calendar.MONTH ) &&
               day > Calendar.getInstance().get( Calendar.DAY_OF_MONTH ) ) {
               day = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
               bDateDirty = true;
           }
           
           // The date is also dirty when, after clamping, it differs from the last stored one. So
           // every real change ends in updateDate, while a repeat of the stored date with nothing
           // clamped does not.
           if( year != mYear ||
               month != mMonth ||
               day != mDay )
           {
               bDateDirty = true;
           }
           
           mYear = year;
           mMonth = month;
           mDay = day;
           
           super.onDateChanged(view, year, month, day);
           
           if( bDateDirty )
           {
              Log.i( "XGSDatePicker", "Date is dirty" );
              // Writes the clamped values back into the picker so the widget shows them.
              updateDate(year,month,day);
           }
       
       }    
    }
    
    private class DatePickerDialogOnDateSetListener implements DatePickerDialog.OnDateSetListener
    {
       @Override
       public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
       {
          mYear = year;
          mMonthOfYear = monthOfYear;
          mDayOfMonth = dayOfMonth;
          
          mWasCancelled = false;
          mDatePickerDialog = null;
          mHasPicked = true;
       }
    }
}
