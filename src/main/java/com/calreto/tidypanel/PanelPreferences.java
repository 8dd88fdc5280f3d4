/*
 * Wraps the app's private SharedPreferences file and caches the stored entry list JSON, the tidy
 * mode and the reboot flag. Each getter reloads all three first, so it sees writes made through
 * any other instance or editor.
 */
package com.calreto.tidypanel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PanelPreferences
 * Provides interface to access and mutate stored preferences
 */
class PanelPreferences {
    private String excludedNotifications, tidyMode;
    private boolean applyOnReboot;

    private SharedPreferences prefs;
    private final Context context;

    PanelPreferences(Context context) {
        this.context = context;
        this.loadPrefs();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.calreto.tidypanel", Context.MODE_PRIVATE);
    }

    /**
     * Defaults: no stored list gives an empty string, tidy mode is simple, and the reboot flag is
     * false.
     */
    private void loadPrefs() {
        prefs = getPrefs(context);
        excludedNotifications = prefs.getString("pref_excluded_notifications", "");
        tidyMode = prefs.getString("tidy", "simple");
        applyOnReboot = prefs.getBoolean("apply_on_reboot", false);
    }

    public boolean isApplyOnReboot() {
        loadPrefs();
        return applyOnReboot;
    }

    /**
     * The editor comes from the most recently loaded SharedPreferences; the caller must commit or
     * apply it.
     */
    SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public String getExcludedNotifications() {
        loadPrefs();
        return excludedNotifications;
    }

    public String getTidyMode() {
        loadPrefs();
        return tidyMode;
    }

    void setBooleanPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    void setTidyMode(String mode) {
        getEditor().putString("tidy", mode).apply();
    }
}
