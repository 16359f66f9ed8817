/*
 * Carries one notification's action, the user involved, the target record and the creation time.
 * Gson fills it from snake_case keys, and the same shape serves both the notification list and the
 * parameters of a push message.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One notification's content, in a Notification or as a push message's "params".
 */
public class NotificationData implements Serializable {
    /**
     * The serial version is fixed so that serialized copies do not depend on a computed value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One of "like", "comment", "follow", "assigned" or "abuse".
     */
    private String action;

    private User user;

    /**
     * This is null when the JSON has no model_data object, so check it before reading the id,
     * modelId or title.
     */
    @SerializedName("model_data")
    private ModelData modelData;

    /**
     * The raw created_at string, left unparsed here.
     */
    @SerializedName("created_at")
    private String createdAt;

    public NotificationData() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ModelData getModelData() {
        return modelData;
    }

    public void setModelData(ModelData modelData) {
        this.modelData = modelData;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "NotificationData{" +
                "action='" + action + '\'' +
                ", user=" + user +
                ", modelData=" + modelData +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
