/*
 * Robolectric tests of screens reached from the main activity's drawer and of background work that
 * main starts, each against a freshly started local backend. main builds MainActivity from the
 * intent Host.home returns; user finds the signed-in user's backend record by id under the state
 * lock; get fetches a URL over HTTP and requires status 200. Assertions compare what the screens
 * show or send with the backend's recorded state.
 */
package net.renvivex.android.anaara;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.State;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms page, contact us, the update offer, language and location, the profile picture upload. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** MainActivity as login starts it, for a user who has agreed to the terms. */
    private ActivityController<MainActivity> main(BlinkResponse who) {
        // setup runs the activity through create, start and resume, so work started on resume is
        // already under way when the controller comes back.
        return Robolectric.buildActivity(MainActivity.class, Host.home(who, null, false)).setup();
    }

    private State.UserRec user(BlinkResponse who) {
        synchronized (server.state()) {
            // A linear scan matching the user id held in the sign-in credentials; null if no
            // record matches.
            for (State.UserRec u : server.state().users) {
                if (u.id.equals(who.getCredentials().getUserid())) return u;
            }
            return null;
        }
    }

    private static byte[] get(String url) throws Exception {
        // try-with-resources closes the response; the status is checked before the body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().bytes();
        }
    }

    @Test
    public void termsPageLoadsTheServedTerms() throws Exception {
        MainActivity main = main(Host.signIn(app, "tess@example.com", "Tess")).get();
        TermsActivity terms = Host.start(Host.drawer(main, R.id.navigation_item_7));

        // Reads the URL last handed to the WebView's shadow, not any rendered page.
        String url = shadowOf((WebView) terms.findViewById(R.id.terms_webview)).getLastLoadedUrl();
        assertEquals(AnaaraHandler.URL_BLINK_TERMS, url);
    }

    @Test
    public void contactMessageNeedsSubjectAndTextThenIsSent() throws Exception {
        BlinkResponse me = Host.signIn(app, "cora@example.com", "Cora");
        ContactUsActivity contact = Host.start(Host.drawer(main(me).get(), R.id.navigation_item_8));
        final Spinner subjects = (Spinner) contact.findViewById(R.id.contact_subjects);
        EditText text = (EditText) contact.findViewById(R.id.contact_text);
        Button send = (Button) contact.findViewById(R.id.contact_submit);
        // Four entries once loaded: the select_reason placeholder at 0, then three subjects, with
        // index 2 being the one selected below.
        Host.await("subjects", () -> subjects.getCount() == 4);
        assertEquals(app.getString(R.string.select_reason), ((Subject) subjects.getItemAtPosition(0)).getName());
        assertEquals("Problem with the app", ((Subject) subjects.getItemAtPosition(2)).getName());

        // No subject: the toast and the field marked, though a message is typed.
        text.setText("The feed does not refresh");
        send.performClick();
        assertEquals(app.getString(R.string.alert_missing_contactus), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.field_empty), text.getError());

        // A subject but no message: only the field marked.
        subjects.setSelection(2);
        // Idling lets the spinner's selection listener run before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        text.setText("");
        // Clears the text, the earlier error and the toast record, so the checks below see only
        // this click.
        text.setError(null);
        ShadowToast.reset();
        send.performClick();
        assertEquals(app.getString(R.string.field_empty), text.getError());
        // With a subject chosen, the empty message is only marked on the field; no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());

        text.setText("The feed does not refresh");
        send.performClick();
        Host.await("message sent and screen closed", contact::isFinishing);
        assertEquals(app.getString(R.string.response_contactus), ShadowToast.getTextOfLatestToast());
        // Exactly one message is stored, carrying the sender's id, the chosen subject's name and
        // the typed text.
        synchronized (server.state()) {
            assertEquals(1, server.state().contactMessages.size());
            State.ContactMessage sent = server.state().contactMessages.get(0);
            assertEquals(me.getCredentials().getUserid(), sent.userId);
            assertEquals("Problem with the app", sent.subject);
            assertEquals("The feed does not refresh", sent.message);
        }
    }

    @Test
    public void newerVersionIsOfferedTheSameIsNot() throws Exception {
        BlinkResponse me = Host.signIn(app, "uma@example.com", "Uma");
        MainActivity main = main(me).get();
        // An "appinfo" fragment appears when the installed version code is below the listed one;
        // the default package info makes that so.
        Host.await("update offer", () -> main.getFragmentManager().findFragmentByTag("appinfo") != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version of Anaara is available.", shadowOf(dialog).getMessage().toString());

        // Installed version 2, as on the list: nothing offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        MainActivity same = main(me).get();
        // Reflection reaches the handler's OkHttpClient: waiting for zero running calls and then
        // idling the looper proves the version check finished and posted its result, so the
        // missing fragment means no offer rather than a check still pending.
        OkHttpClient calls = ReflectionHelpers.getField(ReflectionHelpers.getField(same, "mAnaaraHandler"), "okHttpClient");
        Host.await("the list read", () -> calls.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(same.getFragmentManager().findFragmentByTag("appinfo"));
    }

    @Test
    public void languageAndLocationReachTheServer() throws Exception {
        BlinkResponse me = Host.signIn(app, "lina@example.com", "Lina");
        Host.fix(30.0444, 31.2357);

        ActivityController<MainActivity> main = main(me);
        // The device language "en" reaches the user's record soon after start, without a resume.
        Host.await("language on the server", () -> "en".equals(user(me).lang));
        // The fix is known once the client has connected; the next resume sends it.
        main.pause().resume();
        Host.await("location on the server", () -> user(me).loc != null);
        // The location is stored as "lat,lng" with the four decimals given to Host.fix; the same
        // string is saved under last_location, and the backend keeps a place name too.
        assertEquals("30.0444,31.2357", user(me).loc);
        assertEquals("Cairo, Egypt", user(me).locname);
        assertEquals("30.0444,31.2357", app.getSharedPreferences(app.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE).getString("last_location", null));
        // Leaving the screen for good lets go of the client.
        main.destroy();
        // After destroy the client must report disconnected.
        assertFalse(main.get().getGplusApiClient().isConnected());
    }

    @Test
    public void profilePictureBytesReachTheServer() throws Exception {
        BlinkResponse me = Host.signIn(app, "pia@example.com", "Pia");
        MainActivity main = main(me).get();
        // An 8x8 bitmap in one colour keeps the JPEG small and its bytes fixed for the comparison.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        new AnaaraHandler(main).uploadProfileImage(me.getCredentials().getToken(), picture);
        Host.await("picture on the server", () -> user(me).profileImage != null);

        // The name filter matches the image*.jpg temp files MediaUtils.getFileFromBitmap writes,
        // so exactly one such file means a single JPEG was written for the upload.
        File[] written = main.getCacheDir().listFiles((dir, name) -> name.startsWith("image") && name.endsWith(".jpg"));
        assertEquals(1, written.length);
        byte[] bytes = Files.readAllBytes(written[0].toPath());
        assertTrue(bytes.length > 0);
        // The bytes served at the profileImage URL must equal the written file byte for byte.
        assertArrayEquals(bytes, get(user(me).profileImage));
        // profileImage is MEDIA_URL followed by the key under which the backend's files map holds
        // the upload.
        assertNotNull(server.state().files.get(user(me).profileImage.substring(BackendServer.MEDIA_URL.length())));
    }
}
