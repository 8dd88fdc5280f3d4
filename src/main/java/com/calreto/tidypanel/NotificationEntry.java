/*
 * Holds one notification as the app tracks it: its status bar key, title, text, source package, an
 * optional group and label, and a status string that sets how long it is snoozed. Entries move
 * between components through Parcel and are stored as JSON through Gson, which reads and writes
 * the fields directly, so status and label survive JSON storage but not parceling. Equality and
 * hashing rest on the key alone, so an entry freshly built for a posted notification can be
 * matched against a stored one.
 */
package com.calreto.tidypanel;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationEntry implements Parcelable {
    private String label;
    private final String packageName;
    private String group;
    private String key;
    private String status;
    private String text;
    private String title;
    /**
     * Required by Parcelable; it rebuilds entries through the private parcel constructor.
     */
    public static final Creator<NotificationEntry> CREATOR = new Creator<NotificationEntry>() {
        @Override
        public NotificationEntry createFromParcel(Parcel parcel) {
            return new NotificationEntry(parcel);
        }

        @Override
        public NotificationEntry[] newArray(int size) {
            return new NotificationEntry[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them: key, title, text, packageName,
     * group. Status and label are not in the parcel, so both stay null here.
     */
    private NotificationEntry(Parcel parcel) {
        this.key = parcel.readString();
        this.title = parcel.readString();
        this.text = parcel.readString();
        this.packageName = parcel.readString();
        this.group = parcel.readString();
    }

    NotificationEntry(String key, String title, String text, String packageName) {
        this.key = key;
        this.title = title;
        this.text = text;
        this.packageName = packageName;
        // New entries start as ACTIVE, the status that the listener's matching skips.
        this.status = "ACTIVE";
    }

    private String getPackageName() {
        return this.packageName;
    }

    void setText(String text) {
        this.text = text;
    }

    String getText() {
        return this.text;
    }

    void setLabel(String label) {
        this.label = label;
    }

    String getLabel() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns milliseconds for snoozeNotification. DISABLE or DELETED gives 3, so the snooze ends
     * almost at once; any other status gives 14400000, which is four hours. Status must be
     * non-null, so an entry read from a parcel needs setStatus first.
     */
    public long getSnoozeDuration() {
        return (this.status.equalsIgnoreCase("DISABLE") || this.status.equalsIgnoreCase("DELETED")) ? 3 : 14400000;
    }

    @Override
    public boolean equals(Object obj) {
        // The other entry's title, text and package are dereferenced and must be non-null.
        // An entry from fromStatusBar has an empty label, and one from a parcel a null label,
        // which skips the label branch.
        boolean matched = false;
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NotificationEntry notificationEntry = (NotificationEntry) obj;
        boolean contentMatches = notificationEntry.getTitle().equals(this.title) && notificationEntry.getText().equals(this.text) && notificationEntry.getPackageName().equals(this.packageName);
        String label = notificationEntry.getLabel();
        if (label != null && !label.isEmpty() && !label.equalsIgnoreCase(this.label)) {
            if (contentMatches || this.title.contains(label) || this.text.contains(label)) {
                matched = true;
            }
            if (matched) {
                label.trim().length();
            }
        }
        // Only the key decides the result; the label match above does not change it
        return notificationEntry.getKey().equals(this.key);
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    String getTitle() {
        return this.title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    String getGroup() {
        return this.group;
    }

    void setGroup(String group) {
        this.group = group;
    }

    @Override
    public int hashCode() {
        // Built from the key alone, as equals compares keys only.
        return this.key.hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.key);
        parcel.writeString(this.title);
        parcel.writeString(this.text);
        parcel.writeString(this.packageName);
        parcel.writeString(this.group);
    }
}
