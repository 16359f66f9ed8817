/*
 * Serializable model of one push notification: an id plus its payload, filled by Gson from JSON.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Gson reads this field from the JSON key "data", not from the field's own name, and leaves it
     * null when that key is absent.
     */
    @SerializedName("data")
    private NotificationData notificationData;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NotificationData getNotificationData() {
        return notificationData;
    }

    public void setNotificationData(NotificationData notificationData) {
        this.notificationData = notificationData;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "id='" + id + '\'' +
                ", notificationData=" + notificationData +
                '}';
    }
}
