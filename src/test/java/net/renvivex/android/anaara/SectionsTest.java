package net.renvivex.android.anaara;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.renvivex.android.anaara.model.BlinkResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Issue 6, jobs 16-19: sections, assignments, nearby and search. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    private BackendServer server;
    private Application app;
    private BlinkResponse author;
    private BlinkResponse me;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        author = Host.signIn(app, "ann@example.org", "Ann");
        me = Host.signIn(app, "bob@example.org", "Bob");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void sectionsListRefreshesAndOpensTheSectionFeedInItsColour() throws Exception {
        post("Bus strike", "sec-local", "25.2,55.3");
        post("Cup final", "sec-sports", "25.2,55.3");
        AppCompatActivity sections = start(drawer(home(), R.id.navigation_item_2));
        assertEquals(app.getString(R.string.sections), sections.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Local", "Sports", "Culture", "Breaking"), texts(sections, R.id.recycler_view_sections, R.id.section_name));

        // An editor drops a section; pulling the list down shows the server's list again.
        synchronized (server.state()) {
            server.state().data.sections.remove(3);
        }
        RecyclerView list = sections.findViewById(R.id.recycler_view_sections);
        row(list, 0);
        pullDown(sections.findViewById(R.id.swipe_refresh_layout_sections));
        Host.await("refreshed", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Local", "Sports", "Culture"), texts(sections, R.id.recycler_view_sections, R.id.section_name));

        row(list, 0).findViewById(R.id.section_name).performClick();
        MainActivity local = start(shadowOf(sections).getNextStartedActivity());
        assertEquals(titles("sec-local"), texts(local, R.id.recycler_view_main, R.id.post_title));
        assertEquals("Local", local.getSupportActionBar().getTitle().toString());
        Object bar = ReflectionHelpers.getField(local.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(Color.rgb(123, 31, 162), ((ColorDrawable) bar).getColor());
    }

    @Test
    public void assignmentsListOpensTheAssignmentFeed() throws Exception {
        post("Jam on the bridge", "asg-traffic", "25.2,55.3");
        post("Bus strike", "sec-local", "25.2,55.3");
        AppCompatActivity assignments = start(drawer(home(), R.id.navigation_item_3));
        assertEquals(app.getString(R.string.assignments), assignments.getSupportActionBar().getTitle().toString());
        // Bob is given only the assignment for everyone.
        assertEquals(List.of("Traffic this week"), texts(assignments, R.id.recycler_view_sections, R.id.section_name));

        row(assignments.findViewById(R.id.recycler_view_sections), 0).findViewById(R.id.section_name).performClick();
        MainActivity traffic = start(shadowOf(assignments).getNextStartedActivity());
        assertEquals(titles("asg-traffic"), texts(traffic, R.id.recycler_view_main, R.id.post_title));
        assertEquals("Traffic this week", traffic.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void nearbyShowsThePostsNearTheLastFix() throws Exception {
        post("Sandstorm", "sec-local", "25.25,55.35");
        post("Snow in Oslo", "sec-local", "59.9,10.7");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.2);
        fix.setLongitude(55.3);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);

        // The home screen reads the fix once its client has connected.
        Intent intent = drawer(home(), R.id.navigation_item_4);
        assertEquals("nearby 25.2,55.3", intent.getStringExtra("param_type") + " " + intent.getStringExtra("param_type_val"));
        MainActivity nearby = start(intent);
        assertEquals(List.of("Sandstorm"), texts(nearby, R.id.recycler_view_main, R.id.post_title));
        assertEquals(app.getString(R.string.near_by), nearby.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(shadows = SearchService.class)
    public void searchActionShowsTheMatchingPosts() throws Exception {
        post("Heavy rain in the north", "sec-local", "25.2,55.3");
        post("Cup final", "sec-sports", "25.2,55.3");
        post("Rain stops the match", "sec-sports", "25.2,55.3");
        MainActivity main = home();
        main.findViewById(R.id.action_search).performClick();
        find(main.getWindow().getDecorView(), SearchView.class).setQuery("rain", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH + " " + me.getCredentials().getToken() + " " + me.getCredentials().getUserid(),
                intent.getAction() + " " + intent.getStringExtra("token") + " " + intent.getStringExtra("user_id"));
        assertEquals(List.of("Rain stops the match", "Heavy rain in the north"),
                texts(start(intent), R.id.search_recycler_view, R.id.post_title));
    }

    /** The system's search service: reads an activity's searchable metadata, as on a device. */
    @Implements(SearchManager.class)
    public static class SearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", from(Context.class, app),
                    from(XmlPullParser.class, info.loadXmlMetaData(app.getPackageManager(), "android.app.searchable")),
                    from(ComponentName.class, name));
        }
    }

    /** MainActivity as login opens it. */
    private MainActivity home() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("token", me.getCredentials().getToken()).putExtra("user_id", me.getCredentials().getUserid())
                .putExtra("user_name", "Bob").putExtra("user_email", "bob@example.org")
                .putExtra("is_home", true).putExtra("is_new_user", false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps that drawer item (through the drawer's own listener) and returns the intent it starts. */
    private static Intent drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the screen the intent names. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The row at that position, scrolled onto the screen. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The user's finger pulls the list down. Robolectric's animation runner ends the spinner's
     * animation without the onAnimationEnd a device's draw calls (which starts the refresh): call it.
     */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        View spinner = ReflectionHelpers.getField(view, "mCircleView");
        Host.await("spinner", () -> spinner.getAnimation() == null);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
    }

    /** That view's text in each row of the list, once the list has rows and no progress bar shows. */
    private static List<String> texts(Activity activity, int listId, int id) {
        RecyclerView list = activity.findViewById(listId);
        Host.await("list", () -> find(activity.getWindow().getDecorView(), ProgressBar.class) == null
                && list.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The titles of the server's posts in that section, newest first. */
    private List<String> titles(String sectionId) {
        List<String> titles = new ArrayList<>();
        synchronized (server.state()) {
            server.state().posts.stream().filter(p -> p.sectionId.equals(sectionId)).forEach(p -> titles.add(0, p.title));
        }
        return titles;
    }

    /** The first view of that type shown on the screen. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A text post made through feed-post, the multipart call the app's PostActivity sends. */
    private void post(String title, String section, String loc) throws IOException {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("apik", Host.APIK)
                .addFormDataPart("token", author.getCredentials().getToken()).addFormDataPart("title", title)
                .addFormDataPart("status", title).addFormDataPart("section", section).addFormDataPart("loc", loc).build();
        Request request = new Request.Builder().url("https://api.newsportal.example/api/feed-post").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
