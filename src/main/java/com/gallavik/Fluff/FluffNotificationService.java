/*
 * Runs notification commands one at a time on an IntentService worker thread. Each intent carries
 * an int extra under WHAT that picks the operation and, where arguments are needed, a Bundle under
 * BUNDLE. The first intent creates a FluffNotificationManager, which loads saved state, and later
 * intents reuse it while this instance lives. Any exception, such as one from a missing Bundle, is
 * caught and logged, so a bad command is dropped.
 */
package com.gallavik.Fluff;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FluffNotificationService extends IntentService {
	
	private FluffNotificationManager mNotifications;
	private Context mContext;

    public static final String WHAT = "w";
	public static final String BUNDLE = "b";
	
    /**
     * Codes run from 0 to 6; MSG_NONE is the default when WHAT is absent and matches no case, so
     * such an intent does nothing.
     */
    static final int MSG_NONE          = -1;
    static final int MSG_ADDUPDATE     = 0;
    static final int MSG_CANCEL_ID     = MSG_ADDUPDATE+1;
    static final int MSG_CANCEL_GROUP  = MSG_CANCEL_ID+1;
    static final int MSG_CANCEL_ALL    = MSG_CANCEL_GROUP+1;
    static final int MSG_NOTIFY        = MSG_CANCEL_ALL+1;
    static final int MSG_PRUNE         = MSG_NOTIFY+1;
    static final int MSG_PRUNE_GROUP   = MSG_PRUNE+1;
	
    public FluffNotificationService() {
		super("FluffNotificationService");
		Log.d("FluffNotificationService","FluffNotificationService constructor");		
	}
    
    public FluffNotificationService(Context context) {
        super("FluffNotificationService");
        Log.d("FluffNotificationService","FluffNotificationService constructor");
        mContext = context;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("FluffNotificationService","onCreate");
	}
	
	@Override
	public void onHandleIntent(Intent i) {
        Log.d("FluffNotificationService","onHandleIntent {");

        try {
            // A context passed to the constructor takes precedence over the application context.
            if (mNotifications == null) {
                if (mContext == null)
                    mContext = getApplicationContext();
                mNotifications = new FluffNotificationManager(mContext);
            }

            switch (i.getIntExtra(WHAT, MSG_NONE)) {
                case MSG_ADDUPDATE:
                {
                	Bundle b = i.getBundleExtra(BUNDLE);
                	// Absent keys give null strings and 0 for ints, so a missing secondsAfterNow
                	// makes the entry due at once.
                	mNotifications.AddUpdate(b.getString("id"), b.getInt("groupId"), b.getString("titleText"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("secondsAfterNow"));
                	break;
                }
                case MSG_CANCEL_ID:
                {
                	Bundle b = i.getBundleExtra(BUNDLE);
                	mNotifications.Cancel(b.getString("id"),true);
                	break;
                }
                case MSG_CANCEL_GROUP:
                {
                	Bundle b = i.getBundleExtra(BUNDLE);
                	// An absent groupId reads as 0, so group 0 is cancelled.
                	mNotifications.Cancel(b.getInt("groupId"));
                	break;
                }
                case MSG_CANCEL_ALL:
                	mNotifications.CancelAll();
                	break;
                case MSG_NOTIFY:
                	mNotifications.Show();
                	break;
                case MSG_PRUNE:
                	mNotifications.Prune();
                	break;
				case MSG_PRUNE_GROUP:
					Bundle b = i.getBundleExtra(BUNDLE);
					// Here an absent groupId reads as -1 instead.
					mNotifications.Prune(b.getInt("groupId", -1));
                	break;
            }
        }
        catch (Exception e)
        {
            Log.d("FluffNotificationManager","Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
		Log.d("FluffNotificationService","} onHandleIntent");

	}
}
