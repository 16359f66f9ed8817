/*
 * Holds the login answer. credentials carries the token and user id and user carries the profile,
 * and Gson fills both from JSON keys of the same names.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

/**
 * Answer of the login endpoint.
 */
public class BlinkResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is null when the JSON has no credentials object, so check it before reading the token.
     */
    private Credentials credentials;

    private User user;

    public BlinkResponse() {
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "BlinkResponse{" +
                "credentials=" + credentials +
                ", user=" + user +
                '}';
    }
}
