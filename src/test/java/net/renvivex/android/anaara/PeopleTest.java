package net.renvivex.android.anaara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;

import net.renvivex.android.anaara.model.Media;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.view.DividerItemDecoration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import javax.imageio.ImageIO;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, jobs 13-15 and 29: comments, likers and followers, profile, media viewer. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    // ---- jobs ----

    @Test
    public void commentButtonListsCommentsAndPostsANewOne() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = post(bea, "Bridge closed");
        Host.call("comment-add", "token", bea, "feed", postId, "content", "Since noon").close();
        String al = token("al@example.org", "Al");
        MainActivity main = home();
        row(main, R.id.recycler_view_main, 0).findViewById(R.id.post_comment).performClick();
        Activity comments = next(main);
        assertEquals("Since noon", text(row(comments, R.id.recycler_view_comments, 0), R.id.comment_text));
        assertEquals(View.GONE, comments.findViewById(R.id.progress_comments).getVisibility());

        EditText box = comments.findViewById(R.id.comment_text_area);
        comments.findViewById(R.id.comment_submit).performClick();
        assertEquals(app.getString(R.string.field_empty), box.getError().toString());
        assertEquals(app.getString(R.string.alert_missing_comment), ShadowToast.getTextOfLatestToast());
        box.setText("Detour via the ring road");
        comments.findViewById(R.id.comment_submit).performClick();
        Host.await("comment screen closed", comments::isFinishing);
        synchronized (server.state()) {
            assertEquals(2, server.state().comments.size());
            assertEquals("Detour via the ring road", server.state().comments.get(1).content);
            assertEquals(id(al), server.state().comments.get(1).userId);
        }
    }

    @Test
    public void likesCountOpensTheLikers() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = post(bea, "Bridge closed");
        Host.call("like/feed", "token", token("cy@example.org", "Cy"), "id", postId).close();
        Host.call("like/feed", "token", token("al@example.org", "Al"), "id", postId).close();
        MainActivity main = home();
        View likes = row(main, R.id.recycler_view_main, 0).findViewById(R.id.post_like_num);
        assertEquals("2", ((TextView) likes).getText().toString());
        likes.performClick();
        Activity users = next(main);
        RecyclerView list = users.findViewById(R.id.recycler_view_users);
        assertEquals("Cy", text(row(users, R.id.recycler_view_users, 0), R.id.profile_name));
        assertEquals("Al", text(row(users, R.id.recycler_view_users, 1), R.id.profile_name));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(list.getItemDecorationAt(0) instanceof DividerItemDecoration);
        synchronized (server.state()) {
            assertEquals(2, server.state().likes.stream().filter(l -> l.postId.equals(postId)).count());
        }
    }

    @Test
    public void profileNameOpensTheProfileWhereTheUserIsFollowed() throws Exception {
        String bea = token("bea@example.org", "Bea");
        post(bea, "Bridge closed");
        String al = token("al@example.org", "Al");
        MainActivity main = home();
        row(main, R.id.recycler_view_main, 0).findViewById(R.id.profile_name).performClick();
        Activity profile = next(main);
        View header = profile.findViewById(R.id.profile_container);
        Host.await("header", () -> "Bea".equals(text(header, R.id.profile_name)));
        assertEquals("Bridge closed", text(row(profile, R.id.profile_recycler_view, 0), R.id.post_title));
        assertEquals(app.getString(R.string.member_since) + " " + Calendar.getInstance().get(Calendar.YEAR),
                text(header, R.id.profile_age));
        assertEquals("0", text(header, R.id.profile_followers));

        profile.findViewById(R.id.follow_user).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.following_user).getVisibility());
        Host.await("follow on server", () -> {
            synchronized (server.state()) {
                return server.state().follows.size() == 1;
            }
        });
        profile.findViewById(R.id.profile_followers).performClick();
        Activity followers = next(profile);
        assertEquals("Al", text(row(followers, R.id.recycler_view_users, 0), R.id.profile_name));
        synchronized (server.state()) {
            assertEquals(id(al), server.state().follows.get(0).followerId);
            assertEquals(id(bea), server.state().follows.get(0).userId);
        }
    }

    @Test
    public void drawerHeaderOpensTheOwnProfileWithBadgesAndFollowing() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String editor = token("editor@newsportal.example", "Editor");
        Host.call("follow-user", "token", bea, "userid", id(editor)).close();
        Host.call("follow-user", "token", editor, "userid", id(bea)).close();
        MainActivity main = home();
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getHeaderView(0).performClick();
        Activity profile = next(main);
        assertEquals(id(editor), profile.getIntent().getStringExtra("param_type_val"));
        View header = profile.findViewById(R.id.profile_container);
        Host.await("header", () -> "Editor".equals(text(header, R.id.profile_name)));
        assertNotNull(((ImageView) header.findViewById(R.id.badge_verified)).getDrawable());
        assertNotNull(((ImageView) header.findViewById(R.id.badge_rank)).getDrawable());
        assertEquals(View.GONE, header.findViewById(R.id.follow_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.following_user).getVisibility());
        assertEquals("1", text(header, R.id.profile_followers));
        assertEquals("1", text(header, R.id.profile_following));

        header.findViewById(R.id.profile_following_title).performClick();
        Activity following = next(profile);
        assertEquals("Bea", text(row(following, R.id.recycler_view_users, 0), R.id.profile_name));
    }

    @Test
    public void tappingAnImageTheGridOrPlayOpensTheMediaViewer() throws Exception {
        String bea = token("bea@example.org", "Bea");
        post(bea, "One photo", "image/png");
        post(bea, "A clip", "video/mp4");
        post(bea, "Two photos", "image/png", "image/png");
        token("al@example.org", "Al");
        MainActivity main = home();

        row(main, R.id.recycler_view_main, 2).findViewById(R.id.post_image).performClick();
        Activity image = next(main);
        Host.await("image shown", () -> ((ImageView) image.findViewById(R.id.media_image)).getDrawable() != null);
        assertEquals(View.GONE, image.findViewById(R.id.media_video).getVisibility());

        row(main, R.id.recycler_view_main, 1).findViewById(R.id.play_button).performClick();
        Activity video = next(main);
        VideoView player = video.findViewById(R.id.media_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.media_image).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        GridView grid = row(main, R.id.recycler_view_main, 0).findViewById(R.id.post_image_grid);
        Host.await("grid", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        Intent second = shadowOf(main).getNextStartedActivity();
        synchronized (server.state()) {
            assertEquals(server.state().posts.get(0).media.get(0).path, ((Media) image.getIntent().getSerializableExtra("media")).getPath());
            String clip = server.state().posts.get(1).media.get(0).path;
            assertEquals(clip, shadowOf(player).getVideoURIString());
            assertEquals("video/mp4", server.state().files.get(clip.substring(BackendServer.MEDIA_URL.length())).contentType);
            assertEquals(server.state().posts.get(2).media.get(1).path, ((Media) second.getSerializableExtra("media")).getPath());
        }
    }

    // ---- rules ----

    @Test
    public void userListsPageOnScrollAndRefreshFromTheFirstPage() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = post(bea, "Bridge closed");
        for (int i = 0; i < 12; i++) {
            Host.call("like/feed", "token", token("u" + i + "@example.org", "U" + i), "id", postId).close();
        }
        Intent intent = new Intent(app, UsersActivity.class).putExtra("token", bea).putExtra("post_id", postId)
                .putExtra("users_url", "https://api.newsapp.example/api/v2/feed-likes");
        Activity users = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
        scrollsFromTenToTwelve(users, R.id.recycler_view_users, R.id.swipe_refresh_layout_users);
        assertEquals("U11", text(row(users, R.id.recycler_view_users, 11), R.id.profile_name));
    }

    @Test
    public void commentsPageOnScrollAndRefreshFromTheFirstPage() throws Exception {
        String bea = token("bea@example.org", "Bea");
        String postId = post(bea, "Bridge closed");
        for (int i = 0; i < 12; i++) {
            Host.call("comment-add", "token", bea, "feed", postId, "content", "Note " + i).close();
        }
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("token", bea).putExtra("post_id", postId);
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        scrollsFromTenToTwelve(comments, R.id.recycler_view_comments, R.id.swipe_refresh_layout_comments);
        assertEquals("Note 11", text(row(comments, R.id.recycler_view_comments, 11), R.id.comment_text));
    }

    /** First page of ten, the second on scrolling to the end, and a refresh that starts over. */
    private static void scrollsFromTenToTwelve(Activity screen, int listId, int swipeId) throws Exception {
        RecyclerView list = screen.findViewById(listId);
        for (int round = 0; round < 2; round++) {
            if (round > 0) {
                // Pulled down at the top; the gesture ends in the layout's listener, which has no getter.
                list.scrollToPosition(0);
                Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(swipeId))).onRefresh();
            }
            Host.await("first page", () -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
            list.scrollBy(0, 100000);
            Host.await("second page", () -> list.getAdapter().getItemCount() == 12);
        }
    }

    // ---- helpers ----

    /** Signs in (the last one signed in is the app's user); returns the token. */
    private String token(String email, String name) throws IOException {
        return Host.signIn(app, email, name).getCredentials().getToken();
    }

    private String id(String token) {
        synchronized (server.state()) {
            return server.state().tokens.get(token).id;
        }
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("feed", () -> main.findViewById(R.id.progress_main).getVisibility() == View.GONE);
        return main;
    }

    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row at that position of the screen's list, laid out. */
    private static View row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        Host.await("row " + position, () -> {
            if (list.getAdapter().getItemCount() > position) list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A post made with the app's multipart feed-post form, one 8x8 PNG per file type. */
    private static String post(String token, String title, String... fileTypes) throws IOException {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String[] fields = {"apik", Host.APIK, "token", token, "device", "android", "section", "sec-local",
                "loc", "25.2,55.3", "locname", "Dubai", "title", title, "status", title + "!"};
        for (int i = 0; i < fields.length; i += 2) form.addFormDataPart(fields[i], fields[i + 1]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        for (String type : fileTypes) form.addFormDataPart("file[]", "f", RequestBody.create(MediaType.parse(type), png.toByteArray()));
        Request request = new Request.Builder().url("https://api.newsportal.example/api/feed-post").post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), Post.class).getId();
        }
    }
}
