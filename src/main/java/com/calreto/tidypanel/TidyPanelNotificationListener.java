/*
 * Runs as a notification listener and foreground service that snoozes notifications by the stored
 * entry list. Each posted notification is matched by key against the stored entries, non-active
 * matches are snoozed and moved to their next status, the list is saved, and a fetchnhide command
 * is broadcast locally. The service receives that command itself, reapplies the entries to every
 * active notification, handles DISABLE and DELETED, and sends the active notifications back as
 * JSON. startForegroundOnce must run first, since it registers the receiver.
 */
package com.calreto.tidypanel;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TidyPanelNotificationListener
 * Listens to new notifications
 */
public class TidyPanelNotificationListener extends NotificationListenerService {
    private final String tag = TidyPanelNotificationListener.class.getSimpleName();
    /**
     * Guards startForegroundOnce, which onCreate and onStartCommand both call, so the receiver is
     * registered only once per instance.
     */
    private boolean foregroundStarted;

    /**
     * Saves the trimmed list before any status change. Then, for a notification with a title, it
     * builds a probe entry for each stored entry and uses key equality to find the match. Only a
     * match that is not ACTIVE is updated, and the loop stops at the first one, so later entries
     * with the same key are left alone.
     */
    private void applyMatchingEntry(StatusBarNotification statusBarNotification, List<NotificationEntry> notificationEntries) {
        NotificationHelper.saveTrimmed(notificationEntries, new PanelPreferences(getApplicationContext()));
        if (statusBarNotification.getNotification().extras.get(Notification.EXTRA_TITLE) != null) {
            for (NotificationEntry notificationEntry : notificationEntries) {
                NotificationEntry entry = NotificationHelper.fromStatusBar(statusBarNotification, notificationEntry.getGroup());
                if (entry.equals(notificationEntry) && !notificationEntry.getStatus().equalsIgnoreCase("ACTIVE")) {
                    updateEntryState(notificationEntry);
                    return;
                }
            }
        }
    }

    /**
     * Handles commands sent by sendCommand on the same action. Each command is checked on its own,
     * and the active list is sent back only for fetch and fetchnhide.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String command = intent.getStringExtra("command");
                PanelPreferences preferences = new PanelPreferences(context);
                List<NotificationEntry> entries = NotificationHelper.parseEntries(preferences.getExcludedNotifications());
                if ("fetchnhide".equalsIgnoreCase(command)) {
                    for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
                        processNotification(TidyPanelNotificationListener.this, statusBarNotification, entries);
                    }
                }
                if ("DISABLE".equalsIgnoreCase(command)) {
                    // Entries marked DISABLE are snoozed for 3 ms and become DISABLED; the list is
                    // saved after each change.
                    for (NotificationEntry entry : entries) {
                        if (entry.getStatus().equalsIgnoreCase("DISABLE")) {
                            updateEntryState(entry);
                            NotificationHelper.saveEntries(preferences, entries);
                        }
                    }
                }
                if ("DELETED".equalsIgnoreCase(command)) {
                    // An iterator is used because matched entries are removed during the walk; a
                    // DELETED entry is snoozed for 3 ms and then dropped from the stored list.
                    Iterator<NotificationEntry> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        NotificationEntry entry = iterator.next();
                        if (entry.getStatus().equalsIgnoreCase("DELETED")) {
                            updateEntryState(entry);
                            iterator.remove();
                            NotificationHelper.saveEntries(preferences, entries);
                        }
                    }
                }
                StatusBarNotification[] activeNotifications = getActiveNotifications();
                List<NotificationEntry> notificationEntries = new ArrayList<>();
                for (StatusBarNotification notification : activeNotifications) {
                    // Only notifications with a title are reported, and they carry an empty group.
                    if (notification.getNotification().extras.get(Notification.EXTRA_TITLE) != null)
                        notificationEntries.add(NotificationHelper.fromStatusBar(notification, ""));
                }
                if ("fetch".equalsIgnoreCase(command) || "fetchnhide".equalsIgnoreCase(command)) {
                    Intent updateIntent = new Intent(context.getResources().getString(R.string.filter_intent));
                    updateIntent.putExtra("active_notifications", new Gson().toJson(notificationEntries));
                    updateIntent.putExtra("command", "UPDATEBOTH");
                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
                }
            } catch (Exception e) {
                Log.e(getTag(TidyPanelNotificationListener.this), "Exception occured onCreate");
            }
        }
    };

    static String getTag(TidyPanelNotificationListener tidyPanelNotificationListener) {
        return tidyPanelNotificationListener.tag;
    }

    /**
     * Static bridge so the anonymous receiver can reach the private instance method.
     */
    static void processNotification(TidyPanelNotificationListener tidyPanelNotificationListener, StatusBarNotification statusBarNotification, List<NotificationEntry> entries) {
        tidyPanelNotificationListener.applyMatchingEntry(statusBarNotification, entries);
    }

    private void sendCommand(String commandName) {
        Intent filterCommandIntent = new Intent(getString(R.string.filter_intent_service));
        filterCommandIntent.putExtra("command", commandName);
        filterCommandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(filterCommandIntent);
    }

    private void startForegroundOnce() {
        if (!this.foregroundStarted) {
            this.foregroundStarted = true;
            // The receiver listens on the action that sendCommand uses, so commands this service
            // sends come back to it.
            startForeground(52627262, NotificationHelper.buildForegroundNotification(getApplicationContext(), getString(R.string.app_name_notification), getString(R.string.notif_desc), "default").build());
            LocalBroadcastManager.getInstance(this).registerReceiver(this.commandReceiver, new IntentFilter(getString(R.string.filter_intent_service)));
        }
    }

    /**
     * Transitions: ACTIVE, SNOOZED or any unknown status snooze four hours and become SNOOZED;
     * DISABLE snoozes 3 ms and becomes DISABLED; DISABLED is not snoozed and stays DISABLED;
     * DELETED snoozes 3 ms and becomes ACTIVE. Status must be non-null.
     */
    public void updateEntryState(NotificationEntry notificationEntry) {
        String status = notificationEntry.getStatus();
        if (!(status.equalsIgnoreCase("DISABLED"))) {
            snoozeNotification(notificationEntry.getKey(), notificationEntry.getSnoozeDuration());
        }
        String nextStatus;
        if (status.equalsIgnoreCase("DELETED")) {
            nextStatus = "ACTIVE";
        }else if (!status.equalsIgnoreCase("DISABLE") && !status.equalsIgnoreCase("DISABLED")) {
            nextStatus = "SNOOZED";
        }else{
            nextStatus = "DISABLED";
        }

        notificationEntry.setStatus(nextStatus);
    }

    @Override
    public void onCreate() {
        startForegroundOnce();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that startForegroundOnce registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
    }

    @Override
    public void onListenerConnected() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) {
            return;
        }
        // A fresh PanelPreferences reloads the stored list for every posted notification. After
        // applyMatchingEntry saves the trimmed list, the full list with its updated statuses is
        // saved over it.
        PanelPreferences preferences = new PanelPreferences(getApplicationContext());
        List<NotificationEntry> entries = NotificationHelper.parseEntries(preferences.getExcludedNotifications());
        applyMatchingEntry(statusBarNotification, entries);
        NotificationHelper.saveEntries(preferences, entries);
        sendCommand("fetchnhide");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification, RankingMap rankingMap) {
        if (statusBarNotification == null) {
            return;
        }
        // Delegates so both callback forms share one path.
        onNotificationPosted(statusBarNotification);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // Removal triggers the same refresh as a post, so the list of active notifications sent
        // out stays current.
        sendCommand("fetchnhide");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // START_STICKY makes the system restart the service after it is killed. A restart
            // with a null intent skips startForegroundOnce.
            return START_STICKY;
        }
        startForegroundOnce();
        return START_STICKY;
    }
}
