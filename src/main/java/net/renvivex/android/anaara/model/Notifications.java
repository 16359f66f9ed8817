/*
 * Wraps the notification endpoint's list under the key data; the list is null rather than empty
 * when the key is absent.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the notification endpoint.
 */
public class Notifications implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Gson uses the generic type argument to build each list element.
     */
    private List<Notification> data;

    public Notifications() {
    }

    public List<Notification> getData() {
        return data;
    }

    public void setData(List<Notification> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Notifications{" +
                "data=" + data +
                '}';
    }
}
