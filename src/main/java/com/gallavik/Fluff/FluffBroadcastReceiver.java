package com.gallavik.Fluff;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Every received intent goes to FluffIntentService with a wake lock held until that service calls
 * completeWakefulIntent.
 */
public class FluffBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that FluffIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				FluffIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports success to the sender of an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
