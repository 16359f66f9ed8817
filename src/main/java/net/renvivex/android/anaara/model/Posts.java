/*
 * Wraps one page of posts under data, together with the single user the page is about, both filled
 * by Gson from keys of the same names.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the feed and search endpoints: one page of posts, and at top level the user the page
 * is about (the profile's owner for type "user", else the signed-in user).
 */
public class Posts implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Post> data;

    /**
     * This is one user for the whole page, separate from the author held in each Post.
     */
    private User user;

    public Posts() {
    }

    public List<Post> getData() {
        return data;
    }

    public void setData(List<Post> data) {
        this.data = data;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "Posts{" +
                "data=" + data +
                ", user=" + user +
                '}';
    }
}
