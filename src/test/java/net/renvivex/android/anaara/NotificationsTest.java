/*
 * Robolectric tests of the notifications screen, push message handling, push registration and the
 * settings screen, each run against a fresh BackendServer. setUp signs in two users and makes one
 * post, so the later sign-in owns the device, and the post exists for the other user to act on.
 * Each test creates notifications by calling the server's API as the other user, then checks what
 * the app shows and which screen a tap opens. Server state is read or edited only inside
 * synchronized blocks on server.state(). The private helpers at the end open the home screen,
 * deliver a push through the broadcast receiver path, and run the registration service the app
 * last started.
 */
package net.renvivex.android.anaara;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.service.AnaaraGcmListenerService;
import net.renvivex.android.anaara.service.AnaaraInstanceIDListenerService;
import net.renvivex.android.anaara.service.RegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import backend.BackendServer;
import backend.State;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications list, push messages, push registration, settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Recreated in setUp for every test, so no test sees another test's server, users or post.
     */
    private BackendServer server;
    private Application app;
    private BlinkResponse bob;
    private BlinkResponse ann;
    private String postId;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Bob signs in first, so Ann is the one signed in on the device.
        bob = Host.signIn(app, "bob@example.com", "Bob");
        ann = Host.signIn(app, "ann@example.com", "Ann");
        // This post is the target of the likes, comments and reports that the tests make.
        postId = Host.post(token(ann), "Road works").getId();
    }

    @After
    public void tearDown() throws Exception {
        // Shuts the server down so the next setUp starts a new one.
        server.shutdown();
    }

    @Test
    public void notificationsListShowsOthersActionsAndOpensTheirTargets() throws Exception {
        // Three actions by the other user, each of which leaves a notification for the post's
        // owner; the list below shows four rows, the fourth being an assignment that these calls
        // do not make.
        Host.call("like/feed", "token", token(bob), "id", postId).close();
        Host.call("comment-add", "token", token(bob), "feed", postId, "content", "Thanks").close();
        Host.call("follow-user", "token", token(bob), "userid", id(ann)).close();

        // Returns the intent for the notifications screen without opening it.
        Intent open = Host.drawer(main(ann), R.id.navigation_item_5);
        NotificationsActivity screen;
        synchronized (server.state()) {  // the answer waits until the screen is up
            screen = Host.start(open);
        }
        RecyclerView rows = screen.findViewById(R.id.recycler_view_notifications);
        // The answer is in, but the list changes only when the UI thread runs and tells the RecyclerView.
        OkHttpClient calls = ReflectionHelpers.getField(rows.getAdapter(), "okHttpClient");
        for (int i = 0; i < 1000 && calls.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
        // The looper has not been idled yet, so the count is still zero even though the answer is
        // in.
        assertEquals(0, rows.getAdapter().getItemCount());
        // await idles the looper, which applies the answer; four laid-out children means every row
        // has been bound.
        Host.await("4 rows", () -> rows.getChildCount() == 4);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_notifications).getVisibility());
        // Rows come newest first: the follow, made last, is row 0 and opens the follower's
        // profile.
        row(screen, rows, 0, "Bob started following you", ProfileActivity.class, "param_type_val", id(bob));
        row(screen, rows, 1, "Bob commented on your post", PostDetailActivity.class, "post_id", postId);
        row(screen, rows, 2, "Bob liked your post", PostDetailActivity.class, "post_id", postId);
        // The expected text has no name part, so this row's user_name view is empty.
        Intent feed = row(screen, rows, 3, "gave you a new assignment", MainActivity.class, "section_id", "asg-traffic");
        assertTrue(feed.getBooleanExtra("is_assignment", false));

        // Pull to refresh shows a newer one.
        Host.call("report-abuse", "token", token(bob), "id", postId, "reason", "spam").close();
        Host.pullDown(screen.findViewById(R.id.swipe_refresh_layout_notifications));
        // Also waiting for no pending layout request makes getChildAt(0) the new row rather than a
        // stale view.
        Host.await("5 rows", () -> rows.getAdapter().getItemCount() == 5 && !rows.isLayoutRequested());
        row(screen, rows, 0, "Bob reported your post", PostDetailActivity.class, "post_id", postId);
        synchronized (server.state()) {
            // The server holds five notifications for the post owner, one for each row.
            assertEquals(5, server.state().notifications.stream().filter(n -> n.userId.equals(id(ann))).count());
        }
    }

    @Test
    public void notificationsErrorAnswerStopsTheSpinner() throws Exception {
        MainActivity main = main(ann);
        // Renewing the token on the server makes the token stored at sign-in stale, so the
        // screen's request gets an error answer.
        Host.call("token-renew", "token", token(ann)).close();  // the stored token is no longer valid
        NotificationsActivity screen = Host.start(Host.drawer(main, R.id.navigation_item_5));
        View spinner = screen.findViewById(R.id.progress_notifications);
        // The spinner is hidden on the error path too, not only after a successful load.
        Host.await("spinner hidden", () -> spinner.getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view_notifications)).getChildCount());

        // Pulling the empty list down asks again and ends its spinner.
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout_notifications);
        // pullDown first waits for row 0, which an empty list never has, so here the refresh is
        // started by hand through the layout's private listener.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Host.await("refresh ended", () -> !swipe.isRefreshing());
    }

    @Test
    public void notificationWithoutItsUserOpensThePostForTheViewer() throws Exception {
        Host.call("like/feed", "token", token(bob), "id", postId).close();
        Host.call("follow-user", "token", token(bob), "userid", id(ann)).close();
        synchronized (server.state()) {  // Bob's account is gone
            // Every stored notification loses its sender, including the assignment's.
            server.state().notifications.forEach(n -> n.fromId = null);
        }
        NotificationsActivity screen = Host.start(Host.drawer(main(ann), R.id.navigation_item_5));
        RecyclerView rows = screen.findViewById(R.id.recycler_view_notifications);
        // The three rows are the follow, the like and the assignment.
        Host.await("3 rows", () -> rows.getChildCount() == 3);
        shadowOf(screen).clearNextStartedActivities();  // the home screen's location permission request
        // Row 0 is the follow; with no sender, tapping it starts nothing.
        rows.getChildAt(0).findViewById(R.id.user_action).performClick();  // no profile to open
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The like row still opens the post, and its user_id extra is the viewer's own id, since
        // there is no sender.
        assertEquals(id(ann), row(screen, rows, 1, "liked your post", PostDetailActivity.class, "post_id", postId)
                .getStringExtra("user_id"));
    }

    @Test
    public void pushMessageNotifiesAndOpensThePostProfileOrAssignment() throws Exception {
        // Creates the like and follow records that deliver looks up by action.
        Host.call("like/feed", "token", token(bob), "id", postId).close();
        Host.call("follow-user", "token", token(bob), "userid", id(ann)).close();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        android.app.Notification shown = deliver(manager, "like");
        // Opens the screen that the notification's pending intent would start.
        PostDetailActivity detail = Host.start(shadowOf(shown.contentIntent).getSavedIntent());
        Host.await("post shown", () -> detail.findViewById(R.id.post_title) != null);
        assertEquals("Road works", ((TextView) detail.findViewById(R.id.post_title)).getText().toString());
        // The follow control is hidden because the viewer is the post's author.
        assertEquals(View.GONE, detail.findViewById(R.id.follow_user).getVisibility());  // Ann's own post
        // A later message about another post opens that post, not the one still pending.
        Host.call("comment-add", "token", token(bob), "feed", Host.post(token(ann), "Bridge open").getId(), "content", "Good").close();
        Intent post = shadowOf(deliver(manager, "comment").contentIntent).getSavedIntent();
        // The intent carries the post itself as a serializable extra.
        assertEquals("Bridge open", ((Post) post.getSerializableExtra("post_item")).getTitle());

        Intent profile = shadowOf(deliver(manager, "follow").contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(bob), profile.getStringExtra("param_type_val"));
        // The assignment notification opens the home screen with its section.
        Intent feed = shadowOf(deliver(manager, "assigned").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("asg-traffic", feed.getStringExtra("section_id"));

        // A message of another kind is shown with no screen to open.
        synchronized (server.state()) {
            // A record with an action that has no target screen, added by hand under the lock so
            // deliver can find it by that action.
            State.NotificationRec n = new State.NotificationRec();
            n.userId = id(ann);
            n.action = "welcome";
            n.title = "Glad you joined";
            server.state().notifications.add(n);
        }
        // A null content intent means tapping the notification opens nothing.
        assertNull(deliver(manager, "welcome").contentIntent);
    }

    @Test
    public void pushRegistrationFromNewUserAndTokenRefresh() throws Exception {
        // A new user's home screen is expected to start the registration service, whose start
        // intent runRegistration then consumes.
        main(ann);  // a new user
        runRegistration();
        awaitDevice(ann);

        // A token refresh registers again for whoever is signed in now.
        BlinkResponse cy = Host.signIn(app, "cy@example.com", "Cy");
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        // Checks that the manifest maps the InstanceID action to the app's listener service.
        assertEquals(AnaaraInstanceIDListenerService.class.getName(), app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // The listener's start is expected to start RegistrationIntentService again for the
        // current preference values.
        Robolectric.buildService(AnaaraInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        runRegistration();
        // awaitDevice requires exactly one device, so the refresh must have replaced the first
        // user's registration rather than added a second one.
        awaitDevice(cy);
    }

    @Test
    public void settingsEditsNameAndSwitchesNotifications() throws Exception {
        MainActivity main = main(ann);
        runRegistration();
        awaitDevice(ann);

        // The menu path is checked only for its intent; the screen itself is opened from the
        // drawer below.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent fromMenu = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), fromMenu.getComponent().getClassName());
        assertEquals(token(ann), fromMenu.getStringExtra("token"));

        SettingsActivity screen = Host.start(Host.drawer(main, R.id.navigation_item_6));
        // SettingsFragment is a framework Fragment, so it is found through getFragmentManager in
        // the settings container.
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager().findFragmentById(R.id.settings_container);
        SwitchPreference notifications = (SwitchPreference) settings.findPreference("notifications_enable");
        // Turning the switch off must remove the device on the server; await polls until the
        // device list is empty.
        notifications.setChecked(false);
        Host.await("device dropped", () -> Host.holds(server, st -> st.devices.isEmpty()));
        // Turning it back on starts a new registration, which runRegistration consumes.
        notifications.setChecked(true);
        runRegistration();
        awaitDevice(ann);

        ((EditTextPreference) settings.findPreference("edit_profile_name")).setText("Ann Lee");
        Host.await("name changed", () -> Host.holds(server,
                st -> st.users.stream().anyMatch(u -> u.id.equals(id(ann)) && u.name.equals("Ann Lee"))));
        // The screen is expected to finish itself once the name is saved.
        Host.await("settings closed", screen::isFinishing);
    }

    private static String token(BlinkResponse user) {
        return user.getCredentials().getToken();
    }

    private static String id(BlinkResponse user) {
        return user.getCredentials().getUserid();
    }

    /** MainActivity with the extras AnaaraHandler.login puts. */
    private static MainActivity main(BlinkResponse me) {
        // The email is fixed; is_new_user comes from the server's answer for that user.
        return Host.start(Host.home(me, "ann@example.com", me.getUser().isNewUser()));
    }

    /** Checks a row's text, taps its action and returns the intent it started. */
    private static Intent row(NotificationsActivity screen, RecyclerView rows, int i, String text,
                              Class<?> target, String key, String value) {
        View row = rows.getChildAt(i);
        // The user_name and user_action texts are joined with nothing in between and must equal
        // the expected sentence.
        assertEquals(text, Host.text(row, R.id.user_name) + Host.text(row, R.id.user_action));
        // Only the action text is tapped; getNextStartedActivity consumes the intent, so the next
        // row's check sees its own.
        row.findViewById(R.id.user_action).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(key));
        return next;
    }

    /** Delivers the server's push for Ann's notification with this action; returns what is shown. */
    private android.app.Notification deliver(NotificationManager manager, String action) {
        State.NotificationRec n;
        synchronized (server.state()) {
            // findFirst().get() throws if no notification with that action exists for the
            // signed-in user.
            n = server.state().notifications.stream()
                    .filter(x -> x.userId.equals(id(ann)) && x.action.equals(action)).findFirst().get();
        }
        // server.push builds the message and params fields for that record; both are copied into
        // the broadcast below.
        Map<String, String> push = server.push(n);
        // Clearing first makes size() == 1 below mean this delivery's notification.
        manager.cancelAll();
        // Play services hands the message to the app's receiver, which starts the app's listener.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "sender").putExtra("message", push.get("message")).putExtra("params", push.get("params")));
        // Idling the looper delivers the broadcast to the receiver, which records the service
        // start that is read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AnaaraGcmListenerService.class.getName(), start.getComponent().getClassName());
        // The listener service is run directly; await then gives its background work time to post
        // the notification.
        Robolectric.buildService(AnaaraGcmListenerService.class, start).create().startCommand(0, 1);
        Host.await("notification", () -> shadowOf(manager).size() == 1);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification's text must be the push message.
        assertEquals(push.get("message"), shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        return shown;
    }

    /** Runs the RegistrationIntentService start that the app made last. */
    private void runRegistration() {
        // Consumes the latest started service; if none was started since the last call,
        // getComponent fails with a NullPointerException.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
    }

    /** Waits until the server's one device is this user's, with the push token the app keeps. */
    private void awaitDevice(BlinkResponse user) {
        // Requires exactly one device, so a stale registration left behind also fails the wait.
        Host.await("device of " + id(user), () -> Host.holds(server,
                st -> st.devices.size() == 1 && st.devices.get(0).userId.equals(id(user))));
        synchronized (server.state()) {
            // The token the app stores under gcm_token in the default preferences must equal the
            // token the server holds.
            assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", null),
                    server.state().devices.get(0).token);
        }
    }
}
