/*
 * Drives the app's people screens (comments, likers, followers, profiles and the media viewer)
 * under Robolectric against a local backend that each test starts in setUp and stops in tearDown.
 * Each test seeds the backend through Host calls made with sign-in tokens. It then opens
 * MainActivity or a list activity, clicks through to the next started activity, and checks both
 * the rendered views and the backend's records. Reads of server.state() hold that object's
 * monitor, because the app's requests reach the server while the test runs. Sign-in order matters:
 * the account signed in last is the app's user, so content by others is seeded before the viewer
 * signs in.
 */
package net.renvivex.android.anaara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import net.renvivex.android.anaara.model.Media;
import net.renvivex.android.anaara.model.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.util.Calendar;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Comments, likers and followers, profiles, the media viewer. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Replaced in every setUp; its state is what the assertions compare the screens against.
     */
    private BackendServer server;
    /**
     * Resolves the expected string resources and is passed to the sign-in helper.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test keeps tokens, posts, likes and follows from leaking between
        // tests.
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws IOException {
        // @After runs even when an assertion failed, so every started backend is stopped.
        server.shutdown();
    }

    /**
     * The author seeds one comment, then the reader signs in last, so the new comment must be
     * stored under the reader's id rather than the author's.
     */
    @Test
    public void commentButtonListsCommentsAndPostsANewOne() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = Host.post(bea, "Bridge closed").getId();
        Host.call("comment-add", "token", bea, "feed", postId, "content", "Since noon").close();
        String al = token("al@example.org", "Al");
        MainActivity main = home();
        // Row 0 is the only post in the feed; its comment button starts the comments activity,
        // which Host.next picks up.
        Host.row(main.findViewById(R.id.recycler_view_main), 0).findViewById(R.id.post_comment).performClick();
        Activity comments = Host.next(main);
        assertEquals("Since noon", Host.text(Host.row(comments.findViewById(R.id.recycler_view_comments), 0), R.id.comment_text));
        // The comments are already in the list, and the progress indicator must be hidden by then.
        assertEquals(View.GONE, comments.findViewById(R.id.progress_comments).getVisibility());

        EditText box = comments.findViewById(R.id.comment_text_area);
        // An empty submit must raise both a field error and a toast; the later count of 2 shows it
        // sent nothing.
        comments.findViewById(R.id.comment_submit).performClick();
        assertEquals(app.getString(R.string.field_empty), box.getError().toString());
        assertEquals(app.getString(R.string.alert_missing_comment), ShadowToast.getTextOfLatestToast());
        box.setText("Detour via the ring road");
        comments.findViewById(R.id.comment_submit).performClick();
        // The screen finishes only after the comment is accepted, so waiting for that orders the
        // state checks after the upload.
        Host.await("comment screen closed", comments::isFinishing);
        synchronized (server.state()) {
            // Two comments: the seeded one at index 0 and the new one appended at index 1.
            assertEquals(2, server.state().comments.size());
            assertEquals("Detour via the ring road", server.state().comments.get(1).content);
            assertEquals(id(al), server.state().comments.get(1).userId);
        }
    }

    /**
     * Two other accounts like the post before the viewer signs in, so the likers list holds
     * exactly those two, in the order they liked.
     */
    @Test
    public void likesCountOpensTheLikers() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = Host.post(bea, "Bridge closed").getId();
        Host.call("like/feed", "token", token("cy@example.org", "Cy"), "id", postId).close();
        Host.call("like/feed", "token", token("al@example.org", "Al"), "id", postId).close();
        MainActivity main = home();
        View likes = Host.row(main.findViewById(R.id.recycler_view_main), 0).findViewById(R.id.post_like_num);
        // The row shows the like count as plain text before it is tapped.
        assertEquals("2", ((TextView) likes).getText().toString());
        likes.performClick();
        Activity users = Host.next(main);
        RecyclerView list = users.findViewById(R.id.recycler_view_users);
        // The first liker comes first, so the list keeps the order of the likes.
        assertEquals("Cy", Host.text(Host.row(users.findViewById(R.id.recycler_view_users), 0), R.id.profile_name));
        assertEquals("Al", Host.text(Host.row(users.findViewById(R.id.recycler_view_users), 1), R.id.profile_name));
        assertEquals(2, list.getAdapter().getItemCount());
        synchronized (server.state()) {
            // Only likes on this post are counted, which ties the shown list to the stored likes.
            assertEquals(2, server.state().likes.stream().filter(l -> l.postId.equals(postId)).count());
        }
    }

    /**
     * The profile header fills in after the activity starts, so the test waits for the name before
     * reading the other header fields.
     */
    @Test
    public void profileNameOpensTheProfileWhereTheUserIsFollowed() throws Exception {
        String bea = token("bea@example.org", "Bea");
        Host.post(bea, "Bridge closed");
        String al = token("al@example.org", "Al");
        MainActivity main = home();
        Host.row(main.findViewById(R.id.recycler_view_main), 0).findViewById(R.id.profile_name).performClick();
        Activity profile = Host.next(main);
        View header = profile.findViewById(R.id.profile_container);
        Host.await("header", () -> "Bea".equals(Host.text(header, R.id.profile_name)));
        assertEquals("Bridge closed", Host.text(Host.row(profile.findViewById(R.id.profile_recycler_view), 0), R.id.post_title));
        // The author signed up during this run, so the expected year is read from the clock rather
        // than fixed.
        assertEquals(app.getString(R.string.member_since) + " " + Calendar.getInstance().get(Calendar.YEAR),
                Host.text(header, R.id.profile_age));
        // No followers before the viewer taps follow.
        assertEquals("0", Host.text(header, R.id.profile_followers));

        // The following indicator shows at once, while the server call finishes later; hence the
        // await on the follows list.
        profile.findViewById(R.id.follow_user).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.following_user).getVisibility());
        Host.await("follow on server", () -> Host.holds(server, st -> st.follows.size() == 1));
        // Tapping the follower count opens the followers list of the profile owner.
        profile.findViewById(R.id.profile_followers).performClick();
        Activity followers = Host.next(profile);
        assertEquals("Al", Host.text(Host.row(followers.findViewById(R.id.recycler_view_users), 0), R.id.profile_name));
        synchronized (server.state()) {
            // The follower is the viewer and the followed user is the author, not the other way
            // round.
            assertEquals(id(al), server.state().follows.get(0).followerId);
            assertEquals(id(bea), server.state().follows.get(0).userId);
        }
    }

    /**
     * The second sign-in is the app's user, so the drawer header opens that account's own profile;
     * the mutual follows give one follower and one following.
     */
    @Test
    public void drawerHeaderOpensTheOwnProfileWithBadgesAndFollowing() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String editor = token("editor@newsportal.example", "Editor");
        Host.call("follow-user", "token", bea, "userid", id(editor)).close();
        Host.call("follow-user", "token", editor, "userid", id(bea)).close();
        MainActivity main = home();
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getHeaderView(0).performClick();
        Activity profile = Host.next(main);
        // The profile activity receives the user id of the account to show in this extra.
        assertEquals(id(editor), profile.getIntent().getStringExtra("param_type_val"));
        View header = profile.findViewById(R.id.profile_container);
        Host.await("header", () -> "Editor".equals(Host.text(header, R.id.profile_name)));
        // Both badge images must have a drawable set for this account.
        assertNotNull(((ImageView) header.findViewById(R.id.badge_verified)).getDrawable());
        assertNotNull(((ImageView) header.findViewById(R.id.badge_rank)).getDrawable());
        // On one's own profile neither follow control is shown.
        assertEquals(View.GONE, header.findViewById(R.id.follow_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.following_user).getVisibility());
        assertEquals("1", Host.text(header, R.id.profile_followers));
        assertEquals("1", Host.text(header, R.id.profile_following));

        // The following title opens the list of accounts this user follows, here the one account
        // followed above.
        header.findViewById(R.id.profile_following_title).performClick();
        Activity following = Host.next(profile);
        assertEquals("Bea", Host.text(Host.row(following.findViewById(R.id.recycler_view_users), 0), R.id.profile_name));
    }

    /**
     * Posts are created oldest first and the feed lists them newest first. Row 0 is the two-photo
     * post, row 1 the clip and row 2 the single photo, matching posts 2, 1 and 0 in the final
     * checks.
     */
    @Test
    public void tappingAnImageTheGridOrPlayOpensTheMediaViewer() throws Exception {
        String bea = token("bea@example.org", "Bea");
        Host.post(bea, "One photo", "sec-local", "25.2,55.3", "image/png");
        Host.post(bea, "A clip", "sec-local", "25.2,55.3", "video/mp4");
        Host.post(bea, "Two photos", "sec-local", "25.2,55.3", "image/png", "image/png");
        // The viewer signs in last so the feed is shown to a different account from the author.
        token("al@example.org", "Al");
        MainActivity main = home();

        Host.row(main.findViewById(R.id.recycler_view_main), 2).findViewById(R.id.post_image).performClick();
        Activity image = Host.next(main);
        // The image loads asynchronously; the video view stays hidden for an image.
        Host.await("image shown", () -> ((ImageView) image.findViewById(R.id.media_image)).getDrawable() != null);
        assertEquals(View.GONE, image.findViewById(R.id.media_video).getVisibility());

        Host.row(main.findViewById(R.id.recycler_view_main), 1).findViewById(R.id.play_button).performClick();
        Activity video = Host.next(main);
        VideoView player = video.findViewById(R.id.media_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.media_image).getVisibility());
        // The player is started as soon as the viewer opens.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        GridView grid = Host.row(main.findViewById(R.id.recycler_view_main), 0).findViewById(R.id.post_image_grid);
        // The grid's cells are added later, so the test waits until both photos are present before
        // tapping the second.
        Host.await("grid", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        // Only the started intent is read for the grid tap; that activity is never built.
        Intent second = shadowOf(main).getNextStartedActivity();
        synchronized (server.state()) {
            // Each viewer's media extra must carry the path of the matching stored media item.
            assertEquals(server.state().posts.get(0).media.get(0).path, ((Media) image.getIntent().getSerializableExtra("media")).getPath());
            String clip = server.state().posts.get(1).media.get(0).path;
            assertEquals(clip, shadowOf(player).getVideoURIString());
            // Stripping the MEDIA_URL prefix from the path gives the key into the files map, whose
            // stored content type must be video.
            assertEquals("video/mp4", server.state().files.get(clip.substring(BackendServer.MEDIA_URL.length())).contentType);
            assertEquals(server.state().posts.get(2).media.get(1).path, ((Media) second.getSerializableExtra("media")).getPath());
        }
    }

    /**
     * Twelve likers give a full first page of ten and a second page of two.
     */
    @Test
    public void userListsPageOnScrollAndRefreshFromTheFirstPage() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = Host.post(bea, "Bridge closed").getId();
        for (int i = 0; i < 12; i++) {
            Host.call("like/feed", "token", token("u" + i + "@example.org", "U" + i), "id", postId).close();
        }
        // UsersActivity is built directly; the users_url extra selects the likes list for the
        // given post.
        Intent intent = new Intent(app, UsersActivity.class).putExtra("token", bea).putExtra("post_id", postId)
                .putExtra("users_url", "https://api.newsapp.example/api/v2/feed-likes");
        Activity users = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
        scrollsFromTenToTwelve(users, R.id.recycler_view_users, R.id.swipe_refresh_layout_users);
        // Index 11 holds the twelfth liker, so the second page is appended after the first in
        // order.
        assertEquals("U11", Host.text(Host.row(users.findViewById(R.id.recycler_view_users), 11), R.id.profile_name));
    }

    /**
     * Only the first liker has a picture. Rows 1 to 9 are for users without one and must show the
     * default icon, not a picture left behind in a reused row.
     */
    @Test
    public void aUserListRowThatShowedAPictureShowsTheDefaultIconForAUserWithout() throws Exception {
        String bea = token("bea@example.org", "Bea");
        Post post = Host.post(bea, "Bridge closed", "sec-local", "25.2,55.3", "image/png");
        String postId = post.getId();
        for (int i = 0; i < 10; i++) {
            String liker = token("u" + i + "@example.org", "U" + i);
            if (i == 0) {
                synchronized (server.state()) {
                    // The picture is set in the server state under its lock before that user
                    // likes, reusing the post's image path.
                    server.state().tokens.get(liker).profileImage = post.getMedia().get(0).getPath();
                }
            }
            Host.call("like/feed", "token", liker, "id", postId).close();
        }
        Intent intent = new Intent(app, UsersActivity.class).putExtra("token", bea).putExtra("post_id", postId)
                .putExtra("users_url", "https://api.newsapp.example/api/v2/feed-likes");
        RecyclerView list = Robolectric.buildActivity(UsersActivity.class, intent).setup().get().findViewById(R.id.recycler_view_users);
        for (int i = 1; i < 10; i++) {
            Drawable icon = ((ImageView) Host.row(list, i).findViewById(R.id.profile_image)).getDrawable();
            // A missing drawable maps to 0, which fails the equality just like a wrong icon.
            assertEquals(R.drawable.ic_account_circle_black_24dp, icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
        }
    }

    /**
     * Same paging check as for likers: twelve comments make a first page of ten and a second of
     * two.
     */
    @Test
    public void commentsPageOnScrollAndRefreshFromTheFirstPage() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = Host.post(bea, "Bridge closed").getId();
        for (int i = 0; i < 12; i++) {
            // The numbered content lets the last row be checked for order.
            Host.call("comment-add", "token", bea, "feed", postId, "content", "Note " + i).close();
        }
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("token", bea).putExtra("post_id", postId);
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        scrollsFromTenToTwelve(comments, R.id.recycler_view_comments, R.id.swipe_refresh_layout_comments);
        assertEquals("Note 11", Host.text(Host.row(comments.findViewById(R.id.recycler_view_comments), 11), R.id.comment_text));
    }

    /** First page of ten, the second on scrolling to the end, and a refresh that starts over. */
    private static void scrollsFromTenToTwelve(Activity screen, int listId, int swipeId) throws Exception {
        RecyclerView list = screen.findViewById(listId);
        // Round 0 checks the first load. Round 1 pulls to refresh and must again show exactly ten
        // items, which proves the refresh starts over at page one rather than appending.
        for (int round = 0; round < 2; round++) {
            if (round > 0) {
                Host.pullDown(screen.findViewById(swipeId));
            }
            // Requiring laid-out children as well as ten items gives the scroll rows to move past.
            Host.await("first page", () -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
            // An offset far larger than the list reaches its end, which requests the next page.
            list.scrollBy(0, 100000);
            // Lets the UI thread handle the scroll before the wait for the second page.
            Host.rowsWaitForTheUiThread(list);
            // Twelve is ten from the first page plus the two remaining items.
            Host.await("second page", () -> list.getAdapter().getItemCount() == 12);
        }
    }

    // ---- helpers ----

    /** Signs in (the last one signed in is the app's user); returns the token. */
    private String token(String email, String name) throws IOException {
        // Each call also makes this account the app's current user.
        return Host.signIn(app, email, name).getCredentials().getToken();
    }

    /**
     * Maps a token to its user id in the server state; an unknown token fails with a
     * NullPointerException.
     */
    private String id(String token) {
        synchronized (server.state()) {
            return server.state().tokens.get(token).id;
        }
    }

    /**
     * Opens the feed as whoever signed in last and returns once its progress indicator is gone, so
     * the rows exist.
     */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("feed", () -> main.findViewById(R.id.progress_main).getVisibility() == View.GONE);
        return main;
    }
}
