/*
 * Holds the new credentials from a token renewal. It uses the same Credentials type as the login
 * answer, so the token and user id are read the same way after either call.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

/**
 * Answer of the token-renew endpoint.
 */
public class TokenResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private Credentials credentials;

    public TokenResponse() {
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        return "TokenResponse{" +
                "credentials=" + credentials +
                '}';
    }
}
