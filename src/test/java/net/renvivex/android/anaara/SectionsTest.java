/*
 * Robolectric tests for the drawer's Sections, Assignments and Nearby screens and for the search
 * action, run against a fresh in-memory BackendServer. In setUp, Ann's token is kept only for
 * posting content, and Bob's sign-in answer is the viewer whose home screen every test opens. Each
 * test seeds posts, opens MainActivity through home(), picks a drawer item to get an Intent,
 * starts it, and compares row texts read by texts(), which waits for loading to end. Expected
 * feeds come from the server's own state through titles(), read under the same lock the server
 * answers under.
 */
package net.renvivex.android.anaara;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.renvivex.android.anaara.model.BlinkResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sections, assignments, nearby and search. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    private BackendServer server;
    private Application app;
    /**
     * Only Ann's token is kept, because she acts purely as the author of seeded posts.
     */
    private String author;
    private BlinkResponse me;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, so posts and dropped sections from one test never reach the
        // next.
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        author = Host.signIn(app, "ann@example.org", "Ann").getCredentials().getToken();
        me = Host.signIn(app, "bob@example.org", "Bob");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sectionsListRefreshesAndOpensTheSectionFeedInItsColour() throws Exception {
        Host.post(author, "Bus strike");
        Host.post(author, "Cup final", "sec-sports", "25.2,55.3");
        Intent open = Host.drawer(home(), R.id.navigation_item_2);
        // Router.dispatch answers every call inside synchronized(state), so holding that lock
        // keeps the sections request waiting on the server thread until start returns with the
        // screen up.
        AppCompatActivity sections;
        synchronized (server.state()) {  // the answer waits until the screen is up
            sections = Host.start(open);
        }
        // The answer is in, but the list changes only when the UI thread runs and tells the RecyclerView.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) sections.findViewById(R.id.recycler_view_sections)).getAdapter();
        // Reads the adapter's private okHttpClient by reflection, so renaming that field makes
        // this line fail rather than the assertions.
        OkHttpClient calls = ReflectionHelpers.getField(adapter, "okHttpClient");
        // Polls at most 1000 times 20 ms, about 20 s, until no call is running; on timeout it
        // simply goes on and the assertions report it.
        for (int i = 0; i < 1000 && calls.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
        // Zero shows that a finished call alone does not fill the adapter; texts() below waits
        // until rows appear.
        assertEquals(0, adapter.getItemCount());
        assertEquals(app.getString(R.string.sections), sections.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Local", "Sports", "Culture", "Breaking"), texts(sections, R.id.recycler_view_sections, R.id.section_name));

        // An editor drops a section; pulling the list down shows the server's list again.
        synchronized (server.state()) {
            // Index 3 is the fourth section, "Breaking"; the lock is needed because the server
            // thread reads the same list.
            server.state().data.sections.remove(3);
        }
        RecyclerView list = sections.findViewById(R.id.recycler_view_sections);
        Host.pullDown(sections.findViewById(R.id.swipe_refresh_layout_sections));
        // Waits for three rows, one fewer than before, which shows the pull-down fetched the list
        // again.
        Host.await("refreshed", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Local", "Sports", "Culture"), texts(sections, R.id.recycler_view_sections, R.id.section_name));

        // Row 0 is "Local", as the assertion just above confirms.
        Host.row(list, 0).findViewById(R.id.section_name).performClick();
        MainActivity local = Host.next(sections);
        assertEquals(titles("sec-local"), texts(local, R.id.recycler_view_main, R.id.post_title));
        assertEquals("Local", local.getSupportActionBar().getTitle().toString());
        // The section's colour is read from the action bar container's internal mBackground field,
        // so this depends on the support library's field name.
        Object bar = ReflectionHelpers.getField(local.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(Color.rgb(123, 31, 162), ((ColorDrawable) bar).getColor());
    }

    @Test
    public void assignmentsListOpensTheAssignmentFeed() throws Exception {
        Host.post(author, "Jam on the bridge", "asg-traffic", "25.2,55.3");
        Host.post(author, "Bus strike");
        MainActivity main = home();
        // Sections is picked first on the same activity to show that a later drawer pick starts
        // clean.
        Host.drawer(main, R.id.navigation_item_2);
        Intent intent = Host.drawer(main, R.id.navigation_item_3);
        // Sections picked first leave no section flag behind.
        assertFalse(intent.getBooleanExtra("is_section", false));
        AppCompatActivity assignments = Host.start(intent);
        assertEquals(app.getString(R.string.assignments), assignments.getSupportActionBar().getTitle().toString());
        // Bob is given only the assignment for everyone.
        assertEquals(List.of("Traffic this week"), texts(assignments, R.id.recycler_view_sections, R.id.section_name));

        Host.row(assignments.findViewById(R.id.recycler_view_sections), 0).findViewById(R.id.section_name).performClick();
        MainActivity traffic = Host.next(assignments);
        assertEquals(titles("asg-traffic"), texts(traffic, R.id.recycler_view_main, R.id.post_title));
        assertEquals("Traffic this week", traffic.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void nearbyShowsThePostsNearTheLastFix() throws Exception {
        Host.post(author, "Sandstorm", "sec-local", "25.25,55.35");
        // With the fix at 25.2,55.3, Sandstorm is about 7.5 km away and Oslo thousands, so only
        // Sandstorm passes the server's nearbyKm test in the expected result.
        Host.post(author, "Snow in Oslo", "sec-local", "59.9,10.7");
        // No fix yet: nothing opens, and the user is told.
        MainActivity unplaced = home();
        // Clears started activities so that only what the drawer pick starts is left to read.
        shadowOf(unplaced).clearNextStartedActivities();  // the location permission asked for
        // A null intent means the Nearby pick opened nothing, because no fix exists yet.
        assertNull(Host.drawer(unplaced, R.id.navigation_item_4));
        assertEquals(app.getString(R.string.alert_no_location), ShadowToast.getTextOfLatestToast());
        // Set only after the first home screen, so that screen saw no location; the next home()
        // picks it up.
        Host.fix(25.2, 55.3);

        // The home screen reads the fix once its client has connected.
        Intent intent = Host.drawer(home(), R.id.navigation_item_4);
        // Joining both extras into one string puts both values in a single failure message.
        assertEquals("nearby 25.2,55.3", intent.getStringExtra("param_type") + " " + intent.getStringExtra("param_type_val"));
        MainActivity nearby = Host.start(intent);
        assertEquals(List.of("Sandstorm"), texts(nearby, R.id.recycler_view_main, R.id.post_title));
        assertEquals(app.getString(R.string.near_by), nearby.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchActionShowsTheMatchingPosts() throws Exception {
        // The server lowercases the query and each title plus text, so "Heavy rain" matches
        // "rain", and it returns matches newest first: "Rain stops the match", then "Heavy rain in
        // the north"; "Cup final" matches nothing.
        Host.post(author, "Heavy rain in the north");
        Host.post(author, "Cup final", "sec-sports", "25.2,55.3");
        Host.post(author, "Rain stops the match", "sec-sports", "25.2,55.3");
        MainActivity main = home();
        // Clicking the action opens the SearchView, so find() can locate it among the shown views.
        main.findViewById(R.id.action_search).performClick();
        // Submitting the query (true) is what starts the search activity read on the next line.
        find(main.getWindow().getDecorView(), SearchView.class).setQuery("rain", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH + " " + me.getCredentials().getToken() + " " + me.getCredentials().getUserid(),
                intent.getAction() + " " + intent.getStringExtra("token") + " " + intent.getStringExtra("user_id"));
        assertEquals(List.of("Rain stops the match", "Heavy rain in the north"),
                texts(Host.start(intent), R.id.search_recycler_view, R.id.post_title));
    }

    /** MainActivity as login opens it. */
    private MainActivity home() {
        return Host.start(Host.home(me, "bob@example.org", false));
    }

    /** That view's text in each row of the list, once the list has rows and no progress bar shows. */
    private static List<String> texts(Activity activity, int listId, int id) {
        RecyclerView list = activity.findViewById(listId);
        // Waits until no ProgressBar is shown and the list has at least one child, so a list that
        // stays empty never passes this wait.
        Host.await("list", () -> find(activity.getWindow().getDecorView(), ProgressBar.class) == null
                && list.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        // Loops over the adapter's item count, not the laid-out children, so every row the adapter
        // holds is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(Host.text(Host.row(list, i), id));
        }
        return texts;
    }

    /** The titles of the server's posts in that section, newest first. */
    private List<String> titles(String sectionId) {
        List<String> titles = new ArrayList<>();
        synchronized (server.state()) {
            // Inserting at 0 reverses the server's insertion order, as newestFirst does: posts [A,
            // B] in a section give [B, A]; the lock matches the one the server writes posts under.
            server.state().posts.stream().filter(p -> p.sectionId.equals(sectionId)).forEach(p -> titles.add(0, p.title));
        }
        return titles;
    }

    /** The first view of that type shown on the screen. */
    private static <T extends View> T find(View view, Class<T> type) {
        // isShown is false if the view or any ancestor is hidden, so a hidden ProgressBar counts
        // as absent; the search is depth-first and returns the first match.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null means no shown view of that type; texts() relies on this to tell that loading has
        // ended.
        return null;
    }
}
