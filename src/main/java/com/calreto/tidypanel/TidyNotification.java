/*
 * Holds one notification's app name, title, text, tag, sub text and a tidied flag, and passes it
 * between Android components as a Parcelable. Parcels carry only app name, title, text and tag,
 * written and read in that order, so a rebuilt instance has a null sub text and tidied false.
 * Equality and the hash code build on those same four fields, and equals adds a looser rule for
 * sub text.
 */
package com.calreto.tidypanel;

import android.os.Parcel;
import android.os.Parcelable;

public class TidyNotification implements Parcelable {

    private String title;
    private String text;
    private String tag;
    private String appName;
    private String subText;
    private boolean tidied;


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order alone
     * shifts every value into the wrong field.
     */
    private TidyNotification(Parcel parcel) {
        appName = parcel.readString();
        title = parcel.readString();
        text = parcel.readString();
        tag = parcel.readString();
    }

    TidyNotification(String appName, String title, String content, String tag,
                     String subText) {
        this.appName = appName;
        this.title = title;
        this.text = content;
        this.tag = tag;
        this.subText = subText;
    }

    private String getText() {
        return text;
    }

    /**
     * Android uses this to rebuild single instances through the private constructor and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<TidyNotification> CREATOR;

    static {
        CREATOR = new Parcelable.Creator<TidyNotification>() {
            public TidyNotification createFromParcel(Parcel in) {
                return new TidyNotification(in);
            }

            public TidyNotification[] newArray(int size) {
                return new TidyNotification[size];
            }
        };
    }

    String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setTidied(boolean tidied) {
        this.tidied = tidied;
    }

    String getSubText() {
        return subText;
    }

    void setSubText(String subText) {
        this.subText = subText;
    }

    String getAppName() {
        return appName;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    boolean getTidied() {
        return tidied;
    }

    @Override
    public boolean equals(Object o) {

        // Stays false for null or for any other class.
        boolean result = false;

        // An exact class check, so an instance of a subclass never equals a TidyNotification.
        if (o != null && o.getClass() == TidyNotification.class) {
            boolean fieldsMatch = false;

            TidyNotification otherTidyNotification = (TidyNotification) o;
            String otherSubText = otherTidyNotification.getSubText();

            if (otherTidyNotification.getAppName().equals(appName) &&
                    otherTidyNotification.getTitle().equals(title) &&
                    otherTidyNotification.getTag().equals(tag) &&
                    otherTidyNotification.getText().equals(text)) {
                fieldsMatch = true;
            }
            // A null sub text, as from a parcel, counts as empty. A differing, non-empty sub text
            // still matches when it is longer than three characters and either the other fields
            // agree or it occurs in the app name or title.
            if (otherSubText == null || otherSubText.equalsIgnoreCase(subText) || otherSubText.isEmpty()) {
                result = fieldsMatch;
            } else if (fieldsMatch || appName.contains(otherSubText) || title.contains(otherSubText)) {
                // The trimmed length must exceed three: with matching fields, an other sub text of
                // "Mail" gives true, while " Re " trims to "Re" and gives false.
                result = otherSubText.trim().length() > 3;
            }
        }

        return result;
    }


    @Override
    public int hashCode() {
        final int prime = 37;
        // Combines the four parcelled fields with prime 37, as (37 + h(appName)) * 37 + h(title),
        // then the same step for text and tag; sub text and tidied do not affect the hash.
        int result = prime + appName.hashCode();
        result = result * prime + title.hashCode();
        result = result * prime + text.hashCode();
        result = result * prime + tag.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(appName);
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(tag);
    }
}
