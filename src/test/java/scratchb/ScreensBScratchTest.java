package scratchb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.FacebookSdk;

import net.renvivex.android.anaara.*;
import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.BlinkResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensBScratchTest {
    BackendServer server;
    Context app;

    @Before public void up() throws Exception { server = Host.startBackend(); app = RuntimeEnvironment.getApplication(); }
    @After public void down() throws Exception { server.shutdown(); }

    @Test public void systemLogin() throws Exception {
        Host.call("register", "email", "a@x.org", "password", "pw", "name", "Ann", "logintype", "system").close();
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = a.findViewById(R.id.login_email), pw = a.findViewById(R.id.login_password);
        a.findViewById(R.id.sign_in_button).performClick();
        assertNotNull(email.getError()); assertNotNull(pw.getError());
        email.setText("a@x.org"); pw.setText("wrong");
        a.findViewById(R.id.sign_in_button).performClick();
        Thread.sleep(1500); Host.await("x", () -> true);
        assertFalse(a.isFinishing());
        pw.setText("pw");
        a.findViewById(R.id.sign_in_button).performClick();
        Host.await("main", () -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("LOGIN OK token=" + next.getStringExtra("token"));
    }

    @Test public void signUpThenUpdate() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.sign_up_button).performClick();
        Intent i = shadowOf(l).getNextStartedActivity();
        final SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class, i).setup().get();
        s.findViewById(R.id.sign_up_submit).performClick();
        assertNotNull(((EditText) s.findViewById(R.id.sign_up_name)).getError());
        ((EditText) s.findViewById(R.id.sign_up_email)).setText("b@x.org");
        ((EditText) s.findViewById(R.id.sign_up_password)).setText("pw");
        ((EditText) s.findViewById(R.id.sign_up_name)).setText("Bob");
        s.findViewById(R.id.sign_up_submit).performClick();
        Host.await("signup", () -> s.isFinishing());
        BlinkResponse r = Host.signIn(app, "c@x.org", "Cy");
        Intent u = new Intent(app, SignUpActivity.class);
        u.putExtra(AnaaraHandler.ARG_SECTIONS_URL, AnaaraHandler.URL_BLINK_UPDATE_USER);
        u.putExtra("token", r.getCredentials().getToken()); u.putExtra("user_email", "c@x.org");
        final SignUpActivity s2 = Robolectric.buildActivity(SignUpActivity.class, u).setup().get();
        ((EditText) s2.findViewById(R.id.sign_up_name)).setText("Cyril");
        s2.findViewById(R.id.sign_up_submit).performClick();
        Host.await("update", () -> s2.isFinishing());
        assertEquals("Cyril", server.state().users.stream().filter(x -> "c@x.org".equals(x.email)).findFirst().get().name);
    }

    @Test public void facebook() throws Exception {
        FacebookSdk.setSignedInUser("fb1", "Fay", "f@x.org");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.facebook_button).performClick();
        Host.await("fb main", () -> a.isFinishing());
        System.out.println("FB OK " + shadowOf(a).getNextStartedActivity());
    }

    @Test public void settingsTerms() throws Exception {
        Host.signIn(app, "d@x.org", "Di");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(s.getFragmentManager().findFragmentById(R.id.settings_container));
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals(AnaaraHandler.URL_BLINK_TERMS, shadowOf((WebView) t.findViewById(R.id.terms_webview)).getLastLoadedUrl());
    }

    @Test public void contact() throws Exception {
        BlinkResponse r = Host.signIn(app, "e@x.org", "Ed");
        Intent i = new Intent(app, ContactUsActivity.class).putExtra("token", r.getCredentials().getToken()).putExtra("user_id", r.getCredentials().getUserid());
        final ContactUsActivity c = Robolectric.buildActivity(ContactUsActivity.class, i).setup().get();
        final Spinner sp = c.findViewById(R.id.contact_subjects);
        Host.await("subjects", () -> sp.getCount() > 1);
        System.out.println("SUBJ " + sp.getCount() + " first=" + ((net.renvivex.android.anaara.model.Subject) sp.getItemAtPosition(0)).getName());
        ((EditText) c.findViewById(R.id.contact_text)).setText("hello");
        c.findViewById(R.id.contact_submit).performClick();
        assertTrue(server.state().contactMessages.isEmpty());
        sp.setSelection(1); Host.await("sel", () -> true);
        c.findViewById(R.id.contact_submit).performClick();
        Host.await("sent", () -> c.isFinishing());
        assertEquals(1, server.state().contactMessages.size());
    }

    @Test public void cancelPost() throws Exception {
        Host.signIn(app, "g@x.org", "Gi");
        final PostActivity p = Robolectric.buildActivity(PostActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.post_title)).setText("t");
        p.onBackPressed(); Host.await("d", () -> true);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Host.await("d", () -> true);
        assertFalse(p.isFinishing()); assertFalse(d.isShowing());
        p.onBackPressed(); Host.await("d", () -> true);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.await("d", () -> true);
        assertTrue(p.isFinishing());
    }
}
