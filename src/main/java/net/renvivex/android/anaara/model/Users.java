/*
 * Wraps a user list by one level: the JSON data object is a UsersData, and its items key holds the
 * users.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

/**
 * Answer of the likers, followers and following lists.
 */
public class Users implements Serializable {
    private static final long serialVersionUID = 1L;

    private UsersData data;

    public Users() {
    }

    public UsersData getData() {
        return data;
    }

    public void setData(UsersData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Users{" +
                "data=" + data +
                '}';
    }
}
