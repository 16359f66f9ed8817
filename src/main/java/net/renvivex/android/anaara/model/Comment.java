/*
 * Holds one comment on a post, with its text, author and creation time, as Gson reads it from an
 * element of the comments list.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;

    private User user;

    /**
     * Kept as the raw string from the created_at key; nothing here parses it.
     */
    @SerializedName("created_at")
    private String createdAt;

    public Comment() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "Comment{" +
                "content='" + content + '\'' +
                ", user=" + user +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
