/*
 * Exercises composing posts in PostActivity under Robolectric against a fresh local backend.
 * Covered are text posts from the floating button, camera photos and videos, gallery picks, and
 * the checks that refuse to send. setUp signs in one account, grants fine location and enables
 * both location providers, so a post waits only on Host.fix for its position. Each test opens the
 * composer from MainActivity, fills it through pickSection and send, and waits for it to finish.
 * It then reads the last stored post and its uploaded bytes from the server state under its lock.
 * Activity results are handed back by hand with receiveResult, because each activity is built
 * separately.
 */
package net.renvivex.android.anaara;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text, photo and video posts. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /**
     * stored() registers video metadata only for rows put in the VIDEOS table.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private BackendServer server;
    private Application app;
    /**
     * The signed-in account; its token, user id and new-user flag are used across the tests.
     */
    private BlinkResponse me;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        app = RuntimeEnvironment.getApplication();
        me = Host.signIn(app, "poster@mail.example", "Poster");
        // With the permission already granted, the composer can ask for a fix without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so that location requests are not refused.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failed test, so each backend started in setUp is stopped.
        server.shutdown();
    }

    /**
     * Three older posts are seeded so the new post must show up in an existing feed; Host.fix
     * supplies the position stored with the post.
     */
    @Test
    public void textPostFromTheFloatingButtonReachesTheServerAndTheFeed() throws Exception {
        for (int i = 0; i < 3; i++) {
            Host.post(token(), "Old " + i, "sec-culture", "1,1");
        }
        Host.fix(25.2048, 55.2708);
        MainActivity main = main();
        Host.await("the feed", () -> find(main, "Old 2") != null);
        IntentForResult started = open(main, R.id.fab_txt);
        PostActivity post = Host.start(started.intent);
        EditText title = post.findViewById(R.id.post_title);
        // A title of spaces only counts as empty.
        title.setText("   ");
        assertEquals(app.getString(R.string.field_empty), title.getError().toString());
        title.setText("Road closed");
        // The error clears as soon as real text is typed.
        assertNull(title.getError());
        // Back asks whether to discard; the negative button keeps the composer open with its text.
        post.onBackPressed();
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(post.isFinishing());

        State.PostRec sent = send(post, "Local", "Road closed", "Water main burst");
        // Choosing the section labelled Local stores sec-local, and with no media attached the
        // type is text.
        assertEquals(Arrays.asList("Water main burst", "sec-local", me.getCredentials().getUserid(), "text"),
                Arrays.asList(sent.text, sent.sectionId, sent.userId, sent.type));
        // The stored latitude must equal the fix within 1e-9.
        assertEquals(25.2048, sent.lat, 1e-9);
        // locname is the place name the app resolved for the fix.
        assertEquals("Dubai, United Arab Emirates", sent.locname);
        assertTrue(sent.media.isEmpty());
        // The feed is not updated until the composer's result reaches MainActivity.
        assertNull(find(main, "Road closed"));
        // Handing over the composer's result is what makes MainActivity add the new post.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        Host.await("the new post in the feed", () -> find(main, "Road closed") != null);
    }

    /**
     * The photo is taken before a screen rotation, and the video is taken only after the camera
     * permission is granted.
     */
    @Test
    public void photoAndVideoFromTheCameraAreUploadedWithTheirBytes() throws Exception {
        Host.fix(24.7136, 46.6753);
        // Storage permission is granted before the photo button, so the camera is started straight
        // away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Kept as a controller so the activity can be recreated while the camera is open.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, Host.home(me, "poster@mail.example", false)).setup();
        IntentForResult camera = open(home.get(), R.id.fab_pic);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = jpeg(64, 48);
        // Writes the photo where the app asked the camera to save it, as the camera app would.
        write(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo);
        // The screen was turned while the camera was open.
        MainActivity main = home.recreate().get();
        // The image result carries no data, so the recreated activity must still know the output
        // uri it gave the camera.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        postFrom(main, photo, "image");

        open(main, R.id.fab_vid);
        // Without the camera permission, the video button first requests it instead of starting
        // the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A result of 0 is PERMISSION_GRANTED, after which the video capture is started.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The bytes are arbitrary; stored() registers the clip's size, duration and a frame for
        // the app to read.
        byte[] video = new byte[5000];
        Arrays.fill(video, (byte) 7);
        // The video result carries the stored file's uri as its data.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(stored(VIDEOS, video)));
        postFrom(main, video, "video");
    }

    /**
     * Two images arrive as one multi-pick in ClipData and a video arrives as a single uri; all
     * three must be uploaded in pick order.
     */
    @Test
    public void galleryPicksAttachedToATextPostAreAllUploaded() throws Exception {
        PostActivity post = Host.start(open(main(), R.id.fab_txt).intent);
        Host.fix(30.0444, 31.2357);  // a fix that comes after the screen opened
        // Two small JPEGs of different sizes and a 3000-byte zero-filled video.
        byte[][] bytes = {jpeg(30, 20), jpeg(20, 30), new byte[3000]};
        ClipData several = ClipData.newRawUri("picks", stored(IMAGES, bytes[0]));
        several.addItem(new ClipData.Item(stored(IMAGES, bytes[1])));
        Intent chosen = new Intent();
        chosen.setClipData(several);
        shadowOf(post).receiveResult(open(post, R.id.attach_image).intent, Activity.RESULT_OK, chosen);
        // The picked images produce a preview bitmap.
        assertNotNull(preview(post));
        shadowOf(post).receiveResult(open(post, R.id.attach_video).intent, Activity.RESULT_OK, new Intent().setData(stored(VIDEOS, bytes[2])));

        State.PostRec sent = send(post, "Sports", "Market day", "Stalls in the square");
        // One video among the attachments makes the post's type video.
        assertEquals("video", sent.type);
        assertEquals("Cairo, Egypt", sent.locname);
        for (int i = 0; i < 3; i++) {
            // Every item came from the gallery, so each is marked as such.
            assertTrue(sent.media.get(i).gallery);
            // Stored files keep pick order: images 0 and 1, then the video.
            assertArrayEquals(bytes[i], served(sent.media.get(i)));
        }
    }

    /**
     * No fix is supplied in this test, so even complete text cannot be sent.
     */
    @Test
    public void postMediaRefusesWithoutSectionTextOrFix_andBackDiscards() throws Exception {
        PostActivity post = Host.start(open(main(), R.id.fab_txt).intent);
        EditText title = post.findViewById(R.id.post_title);
        EditText description = post.findViewById(R.id.post_description);
        // Without a section, sending is refused with a toast before the text is checked.
        post.findViewById(R.id.post_media).performClick();
        assertEquals(app.getString(R.string.alert_missing_section), ShadowToast.getTextOfLatestToast());
        pickSection(post, "Local");
        post.findViewById(R.id.post_media).performClick();
        // Both empty fields are flagged in one attempt.
        assertEquals(app.getString(R.string.field_empty), title.getError().toString());
        assertEquals(app.getString(R.string.field_empty), description.getError().toString());
        title.setText("No fix");
        description.setText("Nowhere");
        post.findViewById(R.id.post_media).performClick();
        // With section and text set, the only thing missing is the fix, and the app reports it is
        // still acquiring the location.
        assertEquals(app.getString(R.string.alert_aquiring_location), ShadowToast.getTextOfLatestToast());

        post.onBackPressed();
        // The positive button confirms the discard: the composer finishes as cancelled.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
        // Nothing was stored on the server.
        assertTrue(Host.holds(server, st -> st.posts.isEmpty()));
    }

    // ---- steps a user takes ----

    private MainActivity main() {
        // Opens the feed for the signed-in account, passing its new-user flag through Host.home.
        return Host.start(Host.home(me, "poster@mail.example", me.getUser().isNewUser()));
    }

    /** Taps a button (on MainActivity, after showing the floating buttons) and returns what it started. */
    private static IntentForResult open(Activity activity, int button) {
        // The floating buttons stay hidden until the toggle is tapped; other activities are tapped
        // as they are.
        if (activity instanceof MainActivity && activity.findViewById(button).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.fab_toggle).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        }
        activity.findViewById(button).performClick();
        // Returns the start-for-result the tap produced.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Posts from the screen the camera's result opened: preview, upload progress, the bytes kept. */
    private void postFrom(MainActivity main, byte[] bytes, String type) {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        PostActivity post = Host.start(started.intent);
        assertNotNull(preview(post));
        State.PostRec sent = send(post, "Local", "From the camera", "Just now");
        // A completed upload leaves the progress bar at 100.
        assertEquals(100, ((ProgressBar) post.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(type, sent.type);
        // Camera media is not marked as coming from the gallery.
        assertFalse(sent.media.get(0).gallery);
        assertArrayEquals(bytes, served(sent.media.get(0)));
        // Passes the composer's code and data back to MainActivity, as the feed would receive
        // them.
        shadowOf(main).receiveResult(started.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
    }

    /** Picks the section, types the post and sends it; returns what the server keeps. */
    private State.PostRec send(PostActivity post, String section, String title, String text) {
        pickSection(post, section);
        ((EditText) post.findViewById(R.id.post_title)).setText(title);
        ((EditText) post.findViewById(R.id.post_description)).setText(text);
        // The post_media button sends the post once all checks pass.
        post.findViewById(R.id.post_media).performClick();
        // Progress shows as soon as sending starts, before the activity finishes.
        assertEquals(View.VISIBLE, post.findViewById(R.id.progress_bar).getVisibility());
        Host.await("the post to be sent", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        synchronized (server.state()) {
            // The newest post is the last in the list, and its title confirms it is the one just
            // sent.
            State.PostRec sent = server.state().posts.get(server.state().posts.size() - 1);
            assertEquals(title, sent.title);
            return sent;
        }
    }

    private void pickSection(PostActivity post, String name) {
        post.findViewById(R.id.display_sections).performClick();
        Intent intent = shadowOf(post).getNextStartedActivityForResult().intent;
        // The sections screen is opened in its post-picking mode.
        assertTrue(intent.getBooleanExtra("is_post", false));
        SectionsActivity sections = Host.start(intent);
        Host.await("the sections", () -> find(sections, name) != null);
        find(sections, name).performClick();
        // Tapping a section finishes the picker at once with the choice as its result.
        assertTrue(sections.isFinishing());
        shadowOf(post).receiveResult(intent, shadowOf(sections).getResultCode(), shadowOf(sections).getResultIntent());
        // After the result is handed back, the button shows the chosen section's name.
        assertEquals(name, ((Button) post.findViewById(R.id.display_sections)).getText().toString());
    }

    /** Answers the discard question CancelPostDialogFragment asks. */
    private void dialogButton(int which) {
        // Runs pending main-thread work so the dialog fragment is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_cancel_post_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(which).performClick();
        // Runs the work the button triggers, such as finishing the composer, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap preview(PostActivity post) {
        // A missing or non-bitmap drawable throws here rather than returning null.
        return ((BitmapDrawable) ((ImageView) post.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
    }

    private static View find(Activity activity, String text) {
        // Searches the whole window, dialogs excepted, starting at the decor view.
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Depth-first in child order; the first TextView whose whole text matches wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The loop condition also checks the type, so views that are not groups are skipped.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- the device and the server ----

    private String token() {
        return me.getCredentials().getToken();
    }

    private byte[] served(State.MediaRec media) {
        synchronized (server.state()) {
            // Stripping the MEDIA_URL prefix from the stored path gives the key into the server's
            // files map.
            return server.state().files.get(media.path.substring(BackendServer.MEDIA_URL.length())).bytes;
        }
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, encoded as JPEG; different sizes give
        // different bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A file put in the media store, as the camera app records it or the gallery holds it. */
    private Uri stored(Uri table, byte[] bytes) throws Exception {
        // An empty row is inserted first so the resolver can hand out a uri to write to.
        Uri uri = app.getContentResolver().insert(table, new ContentValues());
        write(uri, bytes);
        if (table.equals(VIDEOS)) {
            String path;
            // The row's DATA path is the key the metadata shadow looks values up by.
            try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                row.moveToFirst();
                path = row.getString(0);
            }
            // What the device's decoder reads from it: a 2 s clip of 320x240 frames.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            // The frame sits at 1,000,000 microseconds, one second into the two-second clip.
            ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        return uri;
    }

    /** Writes a file at a media store uri, as the camera app does at EXTRA_OUTPUT. */
    private void write(Uri uri, byte[] bytes) throws Exception {
        // Writes through the content resolver, the same way a camera app fills EXTRA_OUTPUT.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }
}
