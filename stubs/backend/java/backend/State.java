// Stand-in for the app's backend server: the in-memory store behind BackendServer, plus the lists
// an admin would set, read once from stubs/backend/data.json. Nothing is written to disk.
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.renvivex.android.anaara.model.AppInfo;
import net.renvivex.android.anaara.model.Section;
import net.renvivex.android.anaara.model.Subject;

public class State {
    /** data.json, read with snake_case keys (page_size, verified_emails, ...). */
    public static class Data {
        public String apik;
        public int pageSize;
        /** Editors' picks: the N most liked posts, newest first among equals. */
        public int picks;
        public double nearbyKm;
        public List<String> verifiedEmails;
        /** Follower counts for badge 1, 2 and 3. */
        public int[] badgeFollowers;
        public List<Section> sections;
        /** Sections only verified users may post to. */
        public List<String> verifiedSections;
        public List<Section> assignments;
        /** Assignment id to the emails it is given to; "*" gives it to everyone. */
        public Map<String, List<String>> assignedTo;
        public List<Subject> subjects;
        public List<AppInfo> apps;
        public String termsHtml;
    }

    public static class UserRec {
        public String id, email, password, name, loginType, smId, profileImage, createdAt, lang, loc, locname;
        public boolean newUser = true, declined;
    }

    public static class PostRec {
        public String id, userId, title, text, sectionId, locname, type, createdAt;
        public double lat, lng;
        public final List<MediaRec> media = new ArrayList<>();
    }

    public static class MediaRec {
        public String path, thumb, contentType;
        public boolean gallery;
    }

    public static class CommentRec {
        public String id, postId, userId, content, createdAt;
    }

    public static class Follow {
        public String followerId, userId;
    }

    public static class Like {
        public String userId, postId;
    }

    public static class Report {
        public String userId, postId, reason;
    }

    public static class Device {
        public String userId, name, token;
    }

    public static class ContactMessage {
        public String userId, subject, message;
    }

    /** One entry of a user's notification list: who did what to which post or assignment. */
    public static class NotificationRec {
        public String id, userId, action, fromId, modelId, title, createdAt;
    }

    public static class Blob {
        public String contentType;
        public byte[] bytes;
    }

    public final Data data;
    public final List<UserRec> users = new ArrayList<>();
    public final Map<String, UserRec> tokens = new LinkedHashMap<>();
    public final List<PostRec> posts = new ArrayList<>();
    public final List<CommentRec> comments = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<ContactMessage> contactMessages = new ArrayList<>();
    public final List<NotificationRec> notifications = new ArrayList<>();
    /** Uploaded files by name, served at BackendServer.MEDIA_URL + name. */
    public final Map<String, Blob> files = new LinkedHashMap<>();
    private int lastId;

    State(File dataFile) throws IOException {
        data = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
    }

    /** Ids are one sequence for every kind, so a user id never names a post. */
    String nextId() {
        return String.valueOf(++lastId);
    }

    /** Server time as the app reads it: "yyyy-MM-dd HH:mm:ss", GMT+4 wall time. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+4"));
        return format.format(new Date());
    }

    UserRec addUser(String email, String name, String loginType, String smId) {
        UserRec u = new UserRec();
        u.id = nextId();
        u.email = email;
        u.name = name;
        u.loginType = loginType;
        u.smId = smId;
        u.createdAt = now();
        users.add(u);
        for (Section a : assignments(u)) {
            notify(u.id, "assigned", null, a.getId(), a.getName());
        }
        return u;
    }

    UserRec user(String id) {
        for (UserRec u : users) {
            if (u.id.equals(id)) return u;
        }
        return null;
    }

    UserRec userByEmail(String email) {
        for (UserRec u : users) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    PostRec post(String id) {
        for (PostRec p : posts) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    boolean verified(UserRec u) {
        return u.email != null && data.verifiedEmails.stream().anyMatch(u.email::equalsIgnoreCase);
    }

    /** The assignments given to this user's email, or to everyone. */
    List<Section> assignments(UserRec u) {
        List<Section> result = new ArrayList<>();
        for (Section a : data.assignments) {
            List<String> to = data.assignedTo.get(a.getId());
            if (to != null && (to.contains("*") || (u.email != null && to.stream().anyMatch(u.email::equalsIgnoreCase)))) {
                result.add(a);
            }
        }
        return result;
    }

    /** Sections and assignments this user may post to. */
    List<Section> postableSections(UserRec u) {
        List<Section> result = new ArrayList<>();
        for (Section s : data.sections) {
            if (!data.verifiedSections.contains(s.getId()) || verified(u)) result.add(s);
        }
        result.addAll(assignments(u));
        return result;
    }

    Follow follow(String followerId, String userId) {
        for (Follow f : follows) {
            if (f.followerId.equals(followerId) && f.userId.equals(userId)) return f;
        }
        return null;
    }

    Like like(String userId, String postId) {
        for (Like l : likes) {
            if (l.userId.equals(userId) && l.postId.equals(postId)) return l;
        }
        return null;
    }

    /** Records a notification for userId unless the actor is that same user. */
    void notify(String userId, String action, String fromId, String modelId, String title) {
        if (userId.equals(fromId)) return;
        NotificationRec n = new NotificationRec();
        n.id = nextId();
        n.userId = userId;
        n.action = action;
        n.fromId = fromId;
        n.modelId = modelId;
        n.title = title;
        n.createdAt = now();
        notifications.add(n);
    }
}
