// Stand-in for the Facebook SDK's GraphRequest: only the /me request. It is answered for the
// device's signed-in Facebook account (FacebookSdk.setSignedInUser), when the token belongs to that
// account: its "id" plus those of "name" and "email" that the "fields" parameter asks for and the
// profile has. Any other token gets a null object. The callback runs on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and makes no network call, where the SDK returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = answerMe();
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    private JSONObject answerMe() {
        String userId = FacebookSdk.getSignedInUserId();
        if (accessToken == null || userId == null || !userId.equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters.getString("fields");
        // Without a fields parameter only the id is returned, whereas the Graph API's /me then
        // gives id and name by default.
        List<String> asked = Arrays.asList(fields == null ? new String[0] : fields.split(","));
        try {
            JSONObject object = new JSONObject();
            object.put("id", userId);
            if (asked.contains("name")) {
                object.putOpt("name", FacebookSdk.getSignedInUserName());
            }
            if (asked.contains("email")) {
                object.putOpt("email", FacebookSdk.getSignedInUserEmail());
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }
}
