/*
 * Each public method packs its arguments into a Bundle and hands a message code to Send. Send
 * wraps the code and any bundle in an explicit Intent for FluffNotificationService and starts it
 * through the stored Context. Commands without arguments pass no bundle, and the two group
 * commands share GroupBundle for their single groupId key.
 */
package com.gallavik.Fluff;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends notification commands to FluffNotificationService, which runs them one at a time off the
 * calling thread. Arguments travel in the BUNDLE extra under the keys that the service reads.
 */
public class FluffNotificationServiceClient
{
	/**
	 * Every command starts the service through this context, and nothing here replaces or releases
	 * it.
	 */
	private Context mContext;

	public FluffNotificationServiceClient(Context context)
	{
		mContext = context;
	}

	/**
	 * All six values go into one bundle, so a single Intent carries the whole add-or-update
	 * request.
	 */
	public void AddUpdate(String id, int groupId, String titleText, String bodyText, String buttonText, int secondsAfterNow)
	{
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putInt("groupId", groupId);
		b.putString("titleText", titleText);
		b.putString("bodyText", bodyText);
		b.putString("buttonText", buttonText);
		b.putInt("secondsAfterNow", secondsAfterNow);
		Send(FluffNotificationService.MSG_ADDUPDATE, b);
	}

	public void Cancel(String id)
	{
		Bundle b = new Bundle();
		b.putString("id", id);
		Send(FluffNotificationService.MSG_CANCEL_ID, b);
	}

	/**
	 * An int argument cancels a whole group, while the String overload cancels one notification
	 * id.
	 */
	public void Cancel(int groupId)
	{
		Send(FluffNotificationService.MSG_CANCEL_GROUP, GroupBundle(groupId));
	}

	public void CancelAll()
	{
		Send(FluffNotificationService.MSG_CANCEL_ALL, null);
	}

	public void Show()
	{
		Send(FluffNotificationService.MSG_NOTIFY, null);
	}

	public void Prune()
	{
		Send(FluffNotificationService.MSG_PRUNE, null);
	}

	public void PruneGroup(int groupId)
	{
		Send(FluffNotificationService.MSG_PRUNE_GROUP, GroupBundle(groupId));
	}

	private static Bundle GroupBundle(int groupId)
	{
		Bundle b = new Bundle();
		b.putInt("groupId", groupId);
		return b;
	}

	private void Send(int what, Bundle b)
	{
		Intent i = new Intent(mContext, FluffNotificationService.class);
		i.putExtra(FluffNotificationService.WHAT, what);
		// Argument-less commands leave the BUNDLE extra out entirely rather than sending an empty
		// one.
		if (b != null)
			i.putExtra(FluffNotificationService.BUNDLE, b);
		// Each call delivers its own Intent; a call while the service is already running does not
		// create a second instance.
		mContext.startService(i);
	}
}
