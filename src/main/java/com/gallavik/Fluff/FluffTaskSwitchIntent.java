package com.gallavik.Fluff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Content intent of the local and push notifications. It records how the app was opened and
 * brings FluffActivity to the front, whose onResume then reports the launch to native code.
 */
public class FluffTaskSwitchIntent extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		FluffActivity.mStartedByPushNotification = intent.getBooleanExtra("pushNotification", false);
		FluffActivity.mStartedByLocalNotification = intent.getBooleanExtra("localNotification", false);
		FluffActivity.mStartedByNotificationID = intent.getStringExtra("notificationID");

		Intent activityIntent = new Intent(context, FluffActivity.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(activityIntent);
	}
}
