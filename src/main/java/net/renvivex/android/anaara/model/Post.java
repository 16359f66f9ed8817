/*
 * Holds one feed post as Gson reads it: text and title, a media list, the author, a location name,
 * counters, and whether the viewer liked it. The counters and youliked are primitives that default
 * to 0 and false when their keys are absent. Every field has a setter, so a post can be changed in
 * place.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Post implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The post id is kept as a string, just as the backend sends it.
     */
    private String id;

    /**
     * One of "text", "image" or "video".
     */
    private String type;

    private String title;

    private String text;

    /**
     * This is null when the JSON has no media key; each entry holds a file path and its thumbnail.
     */
    private List<Media> media;

    private User user;

    /**
     * Location name as plain text, null when absent.
     */
    private String locname;

    /**
     * Nothing here keeps likes and youliked in step, so code that toggles a like must update both
     * through their setters.
     */
    private int likes;

    /**
     * Mapped from comments_count; 0 when the key is absent.
     */
    @SerializedName("comments_count")
    private int commentsCount;

    /**
     * Whether the signed-in viewer has liked this post, from the youliked key.
     */
    private boolean youliked;

    /**
     * "yyyy-MM-dd HH:mm:ss" wall time at GMT+4, as TimeUtils reads it.
     */
    @SerializedName("created_at")
    private String createdAt;

    public Post() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getLocname() {
        return locname;
    }

    public void setLocname(String locname) {
        this.locname = locname;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isYouliked() {
        return youliked;
    }

    public void setYouliked(boolean youliked) {
        this.youliked = youliked;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "Post{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", media=" + media +
                ", user=" + user +
                ", locname='" + locname + '\'' +
                ", likes=" + likes +
                ", commentsCount=" + commentsCount +
                ", youliked=" + youliked +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
