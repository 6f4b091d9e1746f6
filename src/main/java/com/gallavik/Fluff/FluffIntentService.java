package com.gallavik.Fluff;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code FluffBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class FluffIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private static final String TAG = "FluffIntentService";
	
	public FluffIntentService() {
		super("FluffIntentService");
	}
		
	native boolean sendPushNotificationAlert();
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents with no extras or of a non-message type post nothing and go straight to
		// releasing the wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Only regular GCM messages are handled; other message types are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Push Notification Received!");
				Log.i(TAG, "Contents: "+extras.toString());

				String notificationIDStr = extras.getString("id");
				String msg = extras.getString("message");
				String title = extras.getString("title");

				// All three keys are required; if any is missing, nothing is posted and only an
				// error is logged.
				if(notificationIDStr!=null && msg!=null && title!=null) {

					// "id" must be a decimal integer string; a later push with the same id
					// replaces the shown one.
					int notificationID = Integer.parseInt(notificationIDStr);

					// Post notification of received message.
					Context context = getApplicationContext();
					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// Looks up the drawable named "not_icon" by name; getIdentifier returns 0 if
					// no such resource exists.
					int appIconId = context.getResources().getIdentifier("not_icon", "drawable", context.getPackageName());

					long now = System.currentTimeMillis();

					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context).setSmallIcon(appIconId)
							.setContentTitle(title)
							.setContentText(msg).setWhen(now)
							.setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS);

					Intent intentTL = new Intent(context, FluffTaskSwitchIntent.class);
					intentTL.putExtra("pushNotification", true);
					intentTL.putExtra("notificationID", notificationIDStr);
					// An action per push id, apart from the local ones of
					// FluffNotificationManager.Show(), gives each its own PendingIntent.
					intentTL.setAction("push" + notificationID);
					PendingIntent pendingTL = PendingIntent.getBroadcast(
							context, 0, intentTL, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(pendingTL);

					Notification notification = new NotificationCompat.BigTextStyle(builder)
							.bigText(msg).build();
					final String notificationGroup = "FLUFF_PUSH_NOTIFICATION";
					// The tag keeps these IDs apart from local notifications, which are posted
					// without a tag.
					nm.notify(notificationGroup, notificationID, notification);

				} else {
					Log.e(TAG,"Invalid data bundle for notification. Requires \"title\", \"message\" and \"id\".");
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		FluffBroadcastReceiver.completeWakefulIntent(intent);
	}
}
