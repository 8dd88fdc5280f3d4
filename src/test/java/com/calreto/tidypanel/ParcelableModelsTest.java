/*
 * Sends NotificationEntry and TidyNotification through a Parcel and back, and pins down what each
 * type's equals and hashCode compare. NotificationEntry equality depends on the key alone.
 * TidyNotification equality, checked in both directions, depends on the sub text and ignores app
 * name, title, text and tag.
 */
package com.calreto.tidypanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableModelsTest {

    /**
     * Writes the value, then rewinds the parcel to position 0 so the creator reads from the start
     * of the written data rather than past its end. The parcel is recycled only after the copy has
     * been built.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void notificationEntryComesBackAndEqualsByKeyOnly() {
        NotificationEntry entry = new NotificationEntry("0|mail|1|null|0", "Inbox", "2 new", "mail");
        entry.setGroup("work");
        NotificationEntry copy = roundTrip(entry, NotificationEntry.CREATOR);
        assertEquals("Inbox", copy.getTitle());
        assertEquals("2 new", copy.getText());
        assertEquals("work", copy.getGroup());
        // The status was never set, so it comes back null rather than as an empty string.
        assertNull(copy.getStatus());
        assertEquals(entry.hashCode(), copy.hashCode());

        assertTrue(entry.equals(copy));
        // The title, text, fourth argument and label all differ from entry, yet the shared key
        // makes the two equal with the same hash.
        NotificationEntry sameKey = new NotificationEntry("0|mail|1|null|0", "Other", "text", "news");
        sameKey.setLabel("Inbox");
        assertTrue(entry.equals(sameKey));
        assertEquals(entry.hashCode(), sameKey.hashCode());
        // Title, text and fourth argument match entry, but the key differs in its third part (2
        // instead of 1), so the two are not equal.
        NotificationEntry sameContent = new NotificationEntry("0|mail|2|null|0", "Inbox", "2 new", "mail");
        sameContent.setLabel("");
        assertFalse(entry.equals(sameContent));
    }

    @Test
    public void tidyNotificationComesBackAndMatchesByItsSubTextRules() {
        TidyNotification notification = new TidyNotification("Mail", "Inbox", "2 new", "t1", "");
        TidyNotification copy = roundTrip(notification, TidyNotification.CREATOR);
        assertEquals("Mail", copy.getAppName());
        assertEquals("t1", copy.getTag());
        // An empty sub text comes back null, and the copy still equals the original in both
        // directions with the same hash.
        assertNull(copy.getSubText());
        assertTrue(copy.equals(notification));
        assertTrue(notification.equals(copy));
        assertEquals(notification.hashCode(), copy.hashCode());

        // other has no sub text. Each candidate below differs from it in app name, title, text and
        // tag, and only the candidate's sub text changes. "Inbox" matches, while the prefix "Inb"
        // and the empty string do not.
        TidyNotification other = new TidyNotification("News", "Inbox today", "x", "t2", null);
        assertTrue(other.equals(new TidyNotification("Mail", "Inbox", "2 new", "t1", "Inbox")));
        assertFalse(other.equals(new TidyNotification("Mail", "Inbox", "2 new", "t1", "Inb")));
        assertFalse(other.equals(new TidyNotification("Mail", "Inbox", "2 new", "t1", "")));
    }
}
