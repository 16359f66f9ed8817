/*
 * Pairs the session token with the user id, the object nested in both the login and the
 * token-renew answers.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

public class Credentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token;

    /**
     * The user id is kept as a plain string and is copied as Gson finds it, with no parsing.
     */
    private String userid;

    public Credentials() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public String toString() {
        return "Credentials{" +
                "token='" + token + '\'' +
                ", userid='" + userid + '\'' +
                '}';
    }
}
