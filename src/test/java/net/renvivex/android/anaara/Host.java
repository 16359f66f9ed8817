/*
 * Shared helpers for the Robolectric tests. A BackendServer is started and the app's OkHttp calls
 * are routed to it; the helpers then either drive that server directly with form and multipart
 * posts, or drive the app's screens through the main looper. Most UI helpers rely on await, which
 * alternates idling the main looper with short real sleeps so that callbacks finished on OkHttp's
 * background threads get delivered. signIn must run before any screen that reads the preference
 * file is opened. Server state is read only while holding the lock on server.state(), as holds
 * does.
 */
package net.renvivex.android.anaara;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.Post;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.State;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' one helper: starts the backend stand-in and routes the app's calls to it, waits for
 * the app's asynchronous work, signs a user in the way AnaaraHandler.login stores one, and takes
 * the steps many tests share (open a screen, pick a drawer item, pull a list down, make a post).
 */
public final class Host {
    /**
     * Sent as the apik field on every request built here; both the form and the multipart helper
     * add it first, followed by device=android.
     */
    public static final String APIK = "anaara-android-key";

    /**
     * Private because the class holds only static helpers.
     */
    private Host() {
    }

    /** Starts a fresh backend stand-in and points the app's https and http calls at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start();
        // Routing is set up only after start returns, so the server already exists when calls are
        // redirected to it; each test starts its own server and shuts it down in teardown.
        server.routeHere();
        return server;
    }

    /** Whether the server's state passes the check, read under its lock. */
    public static boolean holds(BackendServer server, Predicate<State> check) {
        // Locks the same object the tests synchronize on when they read or edit the state, so a
        // check never interleaves with those edits.
        synchronized (server.state()) {
            return check.test(server.state());
        }
    }

    /**
     * Runs the main looper and gives OkHttp's threads time until the condition holds, for about
     * twenty seconds at most.
     */
    public static void await(String what, Callable<Boolean> condition) {
        // Each round gives the looper 50 ms of clock time and then sleeps 20 ms of real time, so
        // the real wait is mostly 1000 × 20 ms = 20 s plus the time spent running tasks and
        // checks.
        for (int i = 0; i < 1000; i++) {
            // Advancing the main looper's clock runs posted and delayed UI work, including updates
            // that background callbacks post to the UI thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A null result counts as not yet true instead of throwing.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // An exception from the condition or from the sleep fails at once with the label
                // instead of being retried; an AssertionError thrown inside the condition is not
                // an Exception and passes through unwrapped.
                throw new AssertionError(what, e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Posts a form with the app's apik to the backend's /api/ path and returns the answer. */
    public static Response call(String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("apik", APIK).add("device", "android");
        // Fields are read as name, value pairs: call("login", "email", e, "smtoken", s) adds
        // email=e and smtoken=s after apik and device. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // The host is fixed and reaches the test server only through the routing set up in
        // startBackend.
        Request request = new Request.Builder()
                .url("https://api.newsportal.example/api/" + path)
                .post(form.build())
                .build();
        // The caller owns the Response and must close it; the tests close the ones they do not
        // read.
        return new OkHttpClient().newCall(request).execute();
    }

    /** A text post by the token's user in Local, at Dubai. */
    public static Post post(String token, String title) throws IOException {
        // No file types are passed, so the multipart form carries only text parts.
        return post(token, title, "sec-local", "25.2,55.3");
    }

    /** A post through feed-post's multipart form, as PostActivity sends it, with one 8x8 PNG per file type. */
    public static Post post(String token, String title, String section, String loc, String... fileTypes) throws IOException {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Same name, value pairing as call; status is derived from the title, so "Road works"
        // gives "Road works, seen today".
        String[] fields = {"apik", APIK, "device", "android", "token", token, "title", title,
                "status", title + ", seen today", "section", section, "loc", loc, "locname", "Dubai, UAE"};
        for (int i = 0; i < fields.length; i += 2) form.addFormDataPart(fields[i], fields[i + 1]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A single blank 8x8 RGB image is encoded once, and its bytes are reused for every file
        // part.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        for (String type : fileTypes) {
            // Each type becomes one file[] part with that media type, so passing "image/png" and
            // "image/jpeg" sends two parts that hold the same PNG bytes.
            form.addFormDataPart("file[]", "f", RequestBody.create(MediaType.parse(type), png.toByteArray()));
        }
        Request request = new Request.Builder()
                .url("https://api.newsportal.example/api/feed-post")
                .post(form.build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A failed status fails the test before the body is parsed; the try-with-resources
            // block closes the answer either way.
            assertTrue(response.isSuccessful());
            return new Gson().fromJson(response.body().string(), Post.class);
        }
    }

    /**
     * Registers a system account, signs it in on the server and stores the credentials in the
     * preference file as AnaaraHandler.login does. Returns the answer, whose credentials carry the
     * token and user id.
     */
    public static BlinkResponse signIn(Context context, String email, String name) throws IOException {
        // The register answer is closed unread; only the login answer is used.
        call("register", "email", email, "password", "secret", "name", name, "logintype", "system").close();
        BlinkResponse answer;
        // The password goes in as smtoken with logintype system, matching what register was sent.
        try (Response response = call("login", "email", email, "smtoken", "secret", "logintype", "system")) {
            answer = new Gson().fromJson(response.body().string(), BlinkResponse.class);
        }
        // commit writes synchronously, so a screen opened right after reads this user. Each call
        // overwrites the previous sign-in's values, which is why the later of two sign-ins becomes
        // the device's user.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(AnaaraHandler.STATE_LOGGED_IN, true)
                .putString(AnaaraHandler.ARG_TOKEN, answer.getCredentials().getToken())
                .putString(AnaaraHandler.ARG_USER_ID, answer.getCredentials().getUserid())
                .putString(AnaaraHandler.ARG_USER_NAME, answer.getUser().getName())
                .putString(AnaaraHandler.ARG_USER_EMAIL, email)
                .commit();
        return answer;
    }

    /** The intent AnaaraHandler.login opens MainActivity with, for that sign-in's answer. */
    public static Intent home(BlinkResponse me, String email, boolean newUser) {
        // Token and user id come from the credentials, and name, picture, verification and
        // creation time come from the user. The email is passed in separately because it is not
        // read from the answer.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("token", me.getCredentials().getToken()).putExtra("user_id", me.getCredentials().getUserid())
                .putExtra("user_name", me.getUser().getName()).putExtra("user_pic", me.getUser().getProfileImage())
                .putExtra("user_email", email).putExtra("is_home", true).putExtra("is_new_user", newUser)
                .putExtra("user_is_verified", me.getUser().isVerified())
                .putExtra("user_profile_age", me.getUser().getCreatedAt());
    }

    /** Opens the screen the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The class is loaded by name from the intent's component, so a recorded intent can be
        // opened without the caller naming it. The cast is unchecked, so a wrong T fails only at
        // the caller's assignment.
        Class<T> screen = (Class<T>) ReflectionHelpers.loadClass(Host.class.getClassLoader(), name);
        // setup drives create, start, resume and visibility, so the screen's views and start-up
        // requests exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen the activity started last. */
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the recorded intent; if none was recorded, start fails
        // with a NullPointerException on getComponent.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Picks a drawer item through the NavigationView's own listener; returns the intent it started. */
    public static Intent drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction goes through the menu's callback, which is the NavigationView's
        // item listener, so the activity reacts as it would to a tap.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The row at that position, scrolled onto the screen once the list has it. */
    public static View row(RecyclerView list, int position) {
        await("row " + position, () -> {
            // The scroll is requested only once the adapter holds more items than the position;
            // each await round then lets layout bind that row.
            if (list.getAdapter().getItemCount() > position) list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // await has just seen this holder, so the second lookup finds it.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Right after a request: for a second, with the UI thread kept still, the adapter keeps the row
     * count the list was last told of. An answer that arrives meanwhile waits for the UI thread.
     */
    public static void rowsWaitForTheUiThread(RecyclerView list) throws InterruptedException {
        // Takes a snapshot of the current count; fifty 20 ms sleeps, without idling the looper,
        // make up the one second.
        int told = list.getAdapter().getItemCount();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            // Nothing here runs the main looper, so any change in the count would have to come
            // from a background thread touching the adapter.
            assertEquals(told, list.getAdapter().getItemCount());
        }
    }

    /** The text of that view within the parent. */
    public static String text(View parent, int id) {
        // The id must name a TextView or a subclass of it, or the cast throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The user's finger pulls the list down from its top. The spinner's animation ends in View.draw,
     * which Robolectric never runs: once it is over, end it as drawing would; that calls the listener.
     */
    public static void pullDown(SwipeRefreshLayout view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            // Asking for row 0 of each RecyclerView child waits until the list has loaded and sits
            // at its top before the gesture starts.
            if (view.getChildAt(i) instanceof RecyclerView) row((RecyclerView) view.getChildAt(i), 0);
        }
        // All events share the down time t, and event times advance by y ms, so the gesture spans
        // 700 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves from y=60 to y=610 in steps of 50, then releases at 650: a drag of 600 pixels from
        // the down point at y=50.
        for (int y = 60; y <= 650; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        // Fails here if the drag did not put the layout into its refreshing state.
        assertTrue(view.isRefreshing());
        View spinner = ReflectionHelpers.getField(view, "mCircleView");
        await("spinner", () -> spinner.getAnimation() == null);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
    }

    /** Grants the location permission and sets the device's last GPS fix. */
    public static void fix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted first, so code that checks ACCESS_FINE_LOCATION before reading
        // the location finds it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known location is set; no location updates are delivered.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
