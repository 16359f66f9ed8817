/*
 * Robolectric tests of the home feed and the post screens reached from it, run against a local
 * backend in which setUp signs in two users. Posts are written through ann's token, while the app
 * runs as bob, whose token and id fill every intent. Helpers start each screen with the extras its
 * launcher would put and wait until content shows. Assertions then compare rendered rows with the
 * backend's state, read under its lock. Expected counts are three picks followed by the feed
 * posts, a layout the paging and picks tests below pin down.
 */
package net.renvivex.android.anaara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import net.renvivex.android.anaara.adapter.FeedAdapter;
import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.Predicate;

import backend.BackendServer;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, a post's detail, like, follow, report and share, then the feed's paging and picks. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private BackendServer server;
    private Context app;
    private BlinkResponse ann;
    private BlinkResponse bob;
    /**
     * bob's credentials, reused for every screen the app opens.
     */
    private String token;
    private String myId;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        ann = Host.signIn(app, "ann@example.org", "Ann");
        bob = Host.signIn(app, "bob@example.org", "Bob");
        token = bob.getCredentials().getToken();
        myId = bob.getCredentials().getUserid();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void homeFeedShowsThreeMarkedPicksThenTheFeedAndRefreshes() throws Exception {
        for (int i = 1; i <= 4; i++) {
            post("Story " + i);
        }
        // The like is by bob, on a fifth post, so the feed holds five posts in all.
        Host.call("like/feed", "token", token, "id", post("Liked story").getId()).close();
        MainActivity main = home(false);
        assertEquals(View.GONE, main.findViewById(R.id.progress_main).getVisibility());
        RecyclerView list = feed(main);
        // Eight rows: picks at rows 0 to 2, with row 2 marked and row 3 not, then the five posts
        // starting at row 3; the liked story, posted last, leads both the picks and the feed.
        assertEquals(3 + 5, list.getAdapter().getItemCount());
        assertEquals("Liked story", Host.text(Host.row(list, 0), R.id.post_title));
        assertEquals(View.VISIBLE, Host.row(list, 2).findViewById(R.id.editors_pick).getVisibility());
        assertEquals(View.GONE, Host.row(list, 3).findViewById(R.id.editors_pick).getVisibility());
        assertEquals("Liked story", Host.text(Host.row(list, 3), R.id.post_title));

        post("Fresh story");
        Host.pullDown(main.findViewById(R.id.swipe_refresh_layout_main));
        // The sixth post raises the count to 3 + 6 and takes row 3, the head of the feed after the
        // picks.
        Host.await("refreshed feed", () -> list.getAdapter().getItemCount() == 3 + 6);
        assertEquals("Fresh story", Host.text(Host.row(list, 3), R.id.post_title));
        // The refresh spinner must stop once the new data is shown.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout_main)).isRefreshing());
    }

    @Test
    public void tappingACardOrALinkShowsThePost() throws Exception {
        Post post = post("Flood on main road");
        // One like and one comment, so assertDetail expects both counts to be 1.
        Host.call("like/feed", "token", token, "id", post.getId()).close();
        Host.call("comment-add", "token", token, "feed", post.getId(), "content", "Stay safe").close();
        MainActivity main = home(false);
        Host.row(feed(main), 0).findViewById(R.id.feed_card_view).performClick();
        assertDetail(Host.next(main), post);

        // The post link is resolved through the package manager to whatever activity handles it,
        // then made explicit so Host.start can build that activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsapp.example/post/" + post.getId()));
        link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertDetail(Host.start(link), post);

        // Turned the screen: one detail still. Left before the answer came: it shows on return.
        ActivityController<PostDetailActivity> turned = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app, PostDetailActivity.class).putExtra("post_item", post)).setup().recreate();
        // After recreate, exactly one fragment means the restored one was not added a second time.
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());
        ActivityController<PostDetailActivity> left;
        synchronized (server.state()) {  // the server answers once it has the state again
            // The detail request is still pending while the activity is paused, saved and stopped;
            // leaving the block lets it finish, and the screen must show the post when it is back.
            left = Robolectric.buildActivity(PostDetailActivity.class, new Intent(app, PostDetailActivity.class)
                    .putExtra("token", token).putExtra("post_id", post.getId())).setup().pause().saveInstanceState(new Bundle()).stop();
        }
        assertDetail(left.get(), post);

        // Nobody signed in: the link is refused by the server, and the screen says so.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().clear().commit();
        Host.start(link);
        Host.await("error toast", () -> app.getString(R.string.response_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likeAndUnlikeFromFeedDetailAndSearch() throws Exception {
        Post post = post("Market prices rise");
        View row = Host.row(feed(home(false)), 0);
        row.findViewById(R.id.post_like).performClick();
        // The icon and count change at once on the click; the backend like is awaited separately.
        assertLike(row, true, "1");
        Host.await("like", () -> Host.holds(server, st -> st.likes.size() == 1 && st.likes.get(0).postId.equals(post.getId())));

        // The detail screen shows the like made from the feed, so tapping it here unlikes: the
        // icon resets and the count drops to 0.
        View detail = detail(post);
        detail.findViewById(R.id.post_like).performClick();
        assertLike(detail, false, "0");
        Host.await("unlike", () -> Host.holds(server, st -> st.likes.isEmpty()));

        row = Host.row(search("prices").findViewById(R.id.search_recycler_view), 0);
        row.findViewById(R.id.post_like).performClick();
        assertLike(row, true, "1");
        Host.await("like from search", () -> Host.holds(server, st -> st.likes.size() == 1));
    }

    @Test
    public void followAndUnfollowFromFeedDetailSearchAndProfile() throws Exception {
        Post post = post("Traffic jam");
        // Following means exactly one follow record, pointing at the post's author.
        Predicate<State> following = st -> st.follows.size() == 1 && st.follows.get(0).userId.equals(post.getUser().getId());
        View row = Host.row(feed(home(false)), 0);
        assertFollow(row, false);
        row.findViewById(R.id.follow_user).performClick();
        assertFollow(row, true);
        Host.await("follow", () -> Host.holds(server, following));

        View detail = detail(post);
        assertFollow(detail, true);
        // On the detail the follow is already known, so the visible following_user button is the
        // one that unfollows.
        detail.findViewById(R.id.following_user).performClick();
        assertFollow(detail, false);
        Host.await("unfollow", () -> Host.holds(server, st -> st.follows.isEmpty()));

        row = Host.row(search("traffic").findViewById(R.id.search_recycler_view), 0);
        row.findViewById(R.id.follow_user).performClick();
        assertFollow(row, true);
        Host.await("follow from search", () -> Host.holds(server, following));

        Activity profile = Host.start(new Intent(app, ProfileActivity.class).putExtra("token", token).putExtra("user_id", myId)
                .putExtra("param_type", "user").putExtra("param_type_val", post.getUser().getId()));
        View header = profile.findViewById(R.id.profile_container);
        // The header's buttons appear only after the profile loads, hence the wait before the
        // click.
        Host.await("profile header", () -> header.findViewById(R.id.following_user).getVisibility() == View.VISIBLE);
        header.findViewById(R.id.following_user).performClick();
        assertFollow(header, false);
        Host.await("unfollow from profile", () -> Host.holds(server, st -> st.follows.isEmpty()));
    }

    @Test
    public void ownNameOnTheDetailOrASearchResultOpensTheProfileWithoutFollow() throws Exception {
        // A post by bob himself, so his own name shows on it.
        Post mine = Host.post(token, "My street");
        assertOwnProfile(detail(mine).findViewById(R.id.profile_name));
        assertOwnProfile(Host.row(search("street").findViewById(R.id.search_recycler_view), 0).findViewById(R.id.profile_name));
    }

    @Test
    public void homeButtonOpensTheDrawer() throws Exception {
        post("Story");
        MainActivity main = home(false);
        // The toolbar's navigation button is an ImageButton child, so every ImageButton child is
        // clicked.
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        // The drawer slides in as the screen is drawn, which runs computeScroll.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // computeScroll is called in each poll to advance the drawer's slide, as the comment above
        // explains.
        Host.await("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void reportSendsTheReasonAndRefusesAnEmptyOne() throws Exception {
        Post post = post("Rude words");
        post("Kind words");
        MainActivity main = home(false);
        // Two posts are under the three needed for picks, so row 0 is the newer "Kind words" and
        // row 1 is "Rude words".
        View row = Host.row(feed(main), 1);
        // An empty reason is refused with alert_missing_report and sends nothing.
        report(main, row).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("toast", () -> main.getString(R.string.alert_missing_report).equals(ShadowToast.getTextOfLatestToast()));

        AlertDialog dialog = report(main, row);
        ((EditText) dialog.findViewById(R.id.report_reason)).setText("insults");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("report", () -> Host.holds(server, st -> st.reports.size() == 1 && st.reports.get(0).reason.equals("insults")
                && st.reports.get(0).postId.equals(post.getId()) && st.reports.get(0).userId.equals(myId))
                && main.getString(R.string.response_report).equals(ShadowToast.getTextOfLatestToast()));
        // Only the reported row switches to ic_abuse_clicked; row 0 keeps ic_abuse.
        assertEquals(R.drawable.ic_abuse_clicked, shadowOf(((ImageButton) row.findViewById(R.id.post_report)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_abuse, shadowOf(((ImageButton) Host.row(feed(main), 0).findViewById(R.id.post_report)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsThePostLink() throws Exception {
        Post post = post("Concert tonight");
        MainActivity main = home(false);
        Host.row(feed(main), 0).findViewById(R.id.post_share).performClick();
        // Share starts an ACTION_SEND whose text is the post's link built from its id.
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.newsapp.example/post/" + post.getId(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Rules the feed rests on.

    @Test
    public void pagingAsksOnePageAtATimeUntilAnEmptyPageAndAgainAfterARefresh() throws Exception {
        // Twelve posts against pages of ten: page 1 shows 10, page 2 adds 2, page 3 comes back
        // empty.
        for (int i = 1; i <= 12; i++) {
            post("Story " + i);
        }
        MainActivity main = home(false);
        RecyclerView list = feed(main);
        FeedAdapter feed = (FeedAdapter) list.getAdapter();
        // Counts onChanged calls, one per full data change, to tell when each page has been
        // applied.
        int[] changes = {0};
        feed.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        assertEquals(3 + 10, feed.getItemCount());
        // Scrolling far past the end reaches the bottom and asks for the next page.
        list.scrollBy(0, 100000);
        Host.rowsWaitForTheUiThread(list);
        Host.await("page 2", () -> changes[0] == 1);
        assertEquals(3 + 12, feed.getItemCount());
        list.scrollBy(0, 100000);
        // Even the empty third page notifies once; the last row, index 14, holds the oldest post.
        Host.await("page 3, empty", () -> changes[0] == 2);
        assertEquals("Story 1", Host.text(Host.row(list, 14), R.id.post_title));
        // After an empty page, loadMore refuses page 4.
        assertFalse(feed.loadMore("4"));

        Host.pullDown(main.findViewById(R.id.swipe_refresh_layout_main));
        // The refresh brings the change count from 2 to 5 and the list back to its first page.
        Host.await("refreshed feed", () -> changes[0] == 5);
        assertEquals(3 + 10, feed.getItemCount());
        list.scrollBy(0, 100000);
        // Paging works again after the refresh, so the empty-page stop was reset.
        Host.await("page 2 after the refresh", () -> feed.getItemCount() == 3 + 12);
    }

    @Test
    public void picksNeedThreePostsAndANewUserSeesThemAll() throws Exception {
        post("One");
        post("Two");
        // With two posts there are no picks, only the two posts.
        assertEquals(2, feed(home(false)).getAdapter().getItemCount());

        for (int i = 3; i <= 6; i++) {
            post("Story " + i);
        }
        RecyclerView list = feed(home(true));
        // For a new user five picks lead the six posts: row 2 carries the marker, row 4 does not,
        // and the feed starts at row 5 with the newest post.
        assertEquals(5 + 6, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, Host.row(list, 2).findViewById(R.id.editors_pick).getVisibility());
        assertEquals(View.GONE, Host.row(list, 4).findViewById(R.id.editors_pick).getVisibility());
        assertEquals("Story 6", Host.text(Host.row(list, 5), R.id.post_title));
    }

    @Test
    public void aFeedThatCannotBeFetchedHidesTheSpinnerAndSaysSo() throws Exception {
        server.shutdown();
        // The backend is already down, so the fetch fails; the spinner must still hide and
        // response_error show.
        MainActivity main = Host.start(Host.home(bob, "bob@example.org", false));
        Host.await("spinner hidden", () -> main.findViewById(R.id.progress_main).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.response_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberSinceIsTheAuthorsYearInTheFeedAndSearch() throws Exception {
        synchronized (server.state()) {
            // createdAt uses a "yyyy-MM-dd HH:mm:ss" string, and only its year, 2019, must appear
            // after member_since.
            server.state().users.stream().filter(u -> u.name.equals("Ann")).findFirst().get().createdAt = "2019-05-01 10:00:00";
        }
        post("Old hand");
        String since = app.getString(R.string.member_since) + " 2019";
        assertEquals(since, Host.text(Host.row(feed(home(false)), 0), R.id.profile_age));
        assertEquals(since, Host.text(Host.row(search("hand").findViewById(R.id.search_recycler_view), 0), R.id.profile_age));
    }

    @Test
    public void aRowThatShowedAVideoShowsNoPlayButtonForATextPost() throws Exception {
        for (int i = 1; i <= 8; i++) {
            post("Story " + i);
        }
        // One video post among eight text posts; every row is checked, so a row rebound after
        // showing the clip must hide the play button again.
        Host.post(ann.getCredentials().getToken(), "A clip", "sec-local", "25.2,55.3", "video/mp4");
        RecyclerView list = feed(home(false));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Host.row(list, i);
            assertEquals(Host.text(row, R.id.post_title).equals("A clip") ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.play_button).getVisibility());
        }
    }

    /** MainActivity with the extras login puts. */
    private MainActivity home(boolean newUser) {
        MainActivity main = Host.start(Host.home(bob, "bob@example.org", newUser));
        // Waits for the spinner to hide and for at least one row to be laid out.
        Host.await("feed", () -> main.findViewById(R.id.progress_main).getVisibility() == View.GONE
                && feed(main).getChildCount() > 0);
        return main;
    }

    /** The detail screen as opened with a post_id extra, once the post has loaded. */
    private View detail(Post post) throws Exception {
        Activity detail = Host.start(new Intent(app, PostDetailActivity.class).putExtra("token", token)
                .putExtra("user_id", myId).putExtra("post_id", post.getId()));
        // post_title appears only once the post has loaded.
        Host.await("detail", () -> detail.findViewById(R.id.post_title) != null);
        return detail.findViewById(R.id.post_detail_container);
    }

    private Activity search(String keyword) throws Exception {
        Activity search = Host.start(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, keyword).putExtra("token", token).putExtra("user_id", myId));
        Host.rowsWaitForTheUiThread(search.findViewById(R.id.search_recycler_view));
        Host.await("results", () -> ((RecyclerView) search.findViewById(R.id.search_recycler_view)).getChildCount() > 0);
        return search;
    }

    /** Taps the signed-in user's own name; the profile it opens offers neither follow button. */
    private static void assertOwnProfile(View name) {
        name.performClick();
        // Opens whatever activity the name click started.
        Activity profile = Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View header = profile.findViewById(R.id.profile_container);
        Host.await("own profile", () -> "Bob".equals(Host.text(header, R.id.profile_name)));
        assertEquals(View.GONE, header.findViewById(R.id.follow_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.following_user).getVisibility());
    }

    private static AlertDialog report(Activity activity, View row) {
        row.findViewById(R.id.post_report).performClick();
        String tag = activity.getString(R.string.alert_report_message_title);
        Host.await("report dialog", () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        // The report dialog is a DialogFragment tagged with the report title string.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void assertDetail(Activity detail, Post post) {
        Host.await("post detail", () -> detail.findViewById(R.id.post_title) != null);
        // Joins the shown fields with "|", so one comparison checks author, title, text, date,
        // location and both counts in order.
        String shown = "";
        for (int id : new int[] {R.id.profile_name, R.id.post_title, R.id.post_description, R.id.post_date, R.id.post_location, R.id.post_like_num, R.id.post_comment_num}) {
            shown += Host.text(detail.findViewById(R.id.post_detail_container), id) + "|";
        }
        assertEquals("Ann|" + post.getTitle() + "|" + post.getText() + "|" + post.getCreatedAt() + "|Dubai, UAE|1|1|", shown);
    }

    private static void assertLike(View row, boolean liked, String count) {
        ImageButton button = row.findViewById(R.id.post_like);
        // getCreatedFromResId tells which drawable the button was given.
        assertEquals(liked ? R.drawable.ic_like_clicked : R.drawable.ic_like, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(count, Host.text(row, R.id.post_like_num));
    }

    private static void assertFollow(View view, boolean following) {
        // Exactly one of the two follow buttons is visible at a time.
        assertEquals(following ? View.GONE : View.VISIBLE, view.findViewById(R.id.follow_user).getVisibility());
        assertEquals(following ? View.VISIBLE : View.GONE, view.findViewById(R.id.following_user).getVisibility());
    }

    private static RecyclerView feed(Activity main) {
        return main.findViewById(R.id.recycler_view_main);
    }

    /** A text post by Ann. */
    private Post post(String title) throws IOException {
        // Written through ann's token, so bob, who runs the app, sees a post by another user.
        return Host.post(ann.getCredentials().getToken(), title);
    }
}
