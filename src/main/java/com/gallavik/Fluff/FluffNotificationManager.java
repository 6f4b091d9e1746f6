/*
 * Keeps scheduled local notifications in SharedPreferences as one JSON array, mirrors them in a
 * list of groups keyed by group id, and shows each group as one system notification. Every change
 * goes through SaveState, which rewrites the whole array and points the single AlarmManager alarm
 * at the earliest unfired entry. When that alarm goes off, NotificationIntent leads to Show, which
 * marks due entries fired and posts their group. Cancel, Prune and CancelAll remove entries from
 * both the set and the groups, so the two views stay in step.
 */
package com.gallavik.Fluff;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;

public class FluffNotificationManager {
	private static final String TAG = "FluffNotification";
	public static final String GROUP_ID = "GroupId";
	private static final String NOTIFICATIONS = "NOTIFICATIONS";
	private SharedPreferences mPrefs;
	private Context mContext;

    /**
     * FluffNotification defines no equals or hashCode, so entries are distinct by reference;
     * AddUpdate cancels by id first so that one id keeps one entry.
     */
    private Set<FluffNotification> mNotifications;
	/**
	 * Each stored entry sits in the one group whose GroupId equals its groupId; only CancelAll
	 * removes groups, so a group may be left empty.
	 */
	private List<FluffNotificationGroup> mGroupedNotifications;
    /**
     * Example: group 3 is posted under system notification id 43875.
     */
    private static final int NOTIFICATION_ID = 43872; // Group id is added to this
	
	public FluffNotificationManager(Context context) {
		Log.d(TAG,"FluffNotificationManager");
		mContext = context;
        mNotifications = new HashSet<FluffNotification>();
		mGroupedNotifications = new ArrayList<FluffNotificationGroup>();
		mPrefs = context.getSharedPreferences(FluffNotificationManager.class.getName(),Context.MODE_PRIVATE);
		try
		{
            JSONArray notifications = new JSONArray(mPrefs.getString(NOTIFICATIONS,"[]"));
            Log.d(TAG,"Loading notifications " + notifications.toString());
			// Each element is parsed on its own, so one malformed entry is skipped without losing
			// the rest.
			for(int i=0;i<notifications.length();i++)
				try { mNotifications.add(new FluffNotification(notifications.getJSONObject(i))); } catch(Exception e) { }

			CreateGroups();
		}
        catch (Exception e)
		{
			Log.d(TAG,"Caught unexpected exception "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * One per distinct group id; NotificationId is fixed at creation as GroupId plus
	 * NOTIFICATION_ID.
	 */
	private class FluffNotificationGroup
	{
		public int GroupId;
		public int NotificationId;
		public List<FluffNotification> Notifies = new ArrayList<FluffNotification>();
	}

	/**
	 * Appends each stored entry to the group with its id, creating groups in the order ids are
	 * first met.
	 */
	private void CreateGroups() throws Exception
	{
		Log.e(TAG,"CreateGroups");
		for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); ) {
			FluffNotification n = iter.next();

			if(mGroupedNotifications==null) throw new Exception("mGroupedNotifications is null!!!");

			boolean bFound = false;
			for(int i=0;i<mGroupedNotifications.size();++i)
			{
				if(mGroupedNotifications.get(i).GroupId==n.groupId)
				{
					Log.e(TAG,"Adding notification "+n.bodyText+" to group "+n.groupId);
					mGroupedNotifications.get(i).Notifies.add(n);
					bFound = true;
					break;
				}
			}

			if(!bFound)
			{
				Log.e(TAG,"Creating notification group "+n.groupId+" for notification "+ n.bodyText+" "+NOTIFICATION_ID+n.groupId);
				FluffNotificationGroup newGroup = new FluffNotificationGroup();
				newGroup.GroupId = n.groupId;
				newGroup.NotificationId = n.groupId+NOTIFICATION_ID;
				newGroup.Notifies.add(n);
				mGroupedNotifications.add(newGroup);
			}
		}
	}

    /**
     * Every method that changes the set must call this, both to persist the change and to move the
     * alarm.
     */
    public void SaveState()
    {
        Log.d(TAG,"SaveState");
        try
        {
            SharedPreferences.Editor e = mPrefs.edit();

            JSONArray notifications = new JSONArray();
            long nextAlarm = 0;
            for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); )
            {
                FluffNotification n = iter.next();
                notifications.put(n.getJSON());
                // Keeps the smallest time among unfired entries, with 0 as the no-alarm value.
                // Example: fired at 5000, unfired at 9000 and 7000 gives 7000.
                if (n.time<nextAlarm || nextAlarm==0)
                    if ( !n.fired )
                        nextAlarm = n.time;
            }
            Log.d(TAG,"Saving notifications " + notifications.toString());
            e.putString(NOTIFICATIONS, notifications.toString());

            e.commit();

            RescheduleAlarm(nextAlarm);
        }
        catch (Exception e)
        {
            Log.d(FluffNotificationManager.class.getSimpleName(),"Caught unexpected exception "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Target of the alarm set in RescheduleAlarm; each firing requests Show through a new
     * FluffNotificationServiceClient.
     */
    public static class NotificationIntent extends IntentService {
        public NotificationIntent() {
            super("FluffNotificationIntent");
        }

        @Override
        protected void onHandleIntent(Intent i) {
            Log.d(TAG,"Received NotificationIntent!");
            new FluffNotificationServiceClient(this.getApplicationContext()).Show();
        }
    }

    /**
     * Delete intent of each posted group; Show puts the group id in the action, so it parses back
     * to that id, and a non-numeric action would throw NumberFormatException.
     */
    public static class DeleteIntent extends IntentService {
        public DeleteIntent() {
            super("FluffDeleteIntent");
        }

        @Override
        protected void onHandleIntent(Intent i) {
            Log.d(TAG, "Received DeleteIntent!");
            int groupId = Integer.parseInt(i.getAction());
            new FluffNotificationServiceClient(this.getApplicationContext()).PruneGroup(groupId);
        }
    }

	/**
	 * The PendingIntent is always built the same way (same component, request code 0), so
	 * cancelling it removes whatever alarm an earlier call set, and only one alarm ever exists. A
	 * time of 0 leaves no alarm.
	 */
	private void RescheduleAlarm(long time)
	{
		Log.d(TAG,"RescheduleAlarm");
		AlarmManager am=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext,NotificationIntent.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);

		if(time==0)
			Log.d(TAG,"Removed alarm");
		else {
			Log.d(TAG, "RescheduleAlarm for " + (time - System.currentTimeMillis()) / 1000);
			// RTC uses wall-clock time and does not wake a sleeping device; the alarm is delivered
			// when the device is next awake.
			am.set(AlarmManager.RTC, time, pendingIntent);
		}
	}

	/**
	 * Matches by reference, not by id, and returns the index of the group that held the entry, or
	 * -1. The group stays in the list even when emptied, so indexes of other groups do not shift.
	 */
	private int RemoveFromGroup(FluffNotification n)
	{
		// Remove notification from group
		int groupIndex = 0;
		for(Iterator<FluffNotificationGroup> groupIter = mGroupedNotifications.iterator(); groupIter.hasNext(); )
		{
			FluffNotificationGroup g = groupIter.next();
			for(Iterator<FluffNotification> iter = g.Notifies.iterator(); iter.hasNext(); ) {
				FluffNotification n1 = iter.next();
				if(n1 == n)
				{
					Log.e(TAG,"Removing notification: "+n.bodyText+" from group: "+g.GroupId);
					iter.remove();
					return groupIndex;
				}
			}
			groupIndex++;
		}

		Log.e(TAG,"Called RemoveFromGroup on notification: "+n.bodyText+" but it was not in any group!!!");
		return -1;
	}

	private void AddToExistingOrCreateNewGroup(FluffNotification n)
	{
		Log.e(TAG,"AddToExistingOrCreateNewGroup");
		if(mGroupedNotifications==null)
		{
			Log.e(TAG,"mGroupedNotifications is null!!!");
			return;
		}

		for(int i=0;i<mGroupedNotifications.size();++i)
		{
			if(mGroupedNotifications.get(i).GroupId==n.groupId)
			{
                Log.e(TAG,"Adding notification "+n.bodyText+" to group "+n.groupId);
				mGroupedNotifications.get(i).Notifies.add(n);
				return;
			}
		}

        Log.e(TAG,"Creating notification group "+n.groupId+" for notification "+ n.bodyText+" "+NOTIFICATION_ID+n.groupId);
        FluffNotificationGroup newGroup = new FluffNotificationGroup();
        newGroup.GroupId = n.groupId;
        newGroup.NotificationId = n.groupId+NOTIFICATION_ID;
        newGroup.Notifies.add(n);
        mGroupedNotifications.add(newGroup);
	}

    /**
     * Cancelling the id first makes this an upsert: an older entry with that id leaves set and
     * group without a save, then the new one is added and saved once.
     */
    public void AddUpdate(String id, int groupId, String titleText, String bodyText, String buttonText, int secondsAfterNow)
    {
        Cancel(id,false);
        FluffNotification n = new FluffNotification(id, groupId, titleText, bodyText, buttonText, secondsAfterNow);
        mNotifications.add(n);
        AddToExistingOrCreateNewGroup(n);
        SaveState();
    }

    /**
     * Removes every entry with a matching id from its group and the set; it saves only if
     * something was removed and bSave is true. A notification already posted for the group is not
     * cancelled here.
     */
    public void Cancel(String id, boolean bSave)
    {
        boolean updated = false;

        Log.d(TAG,"Remove " + id + " "+bSave);
        for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); )
        {
            FluffNotification n = iter.next();

			if (n.id.equals(id))
			{
				RemoveFromGroup(n);
				iter.remove();
				updated = true;
			}
		}

        Log.d(TAG,"-> " + updated);

        if(updated && bSave)
            SaveState();
    }

    /**
     * Removes all entries of one group and saves if any were removed; the group object and its
     * posted notification remain.
     */
    public void Cancel(int groupId)
    {
        boolean updated = false;

        for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); )
        {
            FluffNotification n = iter.next();

			if (n.groupId == groupId)
			{
				RemoveFromGroup(n);
                iter.remove();
                updated = true;
            }
        }

        Log.d(TAG,"Remove " + groupId + " -> " + updated);

        if(updated)
            SaveState();
    }

    /**
     * Saving an empty set also removes the alarm. The posted notifications are cancelled and the
     * groups dropped even when no entries were stored.
     */
    public void CancelAll()
    {
        int count = mNotifications.size();

        Log.d(TAG,"CancelAll -> " + count);
        if (count>0) {
            mNotifications.clear();
            SaveState();
        }

		// Remove all notifications
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int i=0;i<mGroupedNotifications.size();++i) {
			Log.d(TAG,"Canceling notification: "+mGroupedNotifications.get(i).NotificationId);
			nm.cancel(mGroupedNotifications.get(i).NotificationId);
		}
		Log.e(TAG,"Clearing all groups.");
		mGroupedNotifications.clear();
    }

    public void Prune()
    {
        int updated = 0;
		int groupIndex = -1;
        Log.d(TAG,"Prune");
        for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); )
        {
            FluffNotification n = iter.next();

            // Only entries Show marked fired are removed; each removal cancels its group's posted
            // notification, even if that group still holds unfired entries.
            if (n.fired) {
                updated++;
				groupIndex = RemoveFromGroup(n);
                iter.remove();

				if(groupIndex>=0)
				{
					FluffNotificationGroup group = mGroupedNotifications.get(groupIndex);
					// Cancel the shown notification of each group with a fired one
					NotificationManager nm = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Log.d(TAG, "Canceling notification: " + group.NotificationId);
					nm.cancel(group.NotificationId);
				}
            }
        }

        Log.d(TAG,"-> " + updated);

        if (updated>0)
            SaveState();
    }

	/**
	 * Drops every entry of the group, fired or not, then cancels the group's posted notification
	 * whenever the group exists, even if nothing was stored.
	 */
	public void Prune(int groudId)
	{
		int updated = 0;
		Log.e(TAG,"Prune group "+groudId);
		for (Iterator<FluffNotification> iter = mNotifications.iterator(); iter.hasNext(); )
		{
			FluffNotification n = iter.next();

			if (n.groupId==groudId) {
				updated++;
				RemoveFromGroup(n);
				iter.remove();
			}
		}

		Log.d(TAG,"-> " + updated);

		if (updated>0)
			SaveState();

		for(FluffNotificationGroup group : mGroupedNotifications)
		{
			if(group.GroupId != groudId)
				continue;
			// Cancel the shown notification
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.e(TAG, "Canceling notification: " + group.NotificationId);
			nm.cancel(group.NotificationId);
		}
	}

    /**
     * For each group, marks entries due by now as fired and posts or cancels the group's
     * notification. The final SaveState stores the fired flags and moves the alarm to the next
     * unfired entry.
     */
    public void Show() {

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int appIconId = mContext.getResources().getIdentifier("not_icon", "drawable", mContext.getPackageName());

        long now = System.currentTimeMillis();
        Log.d(TAG,"Show: Now "+now+" Groups "+mGroupedNotifications.size());

		for(int groupIndex=0;groupIndex<mGroupedNotifications.size();++groupIndex)
		{
			FluffNotificationGroup group = mGroupedNotifications.get(groupIndex);

			HashMap<String, Long> fired = new HashMap<String, Long>();

            Log.d(TAG, "Show: Group " + group.GroupId + " Notifies " + group.Notifies.size());

            String titleText = null;
			String notificationID = null;
            for (Iterator<FluffNotification> iter = group.Notifies.iterator(); iter.hasNext(); ) {
                FluffNotification n = iter.next();

                Log.d("TAG", "Should show " + n.time + "<" + now + " body:" + n.bodyText);
                // Entries fired in an earlier call still pass this test until pruned, so a group's
                // notification lists all its fired messages, not just new ones.
                if (n.time <= now) {
                    n.fired = true;
                    Log.d(TAG, "Found fired '" + n.bodyText + "' @ " + n.time);

                    // Keyed by body text, so repeats collapse into one line with the latest time:
                    // 'Hi' at 1000 and 'Hi' at 3000 leave one 'Hi' at 3000.
                    if (!fired.containsKey(n.bodyText) || fired.get(n.bodyText) < n.time)
                        fired.put(n.bodyText, n.time);

                    // The title comes from the first due entry in group order, while
                    // notificationID ends as the id of the last due entry.
                    if (titleText == null)
                        titleText = n.titleText;

                    notificationID = n.id;
                }
            }

			if (fired.isEmpty()) {
				Log.d(TAG, "-> Nothing to do");
				Log.d(TAG, "Canceling notification: " + group.NotificationId);
				nm.cancel(group.NotificationId);
			} else {

				// It could be that this notification was already shown. Since they are sorted, new ones
				// will be shown at the end of the list, after the old ones.
				TreeMap<Long, String> sorted = new TreeMap<Long, String>();
				for (Iterator<String> iter = fired.keySet().iterator(); iter.hasNext(); ) {
					String s = iter.next();
					long time = fired.get(s);
					// 'A' and 'B' both at 5000 become keys 5000 and 5001, so neither is lost.
					while (sorted.containsKey(time)) // Make sure time is unique
						time++;
					sorted.put(time, s);
				}

                Log.e(TAG,"Showing group " + group.GroupId + " " + sorted.size() + " notifications, most recent " + sorted.lastEntry().getValue());
                String finalMsg = "";
                // Messages are joined oldest first with blank lines between them, and the post
                // time is the newest key.
                for (Iterator<Long> iter = sorted.keySet().iterator(); iter.hasNext(); ) {
                    long time = iter.next();
                    Log.d(TAG, "finalMsg += " + sorted.get(time));
                    finalMsg += sorted.get(time);
                    if (iter.hasNext())
                        finalMsg += "\n\n";
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(appIconId)
                        .setContentTitle(titleText)
                        .setContentText(finalMsg)
						.setWhen(sorted.lastEntry().getKey())
						.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_LIGHTS);
                
                if(sorted.size()>1)
                	builder.setContentInfo("(" + sorted.size() + ")");

				Intent intentTL = new Intent(mContext, FluffTaskSwitchIntent.class);
				intentTL.putExtra("localNotification", true);
				intentTL.putExtra("notificationID", notificationID);
				// An action per group gives each notification its own content PendingIntent.
				intentTL.setAction("local" + group.GroupId);
				// FLAG_UPDATE_CURRENT refreshes this group's extras, so a tap carries the id of
				// the latest due entry.
				PendingIntent pendingTL = PendingIntent.getBroadcast(
						mContext, 0, intentTL, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingTL);

				Intent intentD = new Intent(mContext,DeleteIntent.class);
				// The bare group id lets DeleteIntent parse the action back and keeps each group's
				// delete PendingIntent distinct.
				intentD.setAction(""+group.GroupId);
				PendingIntent pendingD = PendingIntent.getService(mContext,0,intentD,PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setDeleteIntent(pendingD);

				Notification notification =
						new NotificationCompat.BigTextStyle(builder)
								.bigText(finalMsg).build();

                // Posting under the same id replaces the group's previous notification rather than
                // adding another.
                nm.notify(group.NotificationId, notification);

            }
        }
        // FIXME: Only update if there were changes?
        SaveState();
    }
}
