/*
 * Holds one app info entry as Gson maps it from JSON, with snake_case keys renamed through
 * @SerializedName. The entry is read-only apart from the message setter.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the app info list, a JSON array of these.
 */
public class AppInfo implements Serializable {
    /**
     * The serial version is fixed so that Java serialization of this class does not depend on a
     * value computed from its members.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("package_name")
    private String packageName;

    /**
     * The versionCode on offer.
     */
    private int version;

    private String message;

    @SerializedName("app_link")
    private String appLink;

    /**
     * When the key is missing from the JSON, this stays false, the primitive default left by the
     * no-argument constructor.
     */
    @SerializedName("update_user")
    private boolean updateUser;

    public AppInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAppLink() {
        return appLink;
    }

    public boolean isUpdateUser() {
        return updateUser;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", version=" + version +
                ", message='" + message + '\'' +
                ", appLink='" + appLink + '\'' +
                ", updateUser=" + updateUser +
                '}';
    }
}
