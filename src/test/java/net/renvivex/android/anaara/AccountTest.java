/*
 * Robolectric tests of the account flows, run against a local backend that each test starts and
 * shuts down. Each test checks both the app's shared preferences and the users and tokens the
 * backend has recorded. Helpers read backend state while holding a lock on server.state(), take
 * the next activity the app starts, and type into EditText fields or read their errors; one helper
 * counts analytics hits. tearDown clears the FacebookSdk signed-in user, so one test's social
 * sign-in can't leak into the next.
 */
package net.renvivex.android.anaara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Year;

import backend.BackendServer;
import backend.State;

import static net.renvivex.android.anaara.handler.AnaaraHandler.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, sign in, sign up, complete profile, terms, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setSignedInUser from the social sign-in tests before the backend stops.
        FacebookSdk.setSignedInUser(null, null, null);
        server.shutdown();
    }

    /**
     * The preference file holding STATE_LOGGED_IN, ARG_TOKEN and the user fields; tests both seed
     * it and check it.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Waits for the next started activity, checks its class and returns its intent. */
    private Intent started(Class<?> activity) {
        // The one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes each intent from the queue as it returns it.
        Intent[] next = new Intent[1];
        Host.await(activity.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Compares full class names, so a same-named class in another package would fail.
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private State.UserRec user(String email) {
        // Synchronizes on server.state(), as every backend read in these tests does; returns null
        // when no user has that email.
        synchronized (server.state()) {
            return server.state().users.stream().filter(u -> email.equals(u.email)).findFirst().orElse(null);
        }
    }

    private State.UserRec tokenOwner(String token) {
        synchronized (server.state()) {
            // tokens maps each token to its owner, so a token missing from the map gives null; the
            // renewal test uses this to show the old token was dropped.
            return server.state().tokens.get(token);
        }
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private long firstRuns(Tracker tracker) {
        // Counts hits whose event category (&ec) is "App run" and whose action (&ea) is "First
        // run".
        return tracker.getSentHits().stream().filter(h -> "App run".equals(h.get("&ec")) && "First run".equals(h.get("&ea"))).count();
    }

    @Test
    public void launchShowsYearSendsFirstRunOnceAndOpensLoginWhenSignedOut() {
        Tracker tracker = ((MainApplication) app).getTracker(app, MainApplication.TrackerName.APP_TRACKER);
        // A baseline count, so the check below is relative to whatever hits the shared tracker
        // already holds.
        long before = firstRuns(tracker);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(app.getString(R.string.copyright) + " " + Year.now().getValue(),
                ((TextView) launcher.findViewById(R.id.copyright_text)).getText().toString());
        started(LoginActivity.class);
        // A second launch must also open login but add no first-run hit, giving before + 1 and not
        // before + 2.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        started(LoginActivity.class);
        assertEquals(before + 1, firstRuns(tracker));
        // Launching while signed out must not create any token on the backend.
        assertTrue(Host.holds(server, st -> st.tokens.isEmpty()));
    }

    @Test
    public void launchRenewsStoredTokenThenOpensMain() throws Exception {
        String old = Host.signIn(app, "rena@example.com", "Rena").getCredentials().getToken();
        // The launcher is expected to swap the stored token: the new one differs from the old, the
        // old one has no owner any more, and the new one belongs to the same email.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent intent = started(MainActivity.class);
        String token = prefs().getString(ARG_TOKEN, null);
        assertNotEquals(old, token);
        assertNull(tokenOwner(old));
        assertEquals("rena@example.com", tokenOwner(token).email);
        // The main screen's drawer header then shows the signed-in user's name.
        NavigationView drawer = Host.start(intent).findViewById(R.id.navigation_drawer);
        assertEquals("Rena", Host.text(drawer.getHeaderView(0), R.id.profile_name));
    }

    @Test
    public void launchWithRefusedRenewalLogsOutToLogin() {
        // Seeds a signed-in state whose token this fresh backend never issued; commit writes
        // synchronously, so the launcher reads these values.
        prefs().edit().putBoolean(STATE_LOGGED_IN, true).putString(ARG_TOKEN, "stale-token")
                .putString(ARG_USER_EMAIL, "gone@example.com").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        started(LoginActivity.class);
        assertTrue(launcher.isFinishing());
        // The default true makes a missing key fail as well, so logout must write false
        // explicitly.
        assertFalse(prefs().getBoolean(STATE_LOGGED_IN, true));
    }

    @Test
    public void systemSignInStoresTokenAndOpensMain() throws Exception {
        // Registers the account through a direct backend call, so only the sign-in screen is
        // exercised; the result is closed right away.
        Host.call("register", "email", "sam@example.com", "password", "pw1", "name", "Sam").close();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, "sam@example.com");
        type(login, R.id.login_password, "pw1");
        login.findViewById(R.id.sign_in_button).performClick();
        Intent main = started(MainActivity.class);
        // Login finishes only after main has been started.
        Host.await("login closed", login::isFinishing);
        String token = prefs().getString(ARG_TOKEN, null);
        // The same token has to reach both the preferences and the main intent's ARG_TOKEN extra.
        assertEquals(token, main.getStringExtra(ARG_TOKEN));
        assertEquals("Sam", prefs().getString(ARG_USER_NAME, null));
        assertTrue(prefs().getBoolean(STATE_LOGGED_IN, false));
        assertEquals("sam@example.com", tokenOwner(token).email);
        // The stored user id must match the id of the backend user who owns the token.
        assertEquals(tokenOwner(token).id, prefs().getString(ARG_USER_ID, null));
    }

    @Test
    public void signInMarksEmptyFieldsAndToastsAWrongPassword() throws Exception {
        Host.call("register", "email", "sam@example.com", "password", "pw1", "name", "Sam").close();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are empty, so the click must mark both with field_empty.
        login.findViewById(R.id.sign_in_button).performClick();
        String empty = app.getString(R.string.field_empty);
        assertEquals(empty, error(login, R.id.login_email));
        assertEquals(empty, error(login, R.id.login_password));

        type(login, R.id.login_email, "sam@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password yields exactly one response_error toast, leaves login open, starts
        // nothing and issues no token.
        Host.await("error toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.response_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Host.holds(server, st -> st.tokens.isEmpty()));
    }

    @Test
    public void facebookSignInOnlyForTheSignedInAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_button).performClick();
        // With no FacebookSdk user set the click must start nothing; idling the main looper first
        // runs any posted work, so the null check isn't made too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        FacebookSdk.setSignedInUser("fb-42", "Fay", "fay@example.com");
        login.findViewById(R.id.facebook_button).performClick();
        started(MainActivity.class);
        Host.await("login closed", login::isFinishing);
        State.UserRec fay = tokenOwner(prefs().getString(ARG_TOKEN, null));
        // The backend record must carry the social login type, the social id, the name and the
        // email given to setSignedInUser.
        assertEquals("facebook", fay.loginType);
        assertEquals("fb-42", fay.smId);
        assertEquals("Fay", fay.name);
        assertEquals("fay@example.com", fay.email);
    }

    @Test
    public void signUpRegistersAnAccountThatCanSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up_button).performClick();
        SignUpActivity signUp = Host.start(started(SignUpActivity.class));
        signUp.findViewById(R.id.sign_up_submit).performClick();
        String empty = app.getString(R.string.field_empty);
        assertEquals(empty, error(signUp, R.id.sign_up_email));
        assertEquals(empty, error(signUp, R.id.sign_up_password));
        assertEquals(empty, error(signUp, R.id.sign_up_name));
        // Submitting empty fields marks all three and creates no user.
        assertNull(user("nina@example.com"));

        type(signUp, R.id.sign_up_email, "nina@example.com");
        type(signUp, R.id.sign_up_password, "pw2");
        type(signUp, R.id.sign_up_name, "Nina");
        signUp.findViewById(R.id.sign_up_submit).performClick();
        // Sign-up finishes back onto the login activity built at the start, which is reused to
        // sign in with the new account.
        Host.await("sign-up screen closed", signUp::isFinishing);
        assertEquals("Nina", user("nina@example.com").name);
        type(login, R.id.login_email, "nina@example.com");
        type(login, R.id.login_password, "pw2");
        login.findViewById(R.id.sign_in_button).performClick();
        started(MainActivity.class);
    }

    @Test
    public void facebookProfileWithoutNameCompletesTheProfile() {
        // A social profile with a null name must route to profile completion instead of main.
        FacebookSdk.setSignedInUser("fb-7", null, "noname@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_button).performClick();
        Intent intent = started(SignUpActivity.class);
        // SignUpActivity is reused with URL_BLINK_UPDATE_USER as its sections URL and the password
        // field hidden, and the backend record already exists with no name.
        assertEquals(URL_BLINK_UPDATE_USER, intent.getStringExtra(ARG_SECTIONS_URL));
        SignUpActivity signUp = Host.start(intent);
        assertEquals(View.GONE, signUp.findViewById(R.id.sign_up_password).getVisibility());
        assertNull(user("noname@example.com").name);

        type(signUp, R.id.sign_up_name, "Nora");
        signUp.findViewById(R.id.sign_up_submit).performClick();
        Host.await("profile completed", signUp::isFinishing);
        // After submit the name is on the backend, so the next social sign-in goes straight to
        // main.
        assertEquals("Nora", user("noname@example.com").name);
        // Signing in again goes home.
        login.findViewById(R.id.facebook_button).performClick();
        started(MainActivity.class);
    }

    private MainActivity newUserMain(String token) {
        // Mimics a first login: ARG_IS_NEW_USER true plus the token.
        Intent intent = new Intent(app, MainActivity.class).putExtra(ARG_IS_NEW_USER, true).putExtra(ARG_TOKEN, token);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private AlertDialog terms(MainActivity main) {
        // The terms dialog is a DialogFragment tagged "conditions"; null means it was not shown.
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("conditions");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void newUserAgreesToTermsOnce() throws Exception {
        String token = Host.signIn(app, "tess@example.com", "Tess").getCredentials().getToken();
        AlertDialog dialog = terms(newUserMain(token));
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handlers finish before the agree preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean(app.getString(R.string.agree), false));
        // Once agree is stored, a second new-user launch shows no terms dialog, and the backend
        // keeps declined false.
        assertNull(terms(newUserMain(token)));
        assertFalse(user("tess@example.com").declined);
    }

    @Test
    public void newUserDecliningTermsIsLoggedOutToLogin() throws Exception {
        String token = Host.signIn(app, "dora@example.com", "Dora").getCredentials().getToken();
        MainActivity main = newUserMain(token);
        // Declining must log out to login, clear STATE_LOGGED_IN, leave agree unset, and report
        // the decline to the backend.
        terms(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        started(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean(STATE_LOGGED_IN, true));
        assertFalse(prefs().getBoolean(app.getString(R.string.agree), false));
        // The backend flag is checked last because it is awaited, not read once.
        Host.await("decline reached the server", () -> user("dora@example.com").declined);
    }

    @Test
    public void drawerLogoutOpensLoginAndLaunchStaysSignedOut() throws Exception {
        String token = Host.signIn(app, "lou@example.com", "Lou").getCredentials().getToken();
        // Offline, so the location client never connects.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Built with no intent extras, unlike newUserMain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer item 9 is expected to start login, finish main and clear STATE_LOGGED_IN.
        assertEquals(LoginActivity.class.getName(), Host.drawer(main, R.id.navigation_item_9).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean(STATE_LOGGED_IN, true));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        started(LoginActivity.class);
        // Logout clears only local state: the backend still maps the token to the same user.
        assertEquals("lou@example.com", tokenOwner(token).email);
    }
}
