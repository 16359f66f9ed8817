// Stand-in for the app's backend server. Every host the app calls (api.newsportal.example,
// api.newsapp.example, api.example, app.example, backend.example, feed.example, news.example,
// kukurap.renvivex.net, s3-us-west-2.amazonaws.com for appsinfo.json, ...) is this one server,
// reached through the JVM proxy settings that routeHere() sets: an https proxy that answers CONNECT
// and then serves TLS itself, and a plain http proxy. State is in memory (State); the admin lists
// come from stubs/backend/data.json.
//
// server.p12 and trust.p12 (in stubs/backend, password "changeit") were made once with:
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500
//     -dname "CN=api.newsportal.example"
//     -ext "SAN=dns:api.newsportal.example,dns:www.newsportal.example,dns:share.newsportal.example,dns:api.newsapp.example,dns:www.newsapp.example,dns:api.example,dns:app.example,dns:backend.example,dns:feed.example,dns:news.example,dns:share.example,dns:site.example,dns:kukurap.renvivex.net,dns:graph.facebook.com,dns:s3-us-west-2.amazonaws.com"
//     -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
//   keytool -exportcert -alias backend -keystore server.p12 -storetype PKCS12 -storepass changeit -file backend.crt
//   keytool -importcert -noprompt -alias backend -file backend.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.renvivex.android.anaara.model.BlinkResponse;
import net.renvivex.android.anaara.model.Comment;
import net.renvivex.android.anaara.model.Comments;
import net.renvivex.android.anaara.model.Credentials;
import net.renvivex.android.anaara.model.Media;
import net.renvivex.android.anaara.model.ModelData;
import net.renvivex.android.anaara.model.Notification;
import net.renvivex.android.anaara.model.NotificationData;
import net.renvivex.android.anaara.model.Notifications;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.model.Posts;
import net.renvivex.android.anaara.model.Results;
import net.renvivex.android.anaara.model.Section;
import net.renvivex.android.anaara.model.Sections;
import net.renvivex.android.anaara.model.Subjects;
import net.renvivex.android.anaara.model.SubjectsData;
import net.renvivex.android.anaara.model.TokenResponse;
import net.renvivex.android.anaara.model.User;
import net.renvivex.android.anaara.model.Users;
import net.renvivex.android.anaara.model.UsersData;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;

public class BackendServer {
    /** Where uploaded files are served; any of the server's https names would do. */
    public static final String MEDIA_URL = "https://api.newsportal.example/media/";
    private static final File DIR = new File(System.getProperty("backend.dir", "stubs/backend"));
    /** Held so its level sticks: MockWebServer logs every request at INFO otherwise. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer httpsProxy = new MockWebServer();
    private final MockWebServer httpProxy = new MockWebServer();
    private final State state;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private BackendServer(State state) {
        this.state = state;
    }

    /** Loads data.json and listens on two random loopback ports; any failure to do so is thrown unchecked. */
    public static BackendServer start() {
        MOCK_LOG.setLevel(Level.WARNING);
        try {
            BackendServer server = new BackendServer(new State(new File(DIR, "data.json")));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), null, null);
            server.httpsProxy.useHttps(sslContext.getSocketFactory(), true);
            server.httpsProxy.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            Dispatcher dispatcher = server.new Router();
            server.httpsProxy.setDispatcher(dispatcher);
            server.httpProxy.setDispatcher(dispatcher);
            server.httpsProxy.start(InetAddress.getLoopbackAddress(), 0);
            server.httpProxy.start(InetAddress.getLoopbackAddress(), 0);
            return server;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Points this JVM's https and http connections at this server. */
    public void routeHere() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(httpsProxy.getPort()));
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(httpProxy.getPort()));
    }

    /** Stops both ports and clears the proxy settings if they point here. */
    public void shutdown() throws IOException {
        if (String.valueOf(httpsProxy.getPort()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        httpsProxy.shutdown();
        httpProxy.shutdown();
    }

    /** The in-memory store, for tests to read. Synchronize on it while reading during calls. */
    public State state() {
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println("https proxy port " + server.httpsProxy.getPort() + ", http proxy port " + server.httpProxy.getPort());
        Thread.currentThread().join();
    }

    /** Ends a call with an HTTP error status. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private class Router extends Dispatcher {
        /** Tells MockWebServer to switch to TLS after answering a CONNECT. */
        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            // Through the http proxy the target is absolute (http://host/path), so getPath() is no use.
            String path = request.getRequestLine().split(" ")[1].replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*", "");
            synchronized (state) {
                try {
                    return answer(path, Form.parse(request));
                } catch (Refusal e) {
                    return new MockResponse().setResponseCode(e.code);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500);
                }
            }
        }
    }

    private MockResponse answer(String path, Form f) {
        if (path.equals("/static/html/terms.html")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(state.data.termsHtml);
        }
        if (path.equals("/assets.newsportal.example/appsinfo.json")) {
            return json(state.data.apps);
        }
        if (path.startsWith("/media/")) {
            State.Blob blob = state.files.get(path.substring("/media/".length()));
            if (blob == null) throw new Refusal(404);
            return new MockResponse().setHeader("Content-Type", blob.contentType).setBody(new Buffer().write(blob.bytes));
        }
        if (!path.startsWith("/api/")) throw new Refusal(404);
        if (!state.data.apik.equals(f.get("apik"))) throw new Refusal(403);
        String call = path.substring("/api/".length());
        if (call.equals("register")) return json(register(f));
        if (call.equals("login")) return json(login(f));
        State.UserRec me = state.tokens.get(f.get("token"));
        if (me == null) throw new Refusal(403);
        return json(call(call, f, me));
    }

    private Object call(String call, Form f, State.UserRec me) {
        switch (call) {
            case "token-renew": {
                state.tokens.remove(f.get("token"));
                return tokenResponse(newToken(me), me);
            }
            case "updateinfo": {
                State.UserRec other = state.userByEmail(f.need("email"));
                if (other != null && other != me) throw new Refusal(409);
                me.email = f.need("email");
                me.name = f.need("name");
                return user(me, me);
            }
            case "user-update-info":
                me.name = f.need("name");
                return user(me, me);
            case "upload-profile-image": {
                Part file = f.part("file[]");
                if (file == null) throw new Refusal(400);
                me.profileImage = store("profile-" + state.nextId(), file.contentType, file.bytes);
                return user(me, me);
            }
            case "declined":
                // The terms come again at the next sign-in.
                me.declined = true;
                me.newUser = true;
                return user(me, me);
            case "language_update":
                me.lang = f.need("lang");
                return user(me, me);
            case "location_update":
                me.loc = f.need("loc");
                me.locname = f.need("locname");
                return user(me, me);
            case "registerdevice/v2/android": {
                String token = f.need("dtoken");
                state.devices.removeIf(d -> d.token.equals(token));
                State.Device device = new State.Device();
                device.userId = me.id;
                device.name = f.get("dname");
                device.token = token;
                state.devices.add(device);
                return device;
            }
            case "unregisterdevice/v2/android": {
                String token = f.need("dtoken");
                if (!state.devices.removeIf(d -> d.token.equals(token) && d.userId.equals(me.id))) throw new Refusal(404);
                return user(me, me);
            }
            case "feed-sections":
                return sections(state.data.sections, null);
            case "feed-sections/user":
                return sections(state.postableSections(me), null);
            case "user-assignments":
                return sections(null, state.assignments(me));
            case "contact-subjects": {
                Subjects subjects = new Subjects();
                subjects.setData(new SubjectsData());
                subjects.getData().setSubjects(state.data.subjects);
                return subjects;
            }
            case "contact": {
                String subject = f.need("subject");
                if (state.data.subjects.stream().noneMatch(s -> s.getName().equals(subject))) throw new Refusal(400);
                State.ContactMessage message = new State.ContactMessage();
                message.userId = me.id;
                message.subject = subject;
                message.message = f.need("message");
                state.contactMessages.add(message);
                return message;
            }
            case "feed-post":
                return post(addPost(f, me), me);
            case "feed":
                return feed(f, me);
            case "search": {
                String s = f.need("s").toLowerCase();
                return posts(newestFirst(p -> (p.title + " " + p.text).toLowerCase().contains(s)), f, me, user(me, me));
            }
            case "like/feed": {
                State.PostRec post = existingPost(f.need("id"));
                if (state.like(me.id, post.id) == null) {
                    State.Like like = new State.Like();
                    like.userId = me.id;
                    like.postId = post.id;
                    state.likes.add(like);
                    state.notify(post.userId, "like", me.id, post.id, post.title);
                }
                return post(post, me);
            }
            case "unlike/feed": {
                State.PostRec post = existingPost(f.need("id"));
                state.likes.remove(state.like(me.id, post.id));
                return post(post, me);
            }
            case "report-abuse": {
                State.PostRec post = existingPost(f.need("id"));
                State.Report report = new State.Report();
                report.userId = me.id;
                report.postId = post.id;
                report.reason = f.need("reason");
                state.reports.add(report);
                state.notify(post.userId, "abuse", me.id, post.id, post.title);
                return post(post, me);
            }
            case "comment-add": {
                State.PostRec post = existingPost(f.need("feed"));
                State.CommentRec comment = new State.CommentRec();
                comment.id = state.nextId();
                comment.postId = post.id;
                comment.userId = me.id;
                comment.content = f.need("content");
                comment.createdAt = State.now();
                state.comments.add(comment);
                state.notify(post.userId, "comment", me.id, post.id, post.title);
                return comment(comment, me);
            }
            case "comments/main": {
                String postId = existingPost(f.need("feed")).id;
                List<State.CommentRec> all = state.comments.stream().filter(c -> c.postId.equals(postId)).collect(Collectors.toList());
                Results results = new Results();
                Comments comments = new Comments();
                comments.setData(page(all, f, results).stream().map(c -> comment(c, me)).collect(Collectors.toList()));
                return withResults(comments, results);
            }
            case "v2/feed-likes": {
                String postId = existingPost(f.need("feed")).id;
                return users(state.likes.stream().filter(l -> l.postId.equals(postId)).map(l -> l.userId), f, me);
            }
            case "v2/user-followers": {
                String userId = existingUser(f.need("userid")).id;
                return users(state.follows.stream().filter(x -> x.userId.equals(userId)).map(x -> x.followerId), f, me);
            }
            case "v2/user-following": {
                String userId = existingUser(f.need("userid")).id;
                return users(state.follows.stream().filter(x -> x.followerId.equals(userId)).map(x -> x.userId), f, me);
            }
            case "follow-user": {
                State.UserRec user = existingUser(f.need("userid"));
                if (user == me) throw new Refusal(400);
                if (state.follow(me.id, user.id) == null) {
                    State.Follow follow = new State.Follow();
                    follow.followerId = me.id;
                    follow.userId = user.id;
                    state.follows.add(follow);
                    state.notify(user.id, "follow", me.id, me.id, me.name);
                }
                return user(user, me);
            }
            case "unfollow-user": {
                State.UserRec user = existingUser(f.need("userid"));
                state.follows.remove(state.follow(me.id, user.id));
                return user(user, me);
            }
            case "notification":
                return notifications(me);
            default:
                throw new Refusal(404);
        }
    }

    private BlinkResponse register(Form f) {
        if (state.userByEmail(f.need("email")) != null) throw new Refusal(409);
        State.UserRec u = state.addUser(f.need("email"), f.need("name"), "system", null);
        u.password = f.need("password");
        BlinkResponse response = new BlinkResponse();
        response.setUser(user(u, u));
        return response;
    }

    /** System accounts sign in with email and password (sent as smtoken); others by smid, created at first sign-in. */
    private BlinkResponse login(Form f) {
        String loginType = f.need("logintype");
        String password = f.need("smtoken");
        State.UserRec u;
        if (loginType.equals("system")) {
            u = state.userByEmail(f.need("email"));
            if (u == null || !password.equals(u.password)) throw new Refusal(403);
        } else {
            String smId = f.need("smid");
            u = state.users.stream().filter(x -> loginType.equals(x.loginType) && smId.equals(x.smId)).findFirst().orElse(null);
            if (u == null) {
                u = state.addUser(f.get("email"), f.get("name"), loginType, smId);
                u.profileImage = f.get("smprofile");
            }
        }
        BlinkResponse response = new BlinkResponse();
        response.setCredentials(tokenResponse(newToken(u), u).getCredentials());
        response.setUser(user(u, u));
        u.newUser = false;
        return response;
    }

    private String newToken(State.UserRec u) {
        String token = UUID.randomUUID().toString();
        state.tokens.put(token, u);
        return token;
    }

    private TokenResponse tokenResponse(String token, State.UserRec u) {
        Credentials credentials = new Credentials();
        credentials.setToken(token);
        credentials.setUserid(u.id);
        TokenResponse response = new TokenResponse();
        response.setCredentials(credentials);
        return response;
    }

    /** feed-post: the form's fields, and each file[] part (after its gallery part) as a media item. */
    private State.PostRec addPost(Form f, State.UserRec me) {
        String sectionId = f.need("section");
        if (state.postableSections(me).stream().noneMatch(s -> s.getId().equals(sectionId))) throw new Refusal(403);
        String[] loc = f.need("loc").split(",");
        State.PostRec p = new State.PostRec();
        p.id = state.nextId();
        p.userId = me.id;
        p.title = f.need("title");
        p.text = f.need("status");
        p.sectionId = sectionId;
        p.locname = f.get("locname");
        try {
            p.lat = Double.parseDouble(loc[0]);
            p.lng = Double.parseDouble(loc[1]);
        } catch (RuntimeException e) {
            throw new Refusal(400);
        }
        p.createdAt = State.now();
        p.type = "text";
        List<Part> gallery = f.parts("gallery");
        List<Part> files = f.parts("file[]");
        for (int i = 0; i < files.size(); i++) {
            Part file = files.get(i);
            boolean video = file.contentType != null && file.contentType.startsWith("video/");
            State.MediaRec m = new State.MediaRec();
            m.contentType = file.contentType != null ? file.contentType : "image/jpeg";
            m.gallery = i < gallery.size() && "true".equals(gallery.get(i).text());
            String name = "post-" + p.id + "-" + i;
            m.path = store(name, m.contentType, file.bytes);
            m.thumb = store(name + "-thumb", "image/jpeg", thumbnail(video ? null : file.bytes));
            p.media.add(m);
            if (video) {
                p.type = "video";
            } else if (p.type.equals("text")) {
                p.type = "image";
            }
        }
        state.posts.add(p);
        return p;
    }

    private JsonObject feed(Form f, State.UserRec me) {
        String param = f.get("type_param");
        switch (f.need("type")) {
            case "picked": {
                List<State.PostRec> picked = newestFirst(p -> true);
                picked.sort(Comparator.comparingLong((State.PostRec p) -> state.likes.stream().filter(l -> l.postId.equals(p.id)).count()).reversed());
                return posts(picked.subList(0, Math.min(state.data.picks, picked.size())), f, me, user(me, me));
            }
            case "home":
                return posts(newestFirst(p -> true), f, me, user(me, me));
            case "section":
                return posts(newestFirst(p -> p.sectionId.equals(param)), f, me, user(me, me));
            case "user": {
                State.UserRec owner = existingUser(param);
                return posts(newestFirst(p -> p.userId.equals(owner.id)), f, me, user(owner, me));
            }
            case "item":
                return posts(newestFirst(p -> p.id.equals(param)), f, me, user(me, me));
            case "nearby": {
                double[] at = new double[2];
                try {
                    at[0] = Double.parseDouble(param.split(",")[0]);
                    at[1] = Double.parseDouble(param.split(",")[1]);
                } catch (RuntimeException e) {
                    throw new Refusal(400);
                }
                return posts(newestFirst(p -> km(at[0], at[1], p.lat, p.lng) <= state.data.nearbyKm), f, me, user(me, me));
            }
            default:
                throw new Refusal(400);
        }
    }

    /** Great-circle distance in kilometres. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private List<State.PostRec> newestFirst(Predicate<State.PostRec> filter) {
        List<State.PostRec> list = state.posts.stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private JsonObject posts(List<State.PostRec> all, Form f, State.UserRec me, User top) {
        Results results = new Results();
        Posts posts = new Posts();
        posts.setData(page(all, f, results).stream().map(p -> post(p, me)).collect(Collectors.toList()));
        posts.setUser(top);
        return withResults(posts, results);
    }

    private JsonObject users(Stream<String> ids, Form f, State.UserRec me) {
        List<String> all = ids.collect(Collectors.toList());
        Results results = new Results();
        Users users = new Users();
        users.setData(new UsersData());
        users.getData().setItems(page(all, f, results).stream().map(id -> user(state.user(id), me)).collect(Collectors.toList()));
        return withResults(users, results);
    }

    /** One page of the list: "page" counts from 1 (default 1), "offset" items are skipped first. */
    private <T> List<T> page(List<T> all, Form f, Results results) {
        int page, offset;
        try {
            page = f.get("page") == null ? 1 : Integer.parseInt(f.get("page"));
            offset = f.get("offset") == null ? 0 : Integer.parseInt(f.get("offset"));
        } catch (NumberFormatException e) {
            throw new Refusal(400);
        }
        if (page < 1 || offset < 0) throw new Refusal(400);
        int from = (int) Math.min(all.size(), offset + (long) (page - 1) * state.data.pageSize);
        int to = Math.min(all.size(), from + state.data.pageSize);
        results.setCurrentPage(page);
        results.setMore(to < all.size() ? 1 : 0);
        return new ArrayList<>(all.subList(from, to));
    }

    /** No model holds "results", so it is added next to the model's own keys. */
    private JsonObject withResults(Object answer, Results results) {
        JsonObject json = gson.toJsonTree(answer).getAsJsonObject();
        json.add("results", gson.toJsonTree(results));
        return json;
    }

    private Sections sections(List<Section> data, List<Section> assignments) {
        Sections sections = new Sections();
        sections.setData(data);
        sections.setAssignments(assignments);
        return sections;
    }

    private Notifications notifications(State.UserRec me) {
        List<Notification> list = new ArrayList<>();
        for (State.NotificationRec n : state.notifications) {
            if (!n.userId.equals(me.id)) continue;
            Notification notification = new Notification();
            notification.setId(n.id);
            notification.setNotificationData(notificationData(n, me));
            list.add(0, notification);
        }
        Notifications notifications = new Notifications();
        notifications.setData(list);
        return notifications;
    }

    /** One notification's data, as its list and its push message carry it. */
    private NotificationData notificationData(State.NotificationRec n, State.UserRec me) {
        ModelData model = new ModelData();
        model.setId(n.modelId);
        model.setModelId(n.modelId);
        model.setTitle(n.title);
        NotificationData data = new NotificationData();
        data.setAction(n.action);
        data.setUser(n.fromId == null ? null : user(state.user(n.fromId), me));
        data.setModelData(model);
        data.setCreatedAt(n.createdAt);
        return data;
    }

    /**
     * The push message the server sends to the devices of a notification's user: "message", the
     * text to show, and "params", the JSON of the notification's data.
     */
    public Map<String, String> push(State.NotificationRec n) {
        synchronized (state) {
            NotificationData data = notificationData(n, state.user(n.userId));
            Map<String, String> push = new LinkedHashMap<>();
            push.put("message", (data.getUser() == null ? "" : data.getUser().getName() + " ") + n.action + ": " + n.title);
            push.put("params", gson.toJson(data));
            return push;
        }
    }

    /** A user as the viewer sees them. */
    private User user(State.UserRec u, State.UserRec viewer) {
        int followers = (int) state.follows.stream().filter(x -> x.userId.equals(u.id)).count();
        int badge = 0;
        for (int threshold : state.data.badgeFollowers) {
            if (followers >= threshold) badge++;
        }
        User user = new User();
        user.setId(u.id);
        user.setName(u.name);
        user.setProfileImage(u.profileImage);
        user.setCreatedAt(u.createdAt);
        user.setVerified(state.verified(u));
        user.setNewUser(u.newUser);
        user.setYouFollowed(state.follow(viewer.id, u.id) != null);
        user.setBadge(badge);
        user.setFollowersCount(followers);
        user.setFollowingCount((int) state.follows.stream().filter(x -> x.followerId.equals(u.id)).count());
        return user;
    }

    /** A post as the viewer sees it. */
    private Post post(State.PostRec p, State.UserRec viewer) {
        Post post = new Post();
        post.setId(p.id);
        post.setType(p.type);
        post.setTitle(p.title);
        post.setText(p.text);
        post.setLocname(p.locname);
        post.setCreatedAt(p.createdAt);
        post.setUser(user(state.user(p.userId), viewer));
        List<Media> media = new ArrayList<>();
        for (State.MediaRec m : p.media) {
            Media item = new Media();
            item.setPath(m.path);
            item.setThumb(m.thumb);
            media.add(item);
        }
        post.setMedia(media);
        post.setLikes((int) state.likes.stream().filter(l -> l.postId.equals(p.id)).count());
        post.setCommentsCount((int) state.comments.stream().filter(c -> c.postId.equals(p.id)).count());
        post.setYouliked(state.like(viewer.id, p.id) != null);
        return post;
    }

    private Comment comment(State.CommentRec c, State.UserRec viewer) {
        Comment comment = new Comment();
        comment.setContent(c.content);
        comment.setUser(user(state.user(c.userId), viewer));
        comment.setCreatedAt(c.createdAt);
        return comment;
    }

    private State.PostRec existingPost(String id) {
        State.PostRec post = state.post(id);
        if (post == null) throw new Refusal(404);
        return post;
    }

    private State.UserRec existingUser(String id) {
        State.UserRec user = state.user(id);
        if (user == null) throw new Refusal(404);
        return user;
    }

    /** Keeps the bytes and returns the URL they are served at. */
    private String store(String name, String contentType, byte[] bytes) {
        State.Blob blob = new State.Blob();
        blob.contentType = contentType != null ? contentType : "image/jpeg";
        blob.bytes = bytes;
        state.files.put(name, blob);
        return MEDIA_URL + name;
    }

    /** A JPEG at most 320 pixels wide of the image; a plain grey frame for a video or bytes that are no image. */
    private static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (source == null) {
                source = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = source.createGraphics();
                g.setColor(java.awt.Color.GRAY);
                g.fillRect(0, 0, 320, 180);
                g.dispose();
            }
            int width = Math.min(320, source.getWidth());
            int height = Math.max(1, source.getHeight() * width / source.getWidth());
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Refusal(500);
        }
    }

    private MockResponse json(Object answer) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(answer));
    }

    /** One form field or file of a request. */
    static class Part {
        String name, contentType;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The fields of a url-encoded or multipart request body, in order. */
    static class Form {
        final List<Part> parts = new ArrayList<>();

        Part part(String name) {
            List<Part> found = parts(name);
            return found.isEmpty() ? null : found.get(0);
        }

        List<Part> parts(String name) {
            return parts.stream().filter(p -> p.name.equals(name)).collect(Collectors.toList());
        }

        String get(String name) {
            Part part = part(name);
            return part == null ? null : part.text();
        }

        /** A field the call cannot do without: missing or empty ends it with 400. */
        String need(String name) {
            String value = get(name);
            if (value == null || value.isEmpty()) throw new Refusal(400);
            return value;
        }

        static Form parse(RecordedRequest request) {
            Form form = new Form();
            String type = request.getHeader("Content-Type");
            ByteString body = request.getBody().clone().readByteString();
            if (type != null && type.startsWith("multipart/")) {
                // Parts are separated by CRLF "--" boundary; the last boundary is followed by "--".
                ByteString delimiter = ByteString.encodeUtf8("\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
                ByteString all = new Buffer().writeUtf8("\r\n").write(body).readByteString();
                int at = all.indexOf(delimiter);
                while (at >= 0 && !all.rangeEquals(at + delimiter.size(), ByteString.encodeUtf8("--"), 0, 2)) {
                    int start = at + delimiter.size() + 2;
                    int next = all.indexOf(delimiter, start);
                    int headersEnd = all.indexOf(ByteString.encodeUtf8("\r\n\r\n"), start);
                    if (next < 0 || headersEnd < 0 || headersEnd > next) throw new Refusal(400);
                    Part part = new Part();
                    for (String header : all.substring(start, headersEnd).utf8().split("\r\n")) {
                        String lower = header.toLowerCase();
                        if (lower.startsWith("content-disposition:")) {
                            part.name = header.replaceFirst(".*; *name=\"([^\"]*)\".*", "$1");
                        } else if (lower.startsWith("content-type:")) {
                            part.contentType = header.substring("content-type:".length()).trim();
                        }
                    }
                    part.bytes = all.substring(headersEnd + 4, next).toByteArray();
                    form.parts.add(part);
                    at = next;
                }
            } else {
                for (String pair : body.utf8().split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    Part part = new Part();
                    try {
                        part.name = URLDecoder.decode(kv[0], "UTF-8");
                        part.bytes = URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8").getBytes(StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        throw new Refusal(400);
                    }
                    form.parts.add(part);
                }
            }
            return form;
        }
    }
}
