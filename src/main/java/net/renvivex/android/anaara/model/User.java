/*
 * Holds one user profile as Gson reads it, shared by posts, comments, notifications and user
 * lists. Booleans and counters are primitives that default to false and 0 when a key is absent,
 * and each has a setter so it can be changed in place.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is kept as a string and is not parsed as a number here.
     */
    private String id;

    private String name;

    /**
     * Mapped from profile_image; null when the JSON has no such key.
     */
    @SerializedName("profile_image")
    private String profileImage;

    /**
     * Starts with the four-digit year, which is all the screens show.
     */
    @SerializedName("created_at")
    private String createdAt;

    /**
     * false when the key is missing.
     */
    private boolean verified;

    @SerializedName("new_user")
    private boolean newUser;

    /**
     * Mapped from you_followed. Nothing here keeps it in step with followersCount, so code that
     * toggles a follow must update both.
     */
    @SerializedName("you_followed")
    private boolean youFollowed;

    /**
     * 1 bronze, 2 silver, 3 gold; anything else shows no badge.
     */
    private int badge;

    /**
     * Mapped from followers_count; 0 when the key is absent.
     */
    @SerializedName("followers_count")
    private int followersCount;

    @SerializedName("following_count")
    private int followingCount;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isYouFollowed() {
        return youFollowed;
    }

    public void setYouFollowed(boolean youFollowed) {
        this.youFollowed = youFollowed;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", profileImage='" + profileImage + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", verified=" + verified +
                ", newUser=" + newUser +
                ", youFollowed=" + youFollowed +
                ", badge=" + badge +
                ", followersCount=" + followersCount +
                ", followingCount=" + followingCount +
                '}';
    }
}
