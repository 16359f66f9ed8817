/*
 * Inner data object of a user-list answer; the users sit under items, and the list is null rather
 * than empty when that key is missing.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

public class UsersData implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<User> items;

    public UsersData() {
    }

    public List<User> getItems() {
        return items;
    }

    public void setItems(List<User> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "UsersData{" +
                "items=" + items +
                '}';
    }
}
