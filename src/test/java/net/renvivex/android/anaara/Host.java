package net.renvivex.android.anaara;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.BlinkResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' one helper: starts the backend stand-in and routes the app's calls to it, waits for
 * the app's asynchronous work, and signs a user in the way AnaaraHandler.login stores one.
 */
public final class Host {
    public static final String APIK = "anaara-android-key";

    private Host() {
    }

    /** Starts a fresh backend stand-in and points the app's https and http calls at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start();
        server.routeHere();
        return server;
    }

    /**
     * Runs the main looper and gives OkHttp's threads time until the condition holds, for about
     * twenty seconds at most.
     */
    public static void await(String what, Callable<Boolean> condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Posts a form with the app's apik to the backend's /api/ path and returns the answer. */
    public static Response call(String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("apik", APIK).add("device", "android");
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder()
                .url("https://api.newsportal.example/api/" + path)
                .post(form.build())
                .build();
        return new OkHttpClient().newCall(request).execute();
    }

    /**
     * Registers a system account, signs it in on the server and stores the credentials in the
     * preference file as AnaaraHandler.login does. Returns the answer, whose credentials carry the
     * token and user id.
     */
    public static BlinkResponse signIn(Context context, String email, String name) throws IOException {
        call("register", "email", email, "password", "secret", "name", name, "logintype", "system").close();
        BlinkResponse answer;
        try (Response response = call("login", "email", email, "smtoken", "secret", "logintype", "system")) {
            answer = new Gson().fromJson(response.body().string(), BlinkResponse.class);
        }
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(AnaaraHandler.STATE_LOGGED_IN, true)
                .putString(AnaaraHandler.ARG_TOKEN, answer.getCredentials().getToken())
                .putString(AnaaraHandler.ARG_USER_ID, answer.getCredentials().getUserid())
                .putString(AnaaraHandler.ARG_USER_NAME, answer.getUser().getName())
                .putString(AnaaraHandler.ARG_USER_EMAIL, email)
                .commit();
        return answer;
    }
}
