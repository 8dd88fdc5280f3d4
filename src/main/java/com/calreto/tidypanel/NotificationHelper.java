/*
 * Static helpers for the listener service: they turn a StatusBarNotification into a
 * NotificationEntry, load and store the entry list as JSON under pref_excluded_notifications,
 * build the foreground notification and its channels, and read the tidy mode and whether the
 * listener is enabled. The stored list comes in through parseEntries and goes out through
 * saveEntries or saveTrimmed, with PanelPreferences supplying the SharedPreferences.
 */
package com.calreto.tidypanel;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NotificationHelper
 * Helper class for notifications
 */
class NotificationHelper {
    private static final String logTag = "d";

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static void createChannels(Context context) {
        try {
            // Both channels use IMPORTANCE_MIN with no sound. Creating an existing channel id again
            // does not reset its user settings, so this runs on every foreground build.
            NotificationChannel notificationChannel = new NotificationChannel("default", context.getString(R.string.noti_channel_first), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(context.getResources().getColor(R.color.primary, null));
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(null, null);
            getNotificationManager(context).createNotificationChannel(notificationChannel);
            // The secondary channel has the same display name but no light or badge.
            NotificationChannel notificationChannel2 = new NotificationChannel("secondary", context.getString(R.string.noti_channel_first), NotificationManager.IMPORTANCE_MIN);
            notificationChannel2.enableLights(false);
            notificationChannel2.setShowBadge(false);
            notificationChannel2.setSound(null, null);
            getNotificationManager(context).createNotificationChannel(notificationChannel2);
        } catch (NullPointerException e) {
            Log.e(logTag, "Tidypanel : Exception occured while creating channel " + e.getMessage());
        }
    }

    /**
     * Gson rebuilds the list by reflection and fills status and label as they were saved. fromJson
     * returns null for an empty string, which is the stored default, so a first run yields an
     * empty mutable list.
     */
    static List<NotificationEntry> parseEntries(String str) {
        List<NotificationEntry> list = new Gson().fromJson(str, new TypeToken<List<NotificationEntry>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The secure setting holds the enabled listener components as one string, so this is a
     * substring test on this service's class name. A null value means no listener is enabled.
     */
    static boolean isListenerEnabled(Context context) {
        String string = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return string != null && string.contains(TidyPanelNotificationListener.class.getName());
    }

    static boolean isSimpleMode(PanelPreferences preferences) {
        return preferences.getTidyMode().equalsIgnoreCase("simple");
    }

    /**
     * Each item is followed by a space and a line break, so lines a and b join into a, space,
     * break, b, space, break.
     */
    private static void appendLine(StringBuilder notificationBuilder, CharSequence charSequence) {
        notificationBuilder.append(charSequence);
        notificationBuilder.append(" \n");
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    static Notification.Builder buildForegroundNotification(Context context, String title, String text, String channelName) {
        createChannels(context);
        return new Notification.Builder(context, channelName)
                .setContentTitle(title)
                .setContentText(text)
                .setColorized(true)
                .setGroup("com.calreto.tidypanel")
                .setColor(context.getResources().getColor(R.color.primary, null))
                .setSmallIcon(R.drawable.notification_mute)
                .setOngoing(false)
                .setAutoCancel(true);
    }

    /**
     * Fills title and text from the extras with fallbacks: a missing title takes the text, a
     * missing text takes the joined EXTRA_TEXT_LINES, and failing that the package name. The title
     * fallback runs first, so with no title, no text and lines a and b, the title stays empty and
     * only the text becomes the joined lines.
     */
    static NotificationEntry fromStatusBar(StatusBarNotification statusBarNotification, String group) {
        BaseBundle bundle = statusBarNotification.getNotification().extras;
        String title = "";
        String text = "";
        if (bundle.get(Notification.EXTRA_TITLE) != null) {
            title = bundle.get(Notification.EXTRA_TITLE).toString();
        }
        if (bundle.get(Notification.EXTRA_TEXT) != null) {
            text = bundle.get(Notification.EXTRA_TEXT).toString();
        }
        // Concatenating with an empty string turns a null package name into the text null, so
        // packageName is never null.
        String packageName = "" + statusBarNotification.getPackageName();
        String textLines = "";
        CharSequence[] charSequenceArray = (CharSequence[]) bundle.get(Notification.EXTRA_TEXT_LINES);
        if (charSequenceArray != null) {
            StringBuilder sb = new StringBuilder();

            Arrays.stream(charSequenceArray).forEach(it -> appendLine(sb, it));
            textLines = sb.toString();
        }
        if (title.isEmpty() && !text.isEmpty()) {
            title = text;
        }
        // Text lines are checked before the package name, which is the last fallback.
        if (text.isEmpty() && !textLines.isEmpty()) {
            text = textLines;
        }
        if (text.isEmpty() && !packageName.isEmpty()) {
            text = packageName;
        }
        NotificationEntry notificationEntry = new NotificationEntry(statusBarNotification.getKey(), title, text, packageName);
        notificationEntry.setStatus("ACTIVE");
        notificationEntry.setLabel("");
        notificationEntry.setGroup(group);
        return notificationEntry;
    }

    /**
     * Writes the whole list under the key that PanelPreferences reads back. commit writes
     * synchronously, so a following parseEntries sees the new value.
     */
    static void saveEntries(PanelPreferences preferences, List<NotificationEntry> entries) {
        preferences.getEditor().putString("pref_excluded_notifications", new Gson().toJson(entries)).commit();
    }

    static void saveTrimmed(List<NotificationEntry> entries, PanelPreferences preferences) {
        // In simple mode at most the first two entries are kept, so five entries become entries 0
        // and 1. The sublist is copied because subList is only a view of the caller's list.
        List<NotificationEntry> trimmed = new ArrayList<>(entries.subList(0, isSimpleMode(preferences) && entries.size() > 2 ? 2 : entries.size()));
        saveEntries(preferences, trimmed);
    }
}
