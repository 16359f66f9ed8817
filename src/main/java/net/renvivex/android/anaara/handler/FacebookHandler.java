package net.renvivex.android.anaara.handler;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler {
    private static final String FACEBOOK_GRAPH_DOMAIN = "https://graph.facebook.com/";
    private static final String PROFILE_IMG_POSTFIX = "/picture?type=large";

    private Context context;

    public FacebookHandler() {
    }

    public FacebookHandler(Context context) {
        this.context = context;
    }

    /**
     * Fetches the token owner's profile asynchronously, then logs in through AnaaraHandler with
     * provider "facebook". A null response object does nothing. A profile without a name logs in
     * with a null name, so the user goes on to complete the profile. A missing id or email throws
     * JSONException, which is logged, and no login happens.
     */
    public void getFacebookProfile(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object != null) {
                            try {
                                String smId = object.getString("id");
                                String userImage = null;
                                if (smId != null) {
                                    // The large profile picture URL is the Graph domain, then the
                                    // id, then PROFILE_IMG_POSTFIX.
                                    userImage = FACEBOOK_GRAPH_DOMAIN + smId + PROFILE_IMG_POSTFIX;
                                }
                                // The no-argument constructor leaves context null, and that null
                                // is passed on here.
                                AnaaraHandler anaaraHandler = new AnaaraHandler(context);
                                anaaraHandler.login(smId, accessToken.getToken(), object.optString("name", null), object.getString("email"), "facebook", userImage);
                            } catch (JSONException exp) {
                                Log.e(getClass().getName(), exp.getMessage());
                            }

                        }

                    }
                });
        Bundle parameters = new Bundle();
        // Only name and email are asked for, but the callback also reads "id".
        parameters.putString("fields", "name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
