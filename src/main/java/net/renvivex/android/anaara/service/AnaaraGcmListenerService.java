/*
 * Receives GCM push messages and turns each one into a system notification that opens the screen
 * matching its action. onMessageReceived parses the "params" extra into NotificationData with Gson
 * and reads the saved token from shared preferences. For like, comment and abuse, it calls
 * loadData, whose asynchronous callback fetches the post and only then calls sendNotification;
 * other actions go straight to sendNotification with no post. sendNotification builds the intent
 * for the action and posts it under notification id 0.
 */
package net.renvivex.android.anaara.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.io.IOException;

import net.renvivex.android.anaara.MainActivity;
import net.renvivex.android.anaara.PostDetailActivity;
import net.renvivex.android.anaara.ProfileActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.model.NotificationData;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.model.Posts;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AnaaraGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Keys of the GCM payload: the text shown in the notification, and a JSON string holding the
     * notification data.
     */
    private static final String MESSAGE = "message";
    private static final String PARAMS = "params";

    /**
     * One OkHttp client per service instance, reused by each loadData call so requests share its
     * connection pool.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * One Gson parses both the push params and the feed responses.
     */
    private Gson gson;

    public AnaaraGcmListenerService() {
        gson = new Gson();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString(MESSAGE);
        String params = data.getString(PARAMS);
        // Gson returns null for a null or empty params string, and the null check below then drops
        // the message; malformed JSON throws here instead.
        NotificationData notificationData = gson.fromJson(params, NotificationData.class);

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Params: " + params);
        String userId = null;
        // The token stored under "token" in the app's private preference file, or null if none is
        // stored.
        String token = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString("token", null);
        // A message with no parsed data or no action shows no notification at all.
        if (notificationData != null && notificationData.getAction() != null) {
            // These three actions are about a post, which must be fetched before the notification
            // can open its detail screen; with no user in the data, userId stays null and loadData
            // does nothing.
            if (notificationData.getAction().equals("like") || notificationData.getAction().equals("comment") || notificationData.getAction().equals("abuse")) {
                if (notificationData.getUser() != null) {
                    userId = notificationData.getUser().getId();
                }
                loadData(token, userId, message, notificationData);
            } else {
                // Other actions need no post, so null is passed for it.
                sendNotification(message, notificationData, token, null);
            }
        }
    }

    /**
     * Picks the target screen from the action, wraps it in a pending intent and shows the
     * notification. It is called from onMessageReceived and from the loadData callback, which runs
     * on an OkHttp worker thread.
     */
    private void sendNotification(String message, NotificationData notificationData, String token, Post post) {
        Intent intent = null;
        // The post's screen is opened for the user signed in on this device.
        if (notificationData.getAction().equals("like") || notificationData.getAction().equals("comment") || notificationData.getAction().equals("abuse")) {
            intent = new Intent(this, PostDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("token", token);
            // The signed-in user's id comes from the same preference file as the token, under
            // "user_id".
            intent.putExtra("user_id", getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString("user_id", null));
            intent.putExtra("post_item", post);
        } else if (notificationData.getAction().equals("assigned")) {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("token", token);
            intent.putExtra("param_type", "section");
            intent.putExtra("param_type_val", notificationData.getModelData().getId());

            intent.putExtra("section_id", notificationData.getModelData().getId());
            intent.putExtra("section_name", notificationData.getModelData().getTitle());
            intent.putExtra("is_section", false);
            intent.putExtra("is_assignment", true);
        } else if (notificationData.getAction().equals("follow")) {
            intent = new Intent(this, ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("token", token);
            intent.putExtra("param_type", "user");
            intent.putExtra("param_type_val", notificationData.getUser().getId());
        }

        // FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_UPDATE_CURRENT puts this
        // message's extras in it, as one for the same screen may still be pending. Other actions
        // have no screen to open, so their notification only shows the message.
        PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before rather than
        // stack beside it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts a form to the feed API asking for one item, identified by the model data's model id.
     * On success, it passes the first returned post to sendNotification. A null userId skips the
     * request, so no notification is shown for that message.
     */
    private void loadData(final String token, String userId, final String message, final NotificationData notificationData) {
        if (userId != null) {
            // Value of the apik string resource, sent as the first form field.
            String apik = getApplicationContext().getResources().getString(R.string.apik);
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            formEncodingBuilder.add("apik", apik)
                    .add("token", token)
                    .add("type", "item")
                    .add("type_param", notificationData.getModelData().getModelId())
                    .add("device", "android");
            RequestBody formBody = formEncodingBuilder.build();
            Request request = new Request.Builder()
                    .tag("tag_user_feed")
                    .url("https://kukurap.renvivex.net/api/feed")
                    .post(formBody)
                    .build();
            // enqueue returns at once; the callback below runs later on an OkHttp worker thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exp) {
                    // A network failure is only logged, and no notification is shown.
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a 2xx status leads to a notification.
                    if (response.isSuccessful()) {
                        // The feed answers a Posts list; its first item, the post the
                        // notification is about, is handed to the detail screen.
                        Post post = gson.fromJson(response.body().string(), Posts.class).getData().get(0);
                        sendNotification(message, notificationData, token, post);
                    } else {
                        // Closing releases the unread response body before the exception ends the
                        // callback.
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

}
