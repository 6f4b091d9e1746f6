/*
 * Tests local and push notifications without Android running services: client requests and
 * broadcasts queue service intents, and runServices handles them one by one until none remain.
 * Entries are saved in shared preferences under NOTIFICATIONS, and one alarm is kept for the next
 * due entry. Each group's notification is looked up by its own id, 43872 plus the group number in
 * these tests. fire plays an alarm or a dismissal by starting the intent inside its PendingIntent
 * as a service.
 */
package com.gallavik.Fluff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.eltelor.FurbyWorldAPPSTORE.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Fluff.class, Engine.GLView.class, Engine.Keyboard.class})
public class FluffNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final FluffNotificationServiceClient client = new FluffNotificationServiceClient(app);

    /** Runs the services that were started, as Android would, until none is left. */
    private void runServices() {
        // Handling one intent can start another service, so the loop reads the next started intent
        // until the queue is empty; intents for any other class are taken off and dropped.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            // Each service is created and handed the intent through onHandleIntent on the test
            // thread, so its work is finished when the call returns.
            if (name.equals(FluffNotificationService.class.getName()))
                Robolectric.buildIntentService(FluffNotificationService.class, i).create().get().onHandleIntent(i);
            else if (name.equals(FluffNotificationManager.NotificationIntent.class.getName()))
                Robolectric.buildIntentService(FluffNotificationManager.NotificationIntent.class, i).create().get().onHandleIntent(i);
            else if (name.equals(FluffNotificationManager.DeleteIntent.class.getName()))
                Robolectric.buildIntentService(FluffNotificationManager.DeleteIntent.class, i).create().get().onHandleIntent(i);
            else if (name.equals(FluffIntentService.class.getName()))
                Robolectric.buildIntentService(FluffIntentService.class, i).create().get().onHandleIntent(i);
        }
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void fire(PendingIntent pendingIntent) {
        // getSavedIntent is the Intent the PendingIntent wraps; starting it as a service assumes
        // the PendingIntent targets a service.
        app.startService(shadowOf(pendingIntent).getSavedIntent());
        runServices();
    }

    private static String text(Notification n) {
        // Title and text are joined by ": "; a missing extra prints as null.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void theAlarmShowsOneNotificationPerGroupOldestFirstAndRearmsForTheNext() {
        long now = ShadowSystem.currentTimeMillis();
        client.AddUpdate("a", 1, "Hungry", "Feed me", "OK", 60);
        client.AddUpdate("b", 1, "Hungry", "Tuck me in", "OK", 30);
        client.AddUpdate("c", 2, "Bored", "Play with me", "OK", 600);
        runServices();
        assertEquals(1, alarms().size());
        // The three entries are due after 60 s, 30 s and 600 s; the one alarm is set for the
        // earliest, now + 30000 ms, within a second.
        assertEquals(now + 30000, alarms().get(0).triggerAtTime, 1000);

        SystemClock.setCurrentTimeMillis(now + 70000);
        fire(alarms().get(0).operation);
        Notification group1 = shadowOf(nm).getNotification(43873);
        // At now + 70000 both group-1 entries are due. They merge into one notification, earliest
        // due first and split by a blank line, with (2) as the count. The group-2 entry is not due
        // until now + 600000, so its id stays empty and the alarm moves there.
        assertEquals("Hungry: Tuck me in\n\nFeed me", text(group1));
        assertEquals("(2)", group1.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertNull(shadowOf(nm).getNotification(43874));
        assertEquals(1, alarms().size());
        assertEquals(now + 600000, alarms().get(0).triggerAtTime, 1000);
        String saved = app.getSharedPreferences(FluffNotificationManager.class.getName(), 0).getString("NOTIFICATIONS", "");
        // Counting "F": keys finds all three entries still saved, and the two that were shown now
        // have F true.
        assertEquals(3, saved.split("\"F\":").length - 1);
        assertEquals(2, saved.split("\"F\":true").length - 1);

        SystemClock.setCurrentTimeMillis(now + 700000);
        fire(alarms().get(0).operation);
        assertEquals("Bored: Play with me", text(shadowOf(nm).getNotification(43874)));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void notificationsAreCancelledByIdByGroupOrAll() {
        long now = ShadowSystem.currentTimeMillis();
        client.AddUpdate("a", 1, "Hungry", "Feed me", "OK", 30);
        client.AddUpdate("c", 2, "Bored", "Play with me", "OK", 600);
        // Cancelling a by id moves the alarm to c's time; cancelling group 2 then leaves nothing
        // to arm.
        client.Cancel("a");
        runServices();
        assertEquals(now + 600000, alarms().get(0).triggerAtTime, 1000);
        client.Cancel(2);
        runServices();
        assertTrue(alarms().isEmpty());

        client.AddUpdate("a", 1, "Hungry", "Feed me", "OK", -1);
        client.Show();
        client.CancelAll();
        runServices();
        assertTrue(alarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void dismissingOneGroupPrunesItAndLeavesTheOtherGroupShown() {
        client.AddUpdate("x", 5, "Five", "Group five", "OK", -1);
        client.AddUpdate("y", 7, "Seven", "Group seven", "OK", -1);
        client.Show();
        runServices();
        // Dismissing group 7 (id 43879) runs its delete intent, which removes that notification
        // and its saved entry but leaves group 5's.
        fire(shadowOf(nm).getNotification(43879).deleteIntent);

        assertNull(shadowOf(nm).getNotification(43879));
        assertEquals("Five: Group five", text(shadowOf(nm).getNotification(43877)));
        String saved = app.getSharedPreferences(FluffNotificationManager.class.getName(), 0).getString("NOTIFICATIONS", "");
        assertTrue(saved.contains("Group five") && !saved.contains("Group seven"));
    }

    @Test
    public void aMalformedSavedEntryIsSkipped() {
        app.getSharedPreferences(FluffNotificationManager.class.getName(), 0).edit().putString("NOTIFICATIONS",
                "[{\"I\":\"broken\"},{\"I\":\"ok\",\"G\":3,\"L\":\"Title\",\"M\":\"Kept\",\"B\":\"OK\",\"T\":1,\"F\":false}]").commit();
        client.Show();
        runServices();
        assertEquals("Title: Kept", text(shadowOf(nm).getNotification(43875)));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensTheAppWithThePushFlag() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("id", "12").putExtra("title", "News").putExtra("message", "A new game");
        // The second copy lacks a title and must post nothing, leaving exactly one notification;
        // the id string "12" becomes the numeric id under the FLUFF_PUSH_NOTIFICATION tag.
        app.sendBroadcast(message);
        Intent untitled = new Intent(message);
        untitled.removeExtra("title");
        app.sendBroadcast(untitled);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification push = shadowOf(nm).getNotification("FLUFF_PUSH_NOTIFICATION", 12);
        assertEquals("News: A new game", text(push));

        // Tapping sets FluffActivity's static push flag, keeps the id as the string "12" and
        // starts the activity.
        push.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FluffActivity.mStartedByPushNotification);
        assertEquals("12", FluffActivity.mStartedByNotificationID);
        assertEquals(FluffActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTappedNotificationReportsItsOwnTypeAndId() throws Exception {
        Engine.calls.clear();
        client.AddUpdate("song-17", 9, "Sing", "A song", "OK", -1);
        client.AddUpdate("nap-3", 4, "Sleep", "A nap", "OK", -1);
        client.Show();
        for (String id : new String[]{"31", "58"})
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("id", id).putExtra("title", "News").putExtra("message", "A new game"));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        ActivityController<FluffActivity> controller = Robolectric.buildActivity(FluffActivity.class).setup();
        // Two local notifications (groups 9 and 4) and two pushes are tapped in mixed order, each
        // followed by a pause and resume of the one activity. That gives four launches, type 1 for
        // local and type 2 for push, each with its own id.
        for (Notification tapped : new Notification[]{shadowOf(nm).getNotification(43881), shadowOf(nm).getNotification("FLUFF_PUSH_NOTIFICATION", 31),
                shadowOf(nm).getNotification("FLUFF_PUSH_NOTIFICATION", 58), shadowOf(nm).getNotification(43876)}) {
            tapped.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().resume();
        }
        assertEquals(4, Engine.count("launched"));
        assertTrue(Engine.got("launched 1 song-17") && Engine.got("launched 2 31") && Engine.got("launched 2 58") && Engine.got("launched 1 nap-3"));
    }

    @Test
    public void withoutPlayServicesPushRegistrationIsOnlyLogged() throws Exception {
        FluffActivity activity = Robolectric.buildActivity(FluffActivity.class).setup().get();
        // registerForPushNotifications is private, so it is reached by reflection. Here it must
        // only log a line starting "Cannot register push notifications" and never reach
        // Java2CppCallbackRegisteredPushNotifications.
        Method register = FluffActivity.class.getDeclaredMethod("registerForPushNotifications");
        register.setAccessible(true);
        register.invoke(activity);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FluffActivity"))
            logged |= item.msg.startsWith("Cannot register push notifications");
        assertTrue(logged);
        assertEquals(0, Engine.count("registered"));
    }
}
