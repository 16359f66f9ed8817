/*
 * Wraps one page of comments under the JSON key data; the list is null, not empty, when that key
 * is absent.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the comments endpoint: one page of a post's comments.
 */
public class Comments implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The order is as the server sent it; nothing here sorts it.
     */
    private List<Comment> data;

    public Comments() {
    }

    public List<Comment> getData() {
        return data;
    }

    public void setData(List<Comment> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Comments{" +
                "data=" + data +
                '}';
    }
}
