/*
 * Checks that NotificationHelper.isListenerEnabled reads the secure setting
 * enabled_notification_listeners and reports true only once this app's listener component appears
 * in it.
 */
package com.calreto.tidypanel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void listenerIsEnabledOnlyWhenTheSettingNamesTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The setting has never been written, so the result is false.
        assertFalse(NotificationHelper.isListenerEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.example/com.example.Listener");
        // A list that names only another package's listener still gives false.
        assertFalse(NotificationHelper.isListenerEnabled(app));
        // Entries are separated by colons, and having this app's package/class pair as the second
        // entry is enough for true.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.example/com.example.Listener:com.calreto.tidypanel/com.calreto.tidypanel.TidyPanelNotificationListener");
        assertTrue(NotificationHelper.isListenerEnabled(app));
    }
}
