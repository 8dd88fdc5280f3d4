/*
 * Runs TidyPanelNotificationListener under Robolectric and drives it the way the app does:
 * commands arrive as local broadcasts on filter_intent_service, and replies are captured from
 * filter_intent. Rules are written to and read back from PanelPreferences through
 * NotificationHelper's save and parse methods. Snoozes are caught by a shadow that records them in
 * a static list. The static list and the process-wide LocalBroadcastManager outlive a single test,
 * so both are reset before each service is created.
 */
package com.calreto.tidypanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TidyPanelNotificationListenerTest.SnoozeRecorder.class)
public class TidyPanelNotificationListenerTest {

    /** The host's side of snoozeNotification, which is final and has no Robolectric shadow. */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecorder extends ShadowNotificationListenerService {
        /**
         * Static and shared by every test, which is why setUp clears it before building the
         * service.
         */
        static final List<String> snoozed = new ArrayList<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            // Stores each call as "key=duration" so that tests can compare the whole history with
            // a single list of strings.
            snoozed.add(key + "=" + durationMs);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    private ServiceController<TidyPanelNotificationListener> controller;
    private TidyPanelNotificationListener service;

    @Before
    public void setUp() throws Exception {
        // Reuses the cleanup method so that the service created next registers its receiver on a
        // fresh manager bound to this test's Application.
        clearLocalBroadcastManager();
        SnoozeRecorder.snoozed.clear();
        // create() runs onCreate. The first test shows that this alone starts the foreground
        // notification and registers the command receiver.
        controller = Robolectric.buildService(TidyPanelNotificationListener.class).create();
        service = controller.get();
        // Collects every intent the service sends on filter_intent, so tests can count replies and
        // read their extras.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.filter_intent)));
    }

    /** LocalBroadcastManager keeps one instance per process; each test has a new Application. */
    @After
    public void clearLocalBroadcastManager() throws Exception {
        // The singleton sits in a private static field; set(null, null) clears it, with a null
        // target because the field is static.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Every notification comes from the same package with a null tag, so the ids alone keep their
     * keys distinct.
     */
    private StatusBarNotification notification(int id, String title) {
        Notification notification = new Notification.Builder(app, "default").setContentTitle(title).build();
        return new StatusBarNotification("com.example.mail", "com.example.mail", id, null, 0, 0,
                notification, Process.myUserHandle(), null, 0);
    }

    private StatusBarNotification active(int id, String title) {
        StatusBarNotification statusBarNotification = notification(id, title);
        ((ShadowNotificationListenerService) Shadow.extract(service)).addActiveNotification(statusBarNotification);
        return statusBarNotification;
    }

    private NotificationEntry rule(StatusBarNotification statusBarNotification, String status) {
        // Builds the stored rule straight from the notification, so its key is the notification's
        // key, and then sets the rule's status string.
        NotificationEntry entry = NotificationHelper.fromStatusBar(statusBarNotification, "");
        entry.setStatus(status);
        return entry;
    }

    private void store(NotificationEntry... entries) {
        NotificationHelper.saveEntries(new PanelPreferences(app), new ArrayList<>(Arrays.asList(entries)));
    }

    private List<String> storedStatuses() {
        // Reads back what the service persisted, as "key:status" pairs in stored order.
        List<String> statuses = new ArrayList<>();
        for (NotificationEntry entry : NotificationHelper.parseEntries(new PanelPreferences(app).getExcludedNotifications())) {
            statuses.add(entry.getKey() + ":" + entry.getStatus());
        }
        return statuses;
    }

    private void send(String command) {
        Intent intent = new Intent(app.getString(R.string.filter_intent_service)).putExtra("command", command);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Delivery is posted to the main looper, so it must be idled before the receivers run and
        // the test can assert on their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsInForegroundOnceWithChannelsAndStaysSticky() {
        ShadowService shadowService = shadowOf(service);
        // Pins the foreground notification id, its default channel, text, icon and color.
        assertEquals(52627262, shadowService.getLastForegroundNotificationId());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("default", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name_notification), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_desc), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_mute, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.primary), notification.color);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("default"));
        assertNotNull(manager.getNotificationChannel("secondary"));

        // 1 is START_STICKY, returned both for a normal intent and for the null intent of a
        // restart.
        assertEquals(1, service.onStartCommand(new Intent(), 0, 1));
        assertEquals(1, service.onStartCommand(null, 0, 2));
        // Even after two start commands, one fetch yields exactly one reply, so starting the
        // service again does not register a second receiver.
        send("fetch");
        assertEquals("the receiver is registered once", 1, replies.size());
    }

    @Test
    public void postedNotificationIsSnoozedByFirstRuleThatIsNotActive() {
        StatusBarNotification posted = notification(1, "Inbox");
        store(rule(posted, "ACTIVE"), rule(posted, "SNOOZE"));

        // A null post is ignored, adding no snooze and no stored change.
        service.onNotificationPosted(null);
        service.onNotificationPosted(posted);

        // Of two rules for the same key, the ACTIVE one is skipped and the SNOOZE one snoozes the
        // key for 14400000 ms, which is 4 hours.
        assertEquals(List.of(posted.getKey() + "=14400000"), SnoozeRecorder.snoozed);
        // The applied SNOOZE rule is saved as SNOOZED, while the ACTIVE rule stays as it was.
        assertEquals(List.of(posted.getKey() + ":ACTIVE", posted.getKey() + ":SNOOZED"), storedStatuses());
        // The reply is only delivered once the looper is idled, and it carries the UPDATEBOTH
        // command.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals("UPDATEBOTH", replies.get(0).getStringExtra("command"));
    }

    @Test
    public void removedNotificationBringsReply() {
        // A removed notification triggers one reply even though no rules are stored.
        service.onNotificationRemoved(notification(1, "Inbox"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
    }

    @Test
    public void fetchRepliesWithTitledNotificationsAndUnknownCommandIsIgnored() {
        StatusBarNotification titled = active(1, "Inbox");
        StatusBarNotification untitled = active(2, null);
        store(rule(untitled, "DISABLE"));

        // An unknown command sends no reply, snoozes nothing and leaves the stored rules
        // untouched.
        send("nonsense");
        assertTrue(replies.isEmpty());
        assertTrue(SnoozeRecorder.snoozed.isEmpty());
        assertEquals(List.of(untitled.getKey() + ":DISABLE"), storedStatuses());

        // Fetch reports only the notification that has a title. The untitled one is left out, and
        // its DISABLE rule is not applied here.
        send("fetch");
        assertEquals(1, replies.size());
        assertEquals("UPDATEBOTH", replies.get(0).getStringExtra("command"));
        List<NotificationEntry> reported = NotificationHelper.parseEntries(replies.get(0).getStringExtra("active_notifications"));
        assertEquals(1, reported.size());
        assertEquals(titled.getKey(), reported.get(0).getKey());
        assertEquals("Inbox", reported.get(0).getTitle());
    }

    @Test
    public void fetchnhideSnoozesActiveNotificationsByStoredRules() {
        StatusBarNotification snoozed = active(1, "Inbox");
        StatusBarNotification kept = active(2, "News");
        store(rule(snoozed, "SNOOZE"), rule(kept, "ACTIVE"));

        // Only the key with a SNOOZE rule is snoozed for 4 hours. The reply still lists both
        // active notifications, including the one just snoozed.
        send("fetchnhide");

        assertEquals(List.of(snoozed.getKey() + "=14400000"), SnoozeRecorder.snoozed);
        assertEquals(1, replies.size());
        assertEquals(2, NotificationHelper.parseEntries(replies.get(0).getStringExtra("active_notifications")).size());
    }

    @Test
    public void disableCommandMovesRulesToDisabled() {
        StatusBarNotification disabled = notification(1, "Inbox");
        StatusBarNotification other = notification(2, "News");
        store(rule(disabled, "DISABLE"), rule(other, "ACTIVE"));

        // Neither notification is active, yet the DISABLE rule's key is snoozed by key for 3 ms
        // and its status becomes DISABLED. This command sends no reply.
        send("DISABLE");

        assertEquals(List.of(disabled.getKey() + "=3"), SnoozeRecorder.snoozed);
        assertEquals(List.of(disabled.getKey() + ":DISABLED", other.getKey() + ":ACTIVE"), storedStatuses());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void deletedCommandDropsRules() {
        StatusBarNotification deleted = notification(1, "Inbox");
        StatusBarNotification other = notification(2, "News");
        store(rule(deleted, "DELETED"), rule(other, "SNOOZED"));

        // The DELETED rule's key is snoozed for 3 ms and its rule is dropped, while the SNOOZED
        // rule is kept.
        send("DELETED");

        assertEquals(List.of(deleted.getKey() + "=3"), SnoozeRecorder.snoozed);
        assertEquals(List.of(other.getKey() + ":SNOOZED"), storedStatuses());
    }

    @Test
    public void simpleModeKeepsTwoRulesAndFullModeKeepsAll() {
        // Only the third rule's notification is active. The other two rules name notifications
        // that were never posted.
        StatusBarNotification shown = active(1, "Inbox");
        NotificationEntry[] rules = {rule(notification(2, "a"), "ACTIVE"), rule(notification(3, "b"), "ACTIVE"), rule(shown, "ACTIVE")};
        PanelPreferences preferences = new PanelPreferences(app);

        // Before any tidy mode is set, fetchnhide leaves two of the three stored rules.
        store(rules);
        send("fetchnhide");
        assertEquals(2, storedStatuses().size());

        // With the tidy mode set to "full", the same three rules all survive.
        preferences.setTidyMode("full");
        store(rules);
        send("fetchnhide");
        assertEquals(3, storedStatuses().size());

        // apply_on_reboot is off by default, and setBooleanPref turns it on.
        assertFalse(preferences.isApplyOnReboot());
        preferences.setBooleanPref(app, "apply_on_reboot", true);
        assertTrue(preferences.isApplyOnReboot());
    }

    @Test
    public void destroyedServiceNoLongerAnswers() {
        // After the service is destroyed, a fetch gets no reply.
        controller.destroy();
        send("fetch");
        assertTrue(replies.isEmpty());
    }
}
