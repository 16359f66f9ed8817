/*
 * Sends the app's requests to its backend. Most public methods check their arguments, build a form
 * or multipart POST that carries the apik string, and enqueue it on the handler's own
 * OkHttpClient. Replies arrive on OkHttp's worker thread. Error and success toasts are built
 * beforehand on the calling thread and shown from the callback, often through runOnUiThread, and
 * several methods finish the calling activity once the server accepts the request. The Context
 * given to the constructor supplies resources, the apik string and the preference file, and most
 * methods cast it to AppCompatActivity, so a handler must be built from the activity whose views
 * and result it drives. login stores the session in preferences and routes to the next screen,
 * while postMedia gathers location, files and form text, shows upload progress, and reports an
 * analytics event once the post is accepted.
 */
package net.renvivex.android.anaara.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.renvivex.android.anaara.AppInfoDialogFragment;
import net.renvivex.android.anaara.LoginActivity;
import net.renvivex.android.anaara.MainActivity;
import net.renvivex.android.anaara.MainApplication;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.SignUpActivity;
import net.renvivex.android.anaara.model.AppInfo;
import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.ProgressRequestBody;
import net.renvivex.android.anaara.util.DeviceUtils;
import net.renvivex.android.anaara.util.MediaUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the shared key, tag and endpoint constants and one HTTP client per instance. Several ARG_
 * keys serve both as preference keys and as bundle extras in this class; ARG_TOKEN, for example,
 * is written to preferences and to the login extras with the same value.
 */
public class AnaaraHandler {
    /**
     * These values are sent in the "logintype" form field; registerUser always sends
     * LOGIN_TYPE_SYSTEM, while login forwards whatever type its caller passes.
     */
    public static final String LOGIN_TYPE_GPLUS = "gplus";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_SYSTEM = "system";
    /**
     * Sent as the "device" field in every request this class builds except the profile image
     * upload and the app-info fetch.
     */
    public static final String DEVICE_ANDROID = "android";
    public static final int SELECT_PICTURE = 1;
    public static final int SELECT_VIDEO = 2;
    public static final String LANG_EN = "en";
    public static final String LANG_AR = "ar";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TXT = "text";
    public static final String SECTIONS = "sections";
    public static final String ARG_PARAM_TYPE = "param_type";
    public static final String ARG_PARAM_TYPE_VAL = "param_type_val";
    public static final String PARAM_TYPE_SECTION = "section";
    public static final String PARAM_TYPE_HOME = "home";
    public static final String PARAM_TYPE_USER = "user";
    public static final String PARAM_TYPE_PICKED = "picked";
    public static final String PARAM_TYPE_NEAR_BY = "nearby";
    public static final String PARAM_TYPE_ITEM = "item";
    public static final String GOOGLE_API_CLIENT = "google_api_client";
    public static final String GCM_TOKEN = "gcm_token";
    public static final String ARG_SECTIONS_URL = "sections_URL";
    public static final String ARG_USERS_URL = "users_url";
    public static final String ARG_POST_ID = "post_id";
    public static final String ARG_SECTION_ID = "section_id";
    public static final String ARG_SECTION_NAME = "section_name";
    public static final String ARG_SECTION_COLOR = "section_color";
    public static final String ARG_TOKEN = "token";
    public static final String ARG_LONGITUDE = "loc_longitude";
    public static final String ARG_LATITUDE = "loc_latitude";
    public static final String ARG_MEDIA_TYPE = "media_type";
    public static final String ARG_IS_TEXT = "is_text";
    public static final String ARG_PAGE_NUM = "page_num";
    public static final String ARG_PAGE_OFFSET = "page_offset";
    public static final String ARG_IS_HOME = "is_home";
    public static final String ARG_FILE_URI = "file_uri";
    public static final String ARG_MEDIA = "media";
    /**
     * This preference flag is set true by login and false by logout.
     */
    public static final String STATE_LOGGED_IN = "logged_in";
    public static final String ARG_USER_NAME = "user_name";
    public static final String ARG_USER_EMAIL = "user_email";
    public static final String ARG_USER_PIC = "user_pic";
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_SHOW_BUTTONS = "show_buttons";
    public static final String ARG_POST_ITEM = "post_item";
    public static final String ARG_LAST_LOCATION = "last_location";
    public static final String ARG_IS_NEARBY = "is_nearby";
    public static final String ARG_IS_SECTION = "is_section";
    public static final String ARG_KEYWORD = "keyword";
    public static final String ARG_IS_NEW_USER = "is_new_user";
    public static final String ARG_USER_IS_VERIFIED = "user_is_verified";
    public static final String ARG_USER_PROFILE_AGE = "user_profile_age";
    public static final String ARG_TYPE_FOLLOWERS = "type_followers";
    public static final String ARG_TYPE_FOLLOWING = "type_following";
    public static final String ARG_FLW_TYPE = "flw_type";
    public static final String ARG_IS_ASSIGNMENT = "is_assignment";
    public static final String ARG_IS_POST = "is_post";
    public static final String ARG_IS_VERIFIED = "is_verified";

    /**
     * Each request built here carries one of these tags through Request.Builder.tag.
     * TAG_SNS_REGISTER is used for both the register and the unregister call in registerGcmToken.
     */
    public static final String TAG_SECTIONS = "tag_sections";
    public static final String TAG_USER_FEED = "tag_user_feed";
    public static final String TAG_LOGIN = "tag_login";
    public static final String TAG_SNS_REGISTER = "tag_sns_register";
    public static final String TAG_RENEW_TOKEN = "tag_renew_token";
    public static final String TAG_REGISTER_USER = "tag_register_user";
    public static final String TAG_UPDATE_USER = "tag_update_user";
    public static final String TAG_UPDATE_USER_INFO = "tag_update_user_info";
    public static final String TAG_UPLOAD_PROFILE_IMAGE = "tag_upload_profile_image";
    public static final String TAG_POST = "tag_post";
    public static final String TAG_POST_COMMMENT = "tag_post_comment";
    public static final String TAG_POST_COMMENTS = "tag_post_comments";
    public static final String TAG_POST_LIKE = "tag_post_like";
    public static final String TAG_FOLLOW_USER = "tag_follow_user";
    public static final String TAG_POST_REPORT = "tag_post_report";
    public static final String TAG_APP_INFO = "tag_app_info";
    public static final String TAG_CONTACT_US_SUBJECTS = "tag_contact_us_subjects";
    public static final String TAG_CONTACT_US = "tag_contact_us";
    public static final String TAG_DECLINE_TERMS = "tag_decline_terms";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_LANG_UPDATE = "tag_lang_update";
    public static final String TAG_LOC_UPDATE = "tag_loc_update";
    public static final String TAG_USERS = "tag_users";
    public static final String TAG_NOTIFICATIONS = "tag_notifications";

    /**
     * Endpoint constants. Several come in pairs that a boolean argument chooses between: like and
     * unlike, follow and unfollow, register and unregister device. URL_BLINK_UPDATE_USER is also
     * handed to SignUpActivity by login under ARG_SECTIONS_URL.
     */
    public static final String URL_ANAARA = "https://www.newsportal.example/ana-ara";
    public static final String URL_BLINK_SECTIONS = "https://api.newsportal.example/api/feed-sections";
    public static final String URL_BLINK_USER_FEED = "https://api.newsportal.example/api/feed";
    public static final String URL_BLINK_LOGIN = "https://api.newsportal.example/api/login";
    public static final String URL_BLINK_SNS_REGISTER = "https://api.newsportal.example/api/registerdevice/v2/android";
    public static final String URL_BLINK_SNS_UNREGISTER = "https://api.newsportal.example/api/unregisterdevice/v2/android";
    public static final String URL_BLINK_RENEW_TOKEN = "https://api.newsportal.example/api/token-renew";
    public static final String URL_BLINK_SIGNUP = "https://api.newsportal.example/api/register";
    public static final String URL_BLINK_UPDATE_USER = "https://api.newsportal.example/api/updateinfo";
    public static final String URL_BLINK_UPDATE_USER_INFO = "https://api.newsportal.example/api/user-update-info";
    public static final String URL_BLINK_UPLOAD_PROFILE_IMAGE = "https://api.newsportal.example/api/upload-profile-image";
    public static final String URL_BLINK_REMOVE_PROFILE_IMAGE = "https://api.newsportal.example/api/remove-profile-image";
    public static final String URL_BLINK_POST = "https://api.newsportal.example/api/feed-post";
    public static final String URL_BLINK_SECTIONS_USER = "https://api.newsportal.example/api/feed-sections/user";
    public static final String URL_BLINK_POST_COMMENT = "https://api.newsportal.example/api/comment-add";
    public static final String URL_BLINK_POST_COMMENTS = "https://api.newsportal.example/api/comments/main";
    public static final String URL_BLINK_POST_LIKE = "https://api.newsportal.example/api/like/feed";
    public static final String URL_BLINK_POST_UNLIKE = "https://api.newsportal.example/api/unlike/feed";
    public static final String URL_BLINK_POST_REPORT = "https://api.newsportal.example/api/report-abuse";
    public static final String URL_BLINK_POST_SHARE = "http://share.newsportal.example/post/";
    public static final String URL_BLINK_FOLLOW_USER = "https://api.newsportal.example/api/follow-user";
    public static final String URL_BLINK_UNFOLLOW_USER = "https://api.newsportal.example/api/unfollow-user";
    public static final String URL_BLINK_CONTACT_US_SUBJECTS = "https://api.newsportal.example/api/contact-subjects";
    public static final String URL_BLINK_CONTACT_US = "https://api.newsportal.example/api/contact";
    public static final String URL_BLINK_TERMS = "https://api.newsportal.example/static/html/terms.html";
    public static final String URL_BLINK_DECLINE_TERMS = "https://api.newsportal.example/api/declined";
    public static final String URL_BLINK_FOLLOWING = "https://api.newsportal.example/api/v2/user-following";
    public static final String URL_BLINK_FOLLOWERS = "https://api.newsportal.example/api/v2/user-followers";
    public static final String URL_BLINK_LIKES = "https://api.newsportal.example/api/v2/feed-likes";
    public static final String URL_BLINK_ASSIGNMENTS = "https://api.newsportal.example/api/user-assignments";
    public static final String URL_BLINK_SEARCH = "https://api.newsportal.example/api/search";
    public static final String URL_BLINK_NOTIFICATIONS = "https://api.newsportal.example/api/notification";
    public static final String URL_BLINK_LANG_UPDATE = "https://api.newsportal.example/api/language_update";
    public static final String URL_BLINK_LOC_UPDATE = "https://api.newsportal.example/api/location_update";
    /**
     * Fetched with a plain GET by displayUpdateDialog and parsed as a JSON array of AppInfo
     * entries.
     */
    private static final String URL_APPS_INFO = "https://s3-us-west-2.amazonaws.com/assets.newsportal.example/appsinfo.json";

    public static final String ACTION_LIKE = "like";
    public static final String ACTION_FOLLOW = "follow";
    public static final String ACTION_COMMENT = "comment";
    public static final String ACTION_ASSIGN = "assigned";
    public static final String ACTION_ABUSE = "abuse";

    /**
     * Bundle keys read by AppInfoDialogFragment; outputAppInfoMessage fills them with the matching
     * entry's message and link.
     */
    public static final String APP_INFO_LINK = "app_info_link";
    public static final String APP_INFO_MESSAGE = "app_info_message";
    /**
     * Passed to ActivityCompat.requestPermissions in postMedia, so the activity's permission
     * result callback receives this code for the fine-location request.
     */
    private static final int ACCESS_FINE_LOCATION_REQ_CODE = 66;

    /**
     * postMedia compares each file's content-resolver type with toString() of these values, so a
     * type matches only when the strings are equal, such as "video/mp4". MEDIA_TYPE_JPG also
     * labels the profile image upload and any file whose type matches none of them.
     */
    public static MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    public static MediaType MEDIA_TYPE_MP4 = MediaType.parse("video/mp4");
    public static MediaType MEDIA_TYPE_3GP = MediaType.parse("video/3gpp");
    /**
     * Joins coordinates as "lat,lng"; for example 30.0444 and 31.2357 become "30.0444,31.2357",
     * both for the "loc" field and for the ARG_LAST_LOCATION preference.
     */
    private static final String COMMA = ",";

    /**
     * Every call in this class is enqueued on this one client, so requests from one handler share
     * its connection pool and dispatcher.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Used for resources, preferences, system services and toasts, and cast to AppCompatActivity
     * or LoginActivity where a method needs an activity.
     */
    private Context context;
    private Gson gson = new Gson();
    private Resources mResources;
    /**
     * Read once from the apik string resource in the Context constructor and added as the first
     * field of every form and multipart body.
     */
    private String apik;
    /**
     * Hold string resource ids, not text. postMedia sets them per uploaded file and
     * sendAnalyticsEvent reads them after a successful post. Because they live on the handler, the
     * last recognised file of the latest postMedia call decides which event is sent.
     */
    private int eventCategory = 0;
    private int eventAction = 0;

    /**
     * Leaves context, mResources and apik unset. Every request method reads them, so only handlers
     * built with the Context constructor can send requests.
     */
    public AnaaraHandler() {
    }

    /**
     * Loads the resources and the apik string up front, so each request method can add the key
     * without touching the Context again.
     */
    public AnaaraHandler(Context context) {
        this.context = context;
        mResources = context.getResources();
        apik = context.getResources().getString(R.string.apik);
    }

    /**
     * Tells the server that the terms were declined. It sends nothing when the token is null or
     * empty. The reply is not shown to the user: a failure is only logged, and a non-2xx status
     * ends the callback with an IOException.
     */
    public void declineTerms(String token) {
        if (token != null && !token.isEmpty()) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_DECLINE_TERMS)
                    .url(URL_BLINK_DECLINE_TERMS)
                    .post(formBody)
                    .build();

            // enqueue returns at once and the callback runs later on OkHttp's thread, so this
            // method never waits for the server.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * Signs the user in with social or system credentials. On a 2xx reply it parses a
     * BlinkResponse, saves the session to preferences, and starts the next screen with the same
     * values as extras. Only a null email is rejected up front; an empty email is still sent.
     * smId, name and profileImage are optional, while smToken and loginType are always added.
     */
    public void login(String smId, String smToken, final String name, final String email, String loginType, String profileImage) {
        if (email != null) {
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            formEncodingBuilder.add("apik", apik)
                    .add("smtoken", smToken)
                    .add("email", email)
                    .add("logintype", loginType)
                    .add("device", DEVICE_ANDROID);
            // Optional fields are left out of the form completely when null or empty, instead of
            // being sent blank.
            if (smId != null && !smId.isEmpty()) {
                formEncodingBuilder.add("smid", smId);
            }
            if (name != null && !name.isEmpty()) {
                formEncodingBuilder.add("name", name);
            }
            if (profileImage != null && !profileImage.isEmpty()) {
                formEncodingBuilder.add("smprofile", profileImage);
            }
            RequestBody formBody = formEncodingBuilder.build();
            Request request = new Request.Builder()
                    .tag(TAG_LOGIN)
                    .url(URL_BLINK_LOGIN)
                    .post(formBody)
                    .build();

            // The toast is made here on the calling thread because the callback runs on a worker
            // thread; the callback only shows it through runOnUiThread when the status is not 2xx.
            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    // A network failure is only logged: no toast appears and no screen changes.
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    // The body is read once as a string and mapped onto BlinkResponse. Credentials
                    // and user are read from it several times below, so both must be present in
                    // the reply.
                    BlinkResponse blinkResponse = gson.fromJson(response.body().string(), BlinkResponse.class);

                    // Writes the session to the private preference file named by
                    // preference_file_key. These are the same key names logout and other screens
                    // read, such as STATE_LOGGED_IN and ARG_TOKEN.
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(STATE_LOGGED_IN, true);
                    editor.putString(ARG_TOKEN, blinkResponse.getCredentials().getToken());
                    editor.putString(ARG_USER_ID, blinkResponse.getCredentials().getUserid());
                    editor.putString(ARG_USER_NAME, blinkResponse.getUser().getName());
                    editor.putString(ARG_USER_PIC, blinkResponse.getUser().getProfileImage());
                    // The email stored is the one the caller sent, not a value taken from the
                    // reply.
                    editor.putString(ARG_USER_EMAIL, email);
                    editor.putBoolean(ARG_USER_IS_VERIFIED, blinkResponse.getUser().isVerified());
                    editor.putString(ARG_USER_PROFILE_AGE, blinkResponse.getUser().getCreatedAt());
                    // commit writes synchronously, so the stored session exists before the next
                    // activity starts and reads it.
                    editor.commit();

                    // Extras repeat the stored values and add ARG_IS_HOME set to true and
                    // ARG_IS_NEW_USER. ARG_IS_NEW_USER is passed only here and is never written to
                    // preferences.
                    Bundle extras = new Bundle();
                    extras.putString(ARG_TOKEN, blinkResponse.getCredentials().getToken());
                    extras.putString(ARG_USER_ID, blinkResponse.getCredentials().getUserid());
                    extras.putString(ARG_USER_NAME, blinkResponse.getUser().getName());
                    extras.putString(ARG_USER_PIC, blinkResponse.getUser().getProfileImage());
                    extras.putString(ARG_USER_EMAIL, email);
                    extras.putBoolean(ARG_IS_HOME, true);
                    extras.putBoolean(ARG_IS_NEW_USER, blinkResponse.getUser().isNewUser());
                    extras.putBoolean(ARG_USER_IS_VERIFIED, blinkResponse.getUser().isVerified());
                    extras.putString(ARG_USER_PROFILE_AGE, blinkResponse.getUser().getCreatedAt());

                    // Routing depends only on the answered user's name being null. With a name the
                    // user lands on MainActivity and the LoginActivity is finished, so context
                    // must be a LoginActivity on this path. Without a name SignUpActivity opens
                    // with URL_BLINK_UPDATE_USER under ARG_SECTIONS_URL.
                    if (blinkResponse.getUser().getName() != null) {
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        // CLEAR_TOP with NEW_TASK removes activities above an existing
                        // MainActivity in its task, so the login screens do not stay behind it.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.putExtras(extras);
                        context.startActivity(mainIntent);
                        ((LoginActivity) context).finish();
                    } else {
                        Intent signupIntent = new Intent(context, SignUpActivity.class);
                        signupIntent.putExtra(ARG_SECTIONS_URL, URL_BLINK_UPDATE_USER);
                        signupIntent.putExtras(extras);
                        context.startActivity(signupIntent);
                    }
                }
            });
        } else {
            // Reached only when email is null; nothing is sent and only the invalid-email toast
            // appears.
            Toast emailErrorToast = Toast.makeText(context, mResources.getString(R.string.error_invalid_email), Toast.LENGTH_LONG);
            emailErrorToast.show();
        }
    }

    /**
     * Signs out of Google and Facebook and clears the logged-in flag, whether or not the Google
     * client was connected. Token and profile values in preferences stay as they are.
     */
    public void logout(GoogleApiClient googleApiClient) {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                // The connection is checked again after clearDefaultAccountAndReconnect, and
                // disconnect is called only if the client still reports connected.
                googleApiClient.clearDefaultAccountAndReconnect();
                if (googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }
            }
            // This debug line is written whenever a client object is passed, even when it was not
            // connected and nothing was cleared.
            Log.d(getClass().getName(), "Sign out successful!");
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(STATE_LOGGED_IN, false);
        editor.commit();

        // The Facebook sign-out runs after the preference write, so the flag is cleared even if
        // this step fails.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
            Log.d(getClass().getName(), "Sign out successful!");
        }
    }

    /**
     * Creates a system account from email, password and name, and sends nothing unless all three
     * are non-empty. A 2xx reply only finishes the calling activity: no session is stored here, so
     * the user still has to sign in through login.
     */
    public void registerUser(String email, String password, String name) {
        if ((email != null && !email.isEmpty()) &&
                (password != null && !password.isEmpty()) &&
                (name != null && !name.isEmpty())) {
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            formEncodingBuilder.add("apik", apik)
                    .add("email", email)
                    .add("password", password)
                    .add("name", name)
                    .add("logintype", LOGIN_TYPE_SYSTEM)
                    .add("device", DEVICE_ANDROID);

            RequestBody formBody = formEncodingBuilder.build();
            Request request = new Request.Builder()
                    .tag(TAG_REGISTER_USER)
                    .url(URL_BLINK_SIGNUP)
                    .post(formBody)
                    .build();

            // Made on the calling thread so the callback can show it through runOnUiThread when
            // the status is not 2xx; on that path the activity stays open.
            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    ((AppCompatActivity) context).finish();
                }
            });
        }
    }

    /**
     * Sends email and name for the given token, and sends nothing unless all three are non-empty.
     * On a 2xx reply the calling activity is finished. Preferences are not updated here, so a
     * stored ARG_USER_NAME keeps its old value.
     */
    public void updateUser(String token, String email, String name) {
        if ((token != null && !token.isEmpty()) &&
                (email != null && !email.isEmpty()) &&
                (name != null && !name.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("email", email)
                    .add("name", name)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_UPDATE_USER)
                    .url(URL_BLINK_UPDATE_USER)
                    .post(formBody)
                    .build();

            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    ((AppCompatActivity) context).finish();
                }
            });
        }
    }

    /**
     * Same flow as updateUser but with name only and a different endpoint. A 2xx reply finishes
     * the calling activity, and any other status shows the error toast and keeps it open.
     */
    public void updateUserInfo(String token, String name) {
        if ((token != null && !token.isEmpty()) &&
                (name != null && !name.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("name", name)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_UPDATE_USER_INFO)
                    .url(URL_BLINK_UPDATE_USER_INFO)
                    .post(formBody)
                    .build();

            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    ((AppCompatActivity) context).finish();
                }
            });
        }
    }

    /**
     * Writes the bitmap to a file through MediaUtils and uploads it as a JPEG multipart form. The
     * user gets no feedback either way: a failure is only logged, and a 2xx reply is ignored.
     */
    public void uploadProfileImage(String token, Bitmap image) {
        if ((token != null && !token.isEmpty()) &&
                (image != null)) {
            final File file = MediaUtils.getFileFromBitmap(context, image);
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            // When the bitmap could not be turned into a file, no request is built and the method
            // returns silently.
            if (file != null) {
                multipartBuilder.setType(MultipartBody.FORM)
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"apik\""),
                                RequestBody.create(null, apik)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"token\""),
                                RequestBody.create(null, token)
                        )
                        .addFormDataPart("file[]", file.getName(), RequestBody.create(MEDIA_TYPE_JPG, file));
                RequestBody requestBody = multipartBuilder.build();
                Request request = new Request.Builder()
                        .tag(TAG_UPLOAD_PROFILE_IMAGE)
                        .url(URL_BLINK_UPLOAD_PROFILE_IMAGE)
                        .post(requestBody)
                        .build();

                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException exp) {
                        Log.e(getClass().getName(), String.valueOf(exp));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns "locality, country" from the first geocoder match, e.g. "Cairo, Egypt", or null when
     * the lookup throws or finds nothing. Without a locality only the country is given.
     * getFromLocation blocks until the lookup ends.
     */
    public String getLocName(Context context, double lat, double lng) {
        String locname = null;

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks the geocoder for at most one match, so only addresses.get(0) is ever read
            // below.
            addresses = gcd.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null) {
            if (addresses.size() > 0) {
                locname = (addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() + ", " : "") + addresses.get(0).getCountryName();
            }
        }
        return locname;
    }

    /**
     * Publishes a post. It reads title and description from the activity's views, resolves a
     * location, adds one multipart part per file, and sends the form while a ProgressBar tracks
     * the upload. On a 2xx reply it shows a toast that depends on isVerified, logs an analytics
     * event, sets RESULT_OK and finishes the activity. isText lets a post go out when fileUris is
     * null.
     */
    public void postMedia(String token, String sectionId, List<Uri> fileUris, boolean isGalleryFile, Location lastLocation, final ProgressBar progressBar, boolean isText, boolean isVerified, GoogleApiClient googleApiClient) {
        // The fields are looked up in the context's layout, so context must be the activity that
        // shows post_title and post_description.
        EditText titleEditText = (EditText) ((AppCompatActivity) context).findViewById(R.id.post_title);
        final String title = titleEditText.getText().toString();
        EditText descriptionEditText = (EditText) ((AppCompatActivity) context).findViewById(R.id.post_description);
        final String description = descriptionEditText.getText().toString();
        // These zeros act as "no location"; the send check below requires both coordinates to be
        // non-zero.
        double latitude = 0;
        double longitude = 0;
        String locationResponse;
        String locname = null;
        // A Location passed in is used as is, and locname is looked up for it. Otherwise one is
        // read from the fused provider, which needs the fine-location permission and a connected
        // googleApiClient. Without the permission, it is requested and this call sends nothing,
        // since latitude and longitude stay 0.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            locname = getLocName(context, latitude, longitude);
        } else {
            // A location toast is shown on this path whether or not any provider is enabled. When
            // neither GPS nor network is enabled, the fused provider is never asked and the
            // coordinates stay 0.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationResponse = mResources.getString(R.string.alert_no_location);
            } else {
                locationResponse = mResources.getString(R.string.alert_aquiring_location);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // getLastLocation can return null, for example before any fix is known. In
                    // that case nothing is stored and the coordinates stay 0.
                    Location fusedLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (fusedLocation != null) {
                        latitude = fusedLocation.getLatitude();
                        longitude = fusedLocation.getLongitude();
                        locname = getLocName(context, latitude, longitude);
                        // The fresh fix is also saved as "lat,lng" under ARG_LAST_LOCATION, with
                        // commit so the value is written before the method goes on.
                        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                        editor.putString(ARG_LAST_LOCATION, latitude + COMMA + longitude);
                        editor.commit();
                    }
                } else {
                    ActivityCompat.requestPermissions((AppCompatActivity)context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_REQ_CODE);
                }
            }
            Toast.makeText(context, locationResponse, Toast.LENGTH_LONG).show();
        }
        // isEmpty is checked without trimming, so a title made only of spaces passes this check
        // and is sent. The else branch only flags fields that are blank after trimming.
        if (title != null &&
                description != null &&
                !title.isEmpty() &&
                !description.isEmpty() &&
                (latitude != 0 && longitude != 0) &&
                (token != null)) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            // One "gallery" part and one "file[]" part are added per URI that resolves to a real
            // path. URIs whose path lookup returns null are skipped without notice.
            if (fileUris != null && fileUris.size() > 0) {
                for (int i = 0; i < fileUris.size(); i++) {
                    String realFilePath = MediaUtils.getRealPathFromURI(context, fileUris.get(i));
                    if (realFilePath != null) {
                        File file = new File(realFilePath);
                        String contentType = context.getContentResolver().getType(fileUris.get(i));
                        // Unknown content types are uploaded as JPEG
                        MediaType mediaType = MEDIA_TYPE_JPG;
                        if (MEDIA_TYPE_JPG.toString().equals(contentType)) {
                            mediaType = MEDIA_TYPE_JPG;
                            // The analytics ids are overwritten for every recognised file, so with
                            // a photo followed by a video the video ids win. An unrecognised type
                            // leaves the ids from an earlier file or call as they were.
                            eventCategory = R.string.category_images;
                            if (isGalleryFile) {
                                eventAction = R.string.event_select_photo;
                            } else {
                                eventAction = R.string.event_take_photo;
                            }
                        } else if (MEDIA_TYPE_MP4.toString().equals(contentType)) {
                            mediaType = MEDIA_TYPE_MP4;
                            eventCategory = R.string.category_videos;
                            if (isGalleryFile) {
                                eventAction = R.string.event_select_video;
                            } else {
                                eventAction = R.string.event_take_video;
                            }
                        } else if (MEDIA_TYPE_3GP.toString().equals(contentType)) {
                            mediaType = MEDIA_TYPE_3GP;
                            eventCategory = R.string.category_videos;
                            if (isGalleryFile) {
                                eventAction = R.string.event_select_video;
                            } else {
                                eventAction = R.string.event_take_video;
                            }
                        }
                        // Each file's listener divides by that file's own length, so with several
                        // files the bar shows the share of the file being written, not of the
                        // whole request.
                        final long totalSize = file.length();
                        // Progress callbacks may come from the thread that writes the body, so bar
                        // updates are posted to the main looper, the only thread allowed to touch
                        // the view.
                        final Handler handler = new Handler(context.getMainLooper());
                        // A fresh holder per file gives the listener and the posted Runnable a
                        // shared mutable slot, which captured local variables cannot be.
                        final UploadData uploadData = new UploadData();
                        uploadData.progressValue = 0;
                        if (file != null) {
                            // Each file is preceded by a "gallery" part carrying isGalleryFile as
                            // the text "true" or "false".
                            multipartBuilder.addPart(
                                    Headers.of("Content-Disposition", "form-data; name=\"gallery\""),
                                    RequestBody.create(null, isGalleryFile + "")
                            ).addFormDataPart("file[]", file.getName(), new ProgressRequestBody(file, mediaType, new ProgressRequestBody.ProgressListener() {
                                @Override
                                public void transferred(long num) {
                                    // For example, 512000 of 2048000 bytes gives 0.25 times 100,
                                    // that is 25.0, stored as 25. The float cast keeps the
                                    // division from truncating to 0 before the multiply.
                                    final float progress = (float) num / (float) totalSize * 100;
                                    uploadData.progressValue = (int) progress;
                                    // The Runnable reads progressValue when it runs, not when it
                                    // is posted, so a burst of updates may all show the latest
                                    // value.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setProgress(uploadData.progressValue);
                                        }
                                    });
                                }
                            }));
                        }
                    }
                }
            }
            // The request is built when fileUris is non-null, even if it is empty or none of its
            // URIs resolved, or when fileUris is null and isText is true. With fileUris null and
            // isText false, nothing is sent and no message is shown.
            if ((isText && fileUris == null) || (fileUris != null)) {
                // MultipartBody keeps parts in the order added, so the file parts come first in
                // the body and the text fields follow.
                multipartBuilder.setType(MultipartBody.FORM)
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"apik\""),
                                RequestBody.create(null, apik)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"device\""),
                                RequestBody.create(null, DEVICE_ANDROID)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"token\""),
                                RequestBody.create(null, token)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"title\""),
                                RequestBody.create(null, title)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"title_ar\""),
                                RequestBody.create(null, title)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"status\""),
                                RequestBody.create(null, description)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"section\""),
                                RequestBody.create(null, sectionId)
                        )
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"loc\""),
                                RequestBody.create(null, latitude + COMMA + longitude)
                        );
                // locname is set only when the geocoder found a match.
                if (locname != null) {
                    multipartBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"locname\""),
                            RequestBody.create(null, locname)
                    );
                }
                RequestBody requestBody = multipartBuilder.build();
                final Request request = new Request.Builder()
                        .tag(TAG_POST)
                        .url(URL_BLINK_POST)
                        .post(requestBody)
                        .build();

                // The "posting" toast and the visible bar are shown before enqueue, on the calling
                // thread, and the bar is hidden again only on the success path.
                Toast.makeText(context, mResources.getString(R.string.posting), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.VISIBLE);

                // The text of the success toast depends on whether the poster is verified; it is
                // chosen here because the callback thread should not build toasts.
                String postResponse = isVerified ? mResources.getString(R.string.post_submitted_verified) : mResources.getString(R.string.post_submitted_unverified);
                final Toast doneToast = Toast.makeText(context, postResponse, Toast.LENGTH_LONG);
                final String errorResponse = mResources.getString(R.string.response_error);
                final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException exp) {
                        // On a network failure only a log line is written, so the bar stays
                        // visible and the activity stays open.
                        Log.e(getClass().getName(), String.valueOf(exp));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorToast.show();
                                }
                            });
                            throw new IOException("Unexpected code " + response);
                        }
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doneToast.show();
                                progressBar.setVisibility(View.GONE);
                                // Reads eventCategory and eventAction as they are now, which are
                                // the values left by the loop above unless another postMedia call
                                // on this handler changed them in between.
                                sendAnalyticsEvent(eventCategory, eventAction);
                                Intent resultIntent = new Intent();
                                ((AppCompatActivity) context).setResult(Activity.RESULT_OK, resultIntent);
                                ((AppCompatActivity) context).finish();
                            }
                        });
                    }
                });
            }
        } else {
            // Only blank fields get an error mark. When both fields are filled but the location is
            // missing or the token is null, neither field is marked and the location toast is the
            // only feedback.
            if (title == null || title.trim().equals("")) {
                titleEditText.setError(mResources.getString(R.string.field_empty));
            }
            if (description == null || description.trim().equals("")) {
                descriptionEditText.setError(mResources.getString(R.string.field_empty));
            }
        }
    }

    /**
     * isLiked is the post's current state: true sends the unlike call and false sends the like
     * call, both with the same form and tag. On a non-2xx status only the error toast is shown,
     * and a 2xx reply changes nothing in the UI.
     */
    public void likeFeedPost(String token, String postId, final boolean isLiked) {
        if ((token != null && !token.isEmpty()) &&
                (postId != null && !postId.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("id", postId)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_POST_LIKE)
                    .url(isLiked ? URL_BLINK_POST_UNLIKE : URL_BLINK_POST_LIKE)
                    .post(formBody)
                    .build();

            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * Reports a post with a reason, and sends nothing unless token, postId and reason are all
     * non-empty. On a 2xx reply the callback calls doneToast.show() directly, not through
     * runOnUiThread, while the error toast is posted to the UI thread.
     */
    public void reportFeedPost(String token, String postId, String reason) {
        if ((token != null && !token.isEmpty()) &&
                (postId != null && !postId.isEmpty()) &&
                (reason != null && !reason.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("id", postId)
                    .add("reason", reason)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_POST_REPORT)
                    .url(URL_BLINK_POST_REPORT)
                    .post(formBody)
                    .build();

            String reportResponse = mResources.getString(R.string.response_report);
            final Toast doneToast = Toast.makeText(context, reportResponse, Toast.LENGTH_LONG);
            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    doneToast.show();
                }
            });
        }
    }

    /**
     * isFollowed is the current state: true calls unfollow and false calls follow, each with the
     * user id under "userid". A 2xx reply gives no feedback, and any other status shows the error
     * toast.
     */
    public void followUser(String token, String userId, final boolean isFollowed) {
        if ((token != null && !token.isEmpty()) &&
                (userId != null && !userId.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("userid", userId)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_FOLLOW_USER)
                    .url(isFollowed ? URL_BLINK_UNFOLLOW_USER : URL_BLINK_FOLLOW_USER)
                    .post(formBody)
                    .build();

            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * Adds a comment to a feed post, and sends nothing unless token, feedId and content are
     * non-empty. The success toast text depends on isVerified. A 2xx reply shows it and finishes
     * the calling activity, and any other status keeps the activity open with the error toast.
     */
    public void postComment(String token, String feedId, String content, boolean isVerified) {
        if ((token != null && !token.isEmpty()) &&
                (feedId != null && !feedId.isEmpty()) &&
                (content != null && !content.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("feed", feedId)
                    .add("content", content)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_POST_COMMMENT)
                    .url(URL_BLINK_POST_COMMENT)
                    .post(formBody)
                    .build();

            String commentResponse = isVerified ? mResources.getString(R.string.response_comment_verified) : mResources.getString(R.string.response_comment);
            final Toast doneToast = Toast.makeText(context, commentResponse, Toast.LENGTH_LONG);
            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    doneToast.show();
                    ((AppCompatActivity) context).finish();
                }
            });
        }
    }

    /**
     * Sends a contact message, and sends nothing unless token, userId, subject and message are all
     * non-empty. A 2xx reply shows the confirmation toast and finishes the calling activity.
     */
    public void postContactMessage(String token, String userId, String subject, String message) {
        if ((token != null && !token.isEmpty()) &&
                (userId != null && !userId.isEmpty()) &&
                (subject != null && !subject.isEmpty()) &&
                (message != null && !message.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("subject", subject)
                    .add("userid", userId)
                    .add("message", message)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_CONTACT_US)
                    .url(URL_BLINK_CONTACT_US)
                    .post(formBody)
                    .build();

            String contactusResponse = mResources.getString(R.string.response_contactus);
            final Toast doneToast = Toast.makeText(context, contactusResponse, Toast.LENGTH_LONG);
            final String errorResponse = mResources.getString(R.string.response_error);
            final Toast errorToast = Toast.makeText(context, errorResponse, Toast.LENGTH_LONG);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorToast.show();
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    doneToast.show();
                    ((AppCompatActivity) context).finish();
                }
            });
        }
    }

    /**
     * Sends the chosen language code for the token, with no UI feedback. Nothing is sent when
     * either argument is null or empty. A failure is only logged, and a non-2xx status ends the
     * callback with an IOException.
     */
    public void updateLang(String token, String lang) {
        if ((token != null && !token.isEmpty()) &&
                (lang != null && !lang.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("lang", lang)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_LANG_UPDATE)
                    .url(URL_BLINK_LANG_UPDATE)
                    .post(formBody)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * Sends a location string and its display name for the token. Nothing is sent unless all three
     * are non-empty, so a location whose geocoder lookup returned null is never sent here. No UI
     * feedback follows either way.
     */
    public void updateLocation(String token, String location, String locname) {
        if ((token != null && !token.isEmpty()) &&
                (location != null && !location.isEmpty()) &&
                (locname != null && !locname.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("loc", location)
                    .add("locname", locname)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_LOC_UPDATE)
                    .url(URL_BLINK_LOC_UPDATE)
                    .post(formBody)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * isRegistered chooses the call: true unregisters the push token and false registers it. The
     * email goes in the "dname" field and the push token in "dtoken". Nothing is sent unless
     * email, token and gcmToken are all non-empty.
     */
    public void registerGcmToken(String token, String email, String gcmToken, boolean isRegistered) {
        if ((email != null && !email.isEmpty()) &&
                (token != null && !token.isEmpty()) &&
                (gcmToken != null && !gcmToken.isEmpty())) {
            RequestBody formBody = new FormBody.Builder()
                    .add("apik", apik)
                    .add("token", token)
                    .add("dname", email)
                    .add("dtoken", gcmToken)
                    .add("device", DEVICE_ANDROID)
                    .build();
            Request request = new Request.Builder()
                    .tag(TAG_SNS_REGISTER)
                    .url(isRegistered ? URL_BLINK_SNS_UNREGISTER : URL_BLINK_SNS_REGISTER)
                    .post(formBody)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                }
            });
        }
    }

    /**
     * Fetches the app-info list with a GET and, for entries that match this package, may show an
     * update dialog. The context parameter shadows the field and is the one used to compare
     * versions and show the dialog.
     */
    public void displayUpdateDialog(final Context context) {
        Request request = new Request.Builder()
                .tag(TAG_APP_INFO)
                .url(URL_APPS_INFO)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // A non-2xx status ends the callback here, before the body is parsed, so no
                    // dialog can appear.
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    // Any parse error, and anything thrown while the dialog is shown, is caught
                    // and logged, so a bad list never reaches the caller.
                    AppInfo[] items = gson.fromJson(response.body().string(), AppInfo[].class);
                    outputAppInfoMessage(context, items);
                } catch (Exception exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                }
            }
        });
    }

    /**
     * Shows one AppInfoDialogFragment for each entry that meets every condition, so two matching
     * entries would show two dialogs. A null or empty array does nothing.
     */
    private void outputAppInfoMessage(Context context, AppInfo[] items) {
        if (items != null && items.length > 0) {
            try {
                // A return of -1 counts as an unknown installed version, and the check below then
                // suppresses every dialog.
                int appVersion = DeviceUtils.getAppVersion(context);
                List<AppInfo> infos = Arrays.asList(items);
                for (AppInfo info : infos) {
                    // An entry applies only when its package name equals this app's. An entry with
                    // a null package name throws here, and the catch below ends the whole loop.
                    if (info.getPackageName().equals(context.getPackageName())) {
                        // For example, installed version 12 with an entry version 14, the update
                        // flag set and a non-empty message shows the dialog; an entry version 12
                        // or 11 shows nothing.
                        if (info.isUpdateUser() && appVersion != -1 && info.getVersion() > appVersion && info.getMessage() != null && !info.getMessage().equals("")) {
                            Bundle args = new Bundle();
                            args.putString(APP_INFO_MESSAGE, info.getMessage());
                            args.putString(APP_INFO_LINK, info.getAppLink());
                            AppInfoDialogFragment appInfoDialogFragment = new AppInfoDialogFragment();
                            appInfoDialogFragment.setArguments(args);
                            // Uses the framework FragmentManager of the activity, so context must
                            // be an AppCompatActivity.
                            appInfoDialogFragment.show(((AppCompatActivity) context).getFragmentManager(), "appinfo");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(getClass().getName(), "failed to output app info message");
            }
        }
    }

    /**
     * Sends one Google Analytics event whose category and action are the strings behind the two
     * resource ids. A failure is logged and never reaches the caller.
     */
    public void sendAnalyticsEvent(int categoryId, int actionId) {
        // The tracker is looked up with the application context, so the tracker does not depend on
        // which activity made this call.
        Tracker tracker = (new MainApplication()).getTracker(context.getApplicationContext(), MainApplication.TrackerName.APP_TRACKER);
        try {
            // The getString lookups run inside the try, so a resource id that does not resolve is
            // logged instead of thrown.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(mResources.getString(categoryId))
                    .setAction(mResources.getString(actionId))
                    .build());
        } catch (Exception e) {
            Log.e(getClass().getName(), "sending analytics event failed");
        }
    }

    /**
     * Mutable holder that lets a per-file progress listener hand its latest percentage to the
     * Runnable it posts to the main thread. postMedia reads and writes only progressValue, which
     * it sets to 0 before the upload starts.
     */
    private static class UploadData {
        boolean canceled;
        int progressValue = -1;
        int status;
    }

}
