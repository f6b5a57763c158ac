// Stand-in for the chat server the app dials (https://chat-server.example/api/ and its websocket on
// :9511): an in-memory HTTP + websocket server on one 127.0.0.1 port (NanoWSD) serving the calls the
// app makes, plus the call service's licence check (/api/project/check), which always refuses.
// With the system property stubserver.keystore (a PKCS12 key, password stubserver.keystorePassword,
// made by the build into target/stub-server.p12) it speaks TLS (https and wss), else plain HTTP.
// Test-only; nothing is pre-seeded, users come from login/register; uploads are served at /uploads/.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;

/**
 * Usage from tests: {@code ChatServer s = new ChatServer(0); int port = s.start(); ... s.lastCode(phone) ...
 * s.stop();}. Every reply is {code, msg, data, count} with code 200 for success; websocket pushes are
 * {type, code, msg, data}.
 */
public class ChatServer {
    private static final Gson GSON = new Gson();

    private final Http http;
    private final String scheme;
    private final Path uploads;
    private final Random random = new Random();
    private final Map<String, Api> open = new HashMap<>();
    private final Map<String, Api> authed = new HashMap<>();

    private int seq;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> friendships = new LinkedHashMap<>(); // pair key -> since
    private final Map<String, Integer> rooms = new HashMap<>(); // pair key -> room_id
    private final Set<String> tops = new HashSet<>(); // "owner>friend"
    private final List<int[]> follows = new ArrayList<>(); // {follower, followee}
    private final List<Request> requests = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<int[]> praises = new ArrayList<>(); // {user, circle}
    private final List<Comment> comments = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<String[]> complaints = new ArrayList<>();
    private final Map<Integer, Integer> seen = new HashMap<>(); // user -> newest circle id served in the hot feed
    private final Map<Integer, Sock> sockets = new HashMap<>();

    public ChatServer(int port) {
        http = new Http(port);
        String keystore = System.getProperty("stubserver.keystore");
        scheme = keystore == null ? "http" : "https";
        try {
            uploads = Files.createTempDirectory("stub-chat-uploads");
            if (keystore != null) {
                char[] password = System.getProperty("stubserver.keystorePassword", "").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Path.of(keystore))) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                http.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        routes();
    }

    /** Starts listening on 127.0.0.1 and returns the bound port. */
    public int start() throws IOException {
        http.start(0, true); // no read timeout: websockets stay idle between heartbeats
        return http.getListeningPort();
    }

    public void stop() {
        http.stop();
    }

    public int port() {
        return http.getListeningPort();
    }

    /** The SMS code last issued for this phone and not yet used, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.start());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- model

    static class User {
        int id, sex;
        boolean uploaded;
        String phone, password, username, head = "";
        final Map<String, Integer> conf = new LinkedHashMap<>(Map.of("release", 1, "praise", 1, "search", 1,
                "temporary_chat", 1, "forward_card", 1, "recommend", 1));
        final List<String[]> contacts = new ArrayList<>(); // {name, phone}
    }

    static class Request {
        int from, to, status;
        String type, time;
    }

    static class Group {
        int id;
        String name, time;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    static class Msg {
        int id, room, gid, from, to, type, card;
        String content, time;
        final Set<Integer> readBy = new HashSet<>();
    }

    static class Circle {
        int id, user, width, height;
        String radio, cover, content, theme, time;
    }

    static class Comment {
        int id, circle, user;
        String content, time;
    }

    static class Notice {
        int id, user;
        String title, content, time;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    interface Api {
        Object call(Req r) throws IOException;
    }

    static class Req {
        Map<String, String> p, files;
        String host;
        User me;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k) {
            String v = s(k);
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }
    }

    // ---------------------------------------------------------------- transport

    class Http extends NanoWSD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Sock(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            return handle(session);
        }
    }

    class Sock extends NanoWSD.WebSocket {
        int user;

        Sock(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            synchronized (ChatServer.this) {
                Integer id = tokens.get(getHandshakeRequest().getParms().get("token"));
                if (id != null) bind(this, id);
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (ChatServer.this) {
                sockets.remove(user, this);
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            synchronized (ChatServer.this) {
                onSocket(this, frame.getTextPayload());
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession s) {
        String uri = s.getUri();
        if (uri.equals("/api/project/check")) // the call service's licence check always fails
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", "");
        if (uri.startsWith("/uploads/")) return serveUpload(uri.substring("/uploads/".length()));
        String path = uri.startsWith("/api/") ? uri.substring("/api/".length()) : "";
        Api api = open.containsKey(path) ? open.get(path) : authed.get(path);
        if (api == null || s.getMethod() != NanoHTTPD.Method.POST)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "");
        Object body;
        try {
            Req r = new Req();
            r.files = new HashMap<>();
            s.parseBody(r.files);
            r.p = s.getParms();
            r.host = s.getHeaders().get("host");
            synchronized (this) {
                r.me = users.get(tokens.get(r.s("token")));
                if (r.me == null && !open.containsKey(path)) throw new Fail(401, "登录已失效,请重新登录");
                body = api.call(r);
            }
        } catch (Fail f) {
            body = m("code", f.code, "msg", f.getMessage(), "count", 0);
        } catch (NumberFormatException e) {
            body = m("code", 400, "msg", "参数错误", "count", 0);
        } catch (IOException | NanoHTTPD.ResponseException e) {
            body = m("code", 500, "msg", "服务器错误", "count", 0);
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8",
                GSON.toJson(body));
    }

    private NanoHTTPD.Response serveUpload(String name) {
        Path f = uploads.resolve(name).normalize();
        try {
            if (f.startsWith(uploads) && Files.isRegularFile(f)) {
                String mime = URLConnection.guessContentTypeFromName(name);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        mime == null ? "application/octet-stream" : mime, Files.newInputStream(f), Files.size(f));
            }
        } catch (IOException ignored) {
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "");
    }

    // ---------------------------------------------------------------- HTTP API

    private void routes() {
        // login API (no token)
        open.put("handle/agreement", r -> ok(page("agreement.html"), "获取成功"));
        open.put("handle/privacy", r -> ok(page("privacy.html"), "获取成功"));
        open.put("login/getVerifyCode", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty()) throw new Fail(400, "手机号不能为空");
            boolean registered = byPhone(phone) != null;
            if ("1".equals(r.s("modular")) && registered) throw new Fail(400, "该手机号已注册");
            if (!"1".equals(r.s("modular")) && !registered) throw new Fail(400, "该手机号未注册");
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            System.out.println("[stub chat server] SMS code for " + phone + ": " + code);
            return ok(null, "验证码发送成功");
        });
        open.put("login/register", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty() || r.s("password").isEmpty()) throw new Fail(400, "手机号和密码不能为空");
            if (byPhone(phone) != null) throw new Fail(400, "该手机号已注册");
            useCode(phone, r.s("code"));
            User u = new User();
            u.id = ++seq;
            u.phone = phone;
            u.password = r.s("password");
            u.username = "用户" + phone.substring(Math.max(0, phone.length() - 4));
            users.put(u.id, u);
            for (User o : users.values())
                if (o.contacts.stream().anyMatch(c -> c[1].equals(phone)))
                    push(o.id, "register", 200, "通讯录好友已注册", m("id", u.id, "phone", phone));
            return ok(null, "注册成功");
        });
        open.put("login/index", r -> {
            User u = byPhone(r.s("phone"));
            if (u == null) throw new Fail(400, "该手机号未注册");
            if ("1".equals(r.s("type"))) {
                if (!u.password.equals(r.s("password"))) throw new Fail(400, "密码错误");
            } else useCode(u.phone, r.s("code"));
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.values().removeIf(id -> id == u.id); // one device per account: a new login ends the older one
            tokens.put(token, u.id);
            Map<String, Object> info = userInfo(u);
            info.put("token", token);
            return ok(info, "登录成功");
        });
        open.put("login/forgetPwd", r -> {
            User u = byPhone(r.s("phone"));
            if (u == null) throw new Fail(400, "该手机号未注册");
            if (r.s("password").isEmpty()) throw new Fail(400, "密码不能为空");
            useCode(u.phone, r.s("code"));
            u.password = r.s("password");
            return ok(null, "密码修改成功");
        });
        open.put("my/editMobile", r -> { // the token names the user
            if (r.me == null) throw new Fail(401, "登录已失效,请重新登录");
            if (byPhone(r.s("phone")) != null) throw new Fail(400, "该手机号已注册");
            useCode(r.s("phone"), r.s("code"));
            r.me.phone = r.s("phone");
            return ok(null, "手机号修改成功");
        });

        // friends
        authed.put("friend/friendList", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (User f : friendsOf(r.me.id)) {
                int room = room(r.me.id, f.id);
                Msg last = lastMsg(x -> x.room == room);
                rows.add(m("id", f.id, "name", f.username, "username", f.username, "head", f.head, "phone", f.phone,
                        "type", 1, "time", last != null ? last.time : friendships.get(key(r.me.id, f.id)),
                        "unread_num", unread(r.me.id, x -> x.room == room && x.to == r.me.id),
                        "is_top", tops.contains(r.me.id + ">" + f.id) ? 1 : 0, "room_id", room, "member_num", 0, "cate", 0));
            }
            for (Group g : groups.values()) {
                if (!g.members.contains(r.me.id)) continue;
                Msg last = lastMsg(x -> x.gid == g.id);
                rows.add(m("id", g.id, "name", g.name, "head", "", "type", 2, "time", last != null ? last.time : g.time,
                        "unread_num", unread(r.me.id, x -> x.gid == g.id && x.from != r.me.id), "is_top", 0,
                        "room_id", 0, "member_num", g.members.size(), "cate", 0));
            }
            rows.sort(Comparator.comparing((Map<String, Object> x) -> (Integer) x.get("is_top"))
                    .thenComparing(x -> (String) x.get("time")).reversed());
            return okList(r.i("page") > 1 ? List.of() : rows, "获取成功", rows.size()); // the list is not paged
        });
        authed.put("friend/choice", r -> {
            List<Object> rows = friendsOf(r.me.id).stream().map(f -> friendInfo(r.me, f)).collect(Collectors.toList());
            Collections.shuffle(rows, random);
            return okList(rows, "获取成功", rows.size());
        });
        authed.put("friend/search", r -> {
            String k = r.s("keyword");
            List<Object> rows = users.values().stream()
                    .filter(u -> !k.isEmpty() && u.id != r.me.id && (u.phone.contains(k) || u.username.contains(k))
                            && allowed(u, "search", r.me))
                    .map(u -> m("id", u.id, "username", u.username, "head", u.head, "phone", u.phone, "sex", u.sex,
                            "is_friend", isFriend(r.me.id, u.id) ? 1 : 0))
                    .collect(Collectors.toList());
            return okList(rows, "获取成功", rows.size());
        });
        authed.put("friend/sendRequest", r -> {
            User to = user(r.i("friend_id"));
            if (to.id == r.me.id) throw new Fail(400, "不能添加自己为好友");
            if (isFriend(r.me.id, to.id)) throw new Fail(400, "你们已经是好友了");
            Request q = requests.stream().filter(x -> x.from == r.me.id && x.to == to.id && x.status == 0).findFirst()
                    .orElseGet(() -> {
                        Request n = new Request();
                        n.from = r.me.id;
                        n.to = to.id;
                        requests.add(n);
                        return n;
                    });
            q.type = r.s("type");
            q.time = now();
            push(to.id, "send_friend", 200, "新的好友申请",
                    m("id", r.me.id, "username", r.me.username, "head", r.me.head, "phone", r.me.phone));
            return ok(null, "好友申请已发送");
        });
        authed.put("friend/seeRequest", r -> {
            List<Object> rows = new ArrayList<>();
            for (int i = requests.size() - 1; i >= 0; i--) {
                Request q = requests.get(i);
                if (q.to != r.me.id) continue;
                User u = users.get(q.from);
                rows.add(m("id", u.id, "username", u.username, "head", u.head, "phone", u.phone, "sex", u.sex,
                        "status", q.status, "type", q.type, "create_time", q.time));
            }
            return okList(rows, "获取成功", rows.size());
        });
        authed.put("friend/handle", r -> {
            int from = r.i("friend_id"), status = r.i("status");
            Request q = null;
            for (Request x : requests)
                if (x.from == from && x.to == r.me.id && (status != 1 || x.status == 0)) q = x;
            if (q == null) throw new Fail(400, isFriend(from, r.me.id) ? "你们已经是好友了" : "好友申请不存在");
            if (status == 1) {
                q.status = 1;
                friendships.put(key(from, r.me.id), now());
                room(from, r.me.id);
            } else requests.remove(q);
            push(from, "hand_friend", 200, status == 1 ? "对方已同意你的好友申请" : "对方拒绝了你的好友申请",
                    m("id", r.me.id, "username", r.me.username, "head", r.me.head, "status", status));
            return ok(null, status == 1 ? "已同意" : "已删除");
        });
        authed.put("friend/sendSession", r -> {
            User to = user(r.i("friend_id"));
            if (!isFriend(r.me.id, to.id) && !allowed(to, "temporary_chat", r.me)) throw new Fail(403, "对方设置了隐私权限");
            return ok(m("room_id", room(r.me.id, to.id)), "获取成功");
        });
        authed.put("friend/uploadMail", r -> {
            r.me.contacts.clear();
            for (JsonElement e : JsonParser.parseString(r.s("arr")).getAsJsonArray()) {
                if (e.isJsonPrimitive()) r.me.contacts.add(new String[]{"", e.getAsString()});
                else r.me.contacts.add(new String[]{str(e.getAsJsonObject(), "name"), str(e.getAsJsonObject(), "phone")});
            }
            r.me.uploaded = true;
            return mailList(r.me);
        });
        authed.put("friend/mailList", r -> mailList(r.me));

        // chat
        authed.put("chat/privateRecord", r -> {
            int room = room(r.me.id, user(r.i("friend_id")).id);
            return history(r, x -> x.room == room);
        });
        authed.put("chat/groupRecord", r -> {
            member(r.me, r.i("group_id"));
            return history(r, x -> x.gid == r.i("group_id"));
        });
        authed.put("chat/top", r -> {
            if (!isFriend(r.me.id, user(r.i("friend_id")).id)) throw new Fail(400, "请先添加好友");
            String k = r.me.id + ">" + r.i("friend_id");
            return ok(null, tops.remove(k) ? "已取消置顶" : tops.add(k) ? "置顶成功" : "");
        });

        // groups
        authed.put("group/create", r -> {
            if (r.s("name").isEmpty()) throw new Fail(400, "请输入群名称");
            Group g = new Group();
            g.id = ++seq;
            g.name = r.s("name");
            g.time = now();
            g.members.add(r.me.id);
            g.members.addAll(ids(r.s("member_id")));
            groups.put(g.id, g);
            return ok(m("id", g.id, "name", g.name), "创建成功");
        });
        authed.put("group/seeMember", r -> {
            List<Object> rows = member(r.me, r.i("group_id")).members.stream().map(id -> friendInfo(r.me, users.get(id)))
                    .collect(Collectors.toList());
            return okList(rows, "获取成功", rows.size());
        });
        authed.put("group/groupFriend", r -> {
            Group g = member(r.me, r.i("group_id"));
            List<Object> rows = friendsOf(r.me.id).stream().filter(f -> !g.members.contains(f.id))
                    .map(f -> friendInfo(r.me, f)).collect(Collectors.toList());
            return okList(rows, "获取成功", rows.size());
        });
        authed.put("group/invitation", r -> {
            List<Integer> ids = ids(r.s("member_id"));
            if (ids.isEmpty()) throw new Fail(400, "请选择成员");
            member(r.me, r.i("group_id")).members.addAll(ids);
            return ok(null, "邀请成功");
        });
        authed.put("group/out", r -> {
            Group g = member(r.me, r.i("group_id"));
            g.members.remove(r.me.id);
            if (g.members.isEmpty()) groups.remove(g.id);
            return ok(null, "已退出群聊");
        });

        // uploads
        authed.put("other/uploadAudio", r -> upload(r, "file", false));
        authed.put("other/uploadImg", r -> upload(r, "img", true));
        authed.put("circle/uploadRadio", r -> upload(r, "video", false));

        // circles
        authed.put("circle/add", r -> {
            if (r.s("radio").isEmpty()) throw new Fail(400, "请先上传视频");
            Circle c = new Circle();
            c.id = ++seq;
            c.user = r.me.id;
            c.radio = r.s("radio");
            c.cover = r.s("cover");
            c.content = r.s("content");
            c.theme = r.s("theme");
            c.width = r.i("width");
            c.height = r.i("height");
            c.time = now();
            circles.add(c);
            return ok(circleJson(c, r.me), "发布成功");
        });
        authed.put("circle/index", r -> {
            List<Circle> all = visible(r.me, c -> true);
            if (r.i("page") <= 1) all.stream().mapToInt(c -> c.id).max().ifPresent(id -> seen.put(r.me.id, id));
            all.sort(Comparator.comparingInt((Circle c) -> praisesOf(c.id)).thenComparingInt(c -> commentsOf(c.id)).reversed());
            return okPage(all, r, c -> circleJson(c, r.me));
        });
        authed.put("circle/circleReload", r -> {
            int last = seen.getOrDefault(r.me.id, 0);
            List<Circle> fresh = visible(r.me, c -> c.id > last);
            if (!fresh.isEmpty()) seen.put(r.me.id, fresh.get(0).id);
            return okPage(fresh, r, c -> circleJson(c, r.me));
        });
        authed.put("circle/attentionCircle", r -> okPage(visible(r.me, c -> follows(r.me.id, c.user)), r,
                c -> circleJson(c, r.me)));
        authed.put("circle/acquaintance", r -> okPage(visible(r.me, c -> c.user == r.me.id || isFriend(r.me.id, c.user)),
                r, c -> circleJson(c, r.me)));
        authed.put("circle/praise", r -> {
            Circle c = circle(r.i("circle_id"));
            if (praises.removeIf(x -> x[0] == r.me.id && x[1] == c.id)) return ok(null, "点赞取消");
            praises.add(new int[]{r.me.id, c.id});
            notice(c.user, r.me, "收到点赞", r.me.username + " 赞了你的动态");
            return ok(null, "点赞成功");
        });
        authed.put("circle/comment", r -> {
            Circle c = circle(r.i("circle_id"));
            if (r.s("comment").isEmpty()) throw new Fail(400, "请输入评论内容");
            Comment x = new Comment();
            x.id = ++seq;
            x.circle = c.id;
            x.user = r.me.id;
            x.content = r.s("comment");
            x.time = now();
            comments.add(x);
            notice(c.user, r.me, "收到评论", r.me.username + " 评论了你的动态: " + x.content);
            return ok(commentJson(x), "评论成功");
        });
        authed.put("circle/commentList", r -> {
            int id = circle(r.i("circle_id")).id;
            List<Comment> all = comments.stream().filter(x -> x.circle == id).collect(Collectors.toList());
            Collections.reverse(all);
            return okPage(all, r, this::commentJson);
        });
        authed.put("circle/attention", r -> {
            User to = user(r.i("friend_id"));
            if (to.id == r.me.id) throw new Fail(400, "不能关注自己");
            if (follows.removeIf(x -> x[0] == r.me.id && x[1] == to.id)) return ok(null, "已取消关注");
            follows.add(new int[]{r.me.id, to.id});
            notice(to.id, r.me, "新增关注", r.me.username + " 关注了你");
            return ok(null, "关注成功");
        });
        authed.put("circle_other/circleData", r -> {
            User u = user(r.i("user_id"));
            boolean friend = isFriend(r.me.id, u.id);
            return ok(m("user_id", u.id, "username", u.username, "head", u.head, "sex", u.sex,
                    "is_me", u.id == r.me.id, "is_friend", friend ? 1 : 0,
                    "room_id", friend ? room(r.me.id, u.id) : rooms.getOrDefault(key(r.me.id, u.id), 0),
                    "is_top", tops.contains(r.me.id + ">" + u.id) ? 1 : 0,
                    "is_attention", follows(r.me.id, u.id) ? 1 : 0, "can_see_attention", 1, "can_see_from_attention", 1,
                    "praise_num", String.valueOf(praisedTotal(u.id)), "attention_num", following(u.id).size(),
                    "fans_num", fans(u.id).size()), "获取成功");
        });
        authed.put("circle_other/circle", r -> okPage(published(r), r, c -> circleJson(c, r.me)));
        authed.put("circle_other/praiseList", r -> okPage(praised(r), r, c -> circleJson(c, r.me)));
        authed.put("circle_other/details", r -> okPage(r.i("type") == 1 ? published(r) : praised(r), r,
                c -> circleJson(c, r.me)));
        authed.put("circle_other/del", r -> {
            Circle c = circle(r.i("circle_id"));
            if (c.user != r.me.id) throw new Fail(403, "只能删除自己的动态");
            circles.remove(c);
            praises.removeIf(x -> x[1] == c.id);
            comments.removeIf(x -> x.circle == c.id);
            return ok(null, "删除成功");
        });
        authed.put("circle_other/attentionList", r -> okPage(following(user(r.i("user_id")).id), r, u -> fanJson(r.me, u)));
        authed.put("circle_other/fansList", r -> okPage(fans(user(r.i("user_id")).id), r, u -> fanJson(r.me, u)));

        // me
        authed.put("my/myConf", r -> {
            Map<String, Object> conf = new LinkedHashMap<>(r.me.conf);
            conf.put("id", r.me.id);
            return ok(conf, "获取成功");
        });
        authed.put("my/editUser", r -> {
            for (Map.Entry<String, String> e : r.p.entrySet()) {
                String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue().trim();
                if (v.isEmpty()) continue; // e.g. an avatar left unchanged
                switch (k) {
                    case "head": r.me.head = v; break;
                    case "username": r.me.username = v; break;
                    case "sex": r.me.sex = Integer.parseInt(v); break;
                    case "is_recommend": r.me.conf.put("recommend", Integer.parseInt(v)); break;
                    case "release": case "praise": case "search": case "temporary_chat": case "forward_card":
                        r.me.conf.put(k, Integer.parseInt(v)); break;
                    default:
                }
            }
            return ok(userInfo(r.me), "修改成功");
        });
        authed.put("other/getNotice", r -> {
            List<Notice> all = notices.stream().filter(n -> n.user == r.me.id).collect(Collectors.toList());
            Collections.reverse(all);
            return okPage(all, r, n -> m("id", n.id, "title", n.title, "content", n.content, "create_time", n.time));
        });
        authed.put("other/complaintAdd", r -> {
            if (r.s("title").isEmpty() || r.s("content").isEmpty()) throw new Fail(400, "请输入标题和内容");
            complaints.add(new String[]{String.valueOf(r.me.id), r.s("title"), r.s("content"), now()});
            notice(r.me.id, null, "投诉已提交", "我们已收到你的投诉: " + r.s("title"));
            return ok(null, "提交成功");
        });
        authed.put("other/delToken", r -> {
            tokens.remove(r.s("token"));
            return ok(null, "退出成功");
        });
    }

    private Object history(Req r, Predicate<Msg> in) {
        List<Msg> all = msgs.stream().filter(in).collect(Collectors.toList());
        Collections.reverse(all); // page 1 is the newest
        int limit = r.i("limit") > 0 ? r.i("limit") : 15;
        List<Msg> page = new ArrayList<>(slice(all, r.i("page"), limit));
        Collections.reverse(page);
        return okList(page.stream().map(this::msgJson).collect(Collectors.toList()), "获取成功",
                (int) all.stream().filter(x -> x.from != 0).count()); // system rows are not counted
    }

    private Object upload(Req r, String part, boolean image) throws IOException {
        String tmp = r.files.get(part);
        if (tmp == null) throw new Fail(400, "请选择文件");
        String ext = r.s(part).replaceAll("^.*\\.|[^A-Za-z0-9]", "");
        String name = ++seq + (ext.isEmpty() || ext.equals(r.s(part)) ? "" : "." + ext);
        Files.copy(Path.of(tmp), uploads.resolve(name));
        String url = scheme + "://" + r.host + "/uploads/" + name;
        return ok(m("path", url, "cover_img", image ? url : ""), "上传成功");
    }

    private Object mailList(User me) {
        List<Object> rows = new ArrayList<>();
        for (String[] c : me.contacts) {
            User u = byPhone(c[1]);
            if (u != null && u.id == me.id) continue;
            boolean shown = u != null && u.conf.get("recommend") == 1;
            rows.add(m("id", shown ? u.id : 0, "name", c[0], "phone", c[1], "username", shown ? u.username : "",
                    "head", shown ? u.head : "", "type", 3, "cate", !shown ? 0 : isFriend(me.id, u.id) ? 2 : 1));
        }
        return okList(rows, "获取成功", rows.size());
    }

    private List<Circle> published(Req r) {
        User u = user(r.i("user_id"));
        return visible(r.me, c -> c.user == u.id);
    }

    private List<Circle> praised(Req r) {
        User u = user(r.i("user_id"));
        if (!allowed(u, "praise", r.me)) throw new Fail(403, "用户设置了隐私权限，不可查看");
        List<Circle> rows = new ArrayList<>();
        for (int i = praises.size() - 1; i >= 0; i--)
            if (praises.get(i)[0] == u.id) {
                Circle c = circleOrNull(praises.get(i)[1]);
                if (c != null && allowed(users.get(c.user), "release", r.me)) rows.add(c);
            }
        return rows;
    }

    // ---------------------------------------------------------------- websocket

    private void bind(Sock ws, int user) {
        ws.user = user;
        sockets.put(user, ws); // one live connection per user: the latest
    }

    private void onSocket(Sock ws, String text) {
        JsonObject j;
        try {
            j = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String action = str(j, "action"), token = str(j, "token");
        Integer uid = tokens.get(token);
        if (uid == null) {
            if (action.equals("heartbeat") && !token.isEmpty()) send(ws, "heartbeat", 500, "登录已失效", null);
            return;
        }
        bind(ws, uid);
        User me = users.get(uid);
        switch (action) {
            case "heartbeat":
                push(me.id, "heartbeat", 200, "ok", m());
                break;
            case "private_chat": {
                User to = users.get(num(j, "friend_id"));
                String refused = to == null ? "用户不存在"
                        : !isFriend(me.id, to.id) && !allowed(to, "temporary_chat", me) ? "对方设置了隐私权限" : card(j, me);
                if (refused != null) {
                    push(me.id, action, 403, refused, m());
                    break;
                }
                Msg x = message(room(me.id, to.id), 0, me.id, to.id, num(j, "type"), str(j, "content"), num(j, "card_id"));
                push(to.id, action, 200, "新消息", msgJson(x));
                if (to.id != me.id) push(me.id, action, 200, "发送成功", msgJson(x));
                break;
            }
            case "group_chat": {
                Group g = groups.get(num(j, "gid"));
                String refused = g == null || !g.members.contains(me.id) ? "你不是群成员" : card(j, me);
                if (refused != null) {
                    push(me.id, action, 403, refused, m());
                    break;
                }
                Msg x = message(0, g.id, me.id, 0, num(j, "type"), str(j, "content"), num(j, "card_id"));
                for (int member : g.members) push(member, action, 200, "新消息", msgJson(x));
                break;
            }
            case "call_check": { // a call the call service could not place: kept as a system row of the pair's chat
                User to = users.get(num(j, "friend_id"));
                if (to == null) break;
                String callType = "";
                try {
                    callType = str(JsonParser.parseString(str(j, "room_desc")).getAsJsonObject(), "callType");
                } catch (RuntimeException ignored) {
                }
                Msg x = message(room(me.id, to.id), 0, 0, to.id, 1, ("2".equals(callType) ? "语音" : "视频") + "通话未接通", 0);
                push(to.id, "private_chat", 200, "未接来电", msgJson(x));
                push(me.id, "private_chat", 200, "对方未接通", msgJson(x));
                break;
            }
            case "readed_chat": {
                int id = num(j, "id"), type = num(j, "type");
                for (Msg x : msgs)
                    if (type == 1 ? x.room == id && x.to == me.id : x.gid == id) x.readBy.add(me.id);
                push(me.id, action, 200, "已读", m("id", id, "type", type, "user_id", me.id));
                if (type == 1)
                    rooms.forEach((k, v) -> {
                        if (v == id) for (String p : k.split(":"))
                            if (Integer.parseInt(p) != me.id) push(Integer.parseInt(p), action, 200, "对方已读",
                                    m("id", id, "type", type, "user_id", me.id));
                    });
                break;
            }
            case "readed_chatone": {
                int id = num(j, "id");
                for (Msg x : msgs)
                    if (x.id == id) {
                        x.readBy.add(me.id);
                        push(me.id, action, 200, "已读", m("id", id, "type", num(j, "type"), "user_id", me.id));
                        if (x.from != 0 && x.from != me.id)
                            push(x.from, action, 200, "对方已读", m("id", id, "type", num(j, "type"), "user_id", me.id));
                    }
                break;
            }
            default:
        }
    }

    /** Null if the card in this message (if any) may be sent, else why not. */
    private String card(JsonObject j, User me) {
        if (num(j, "type") != 3) return null;
        User c = users.get(num(j, "card_id"));
        return c == null ? "名片用户不存在" : allowed(c, "forward_card", me) ? null : "对方设置了名片不可转发";
    }

    private Msg message(int room, int gid, int from, int to, int type, String content, int card) {
        Msg x = new Msg();
        x.id = ++seq;
        x.room = room;
        x.gid = gid;
        x.from = from;
        x.to = to;
        x.type = type;
        x.content = content;
        x.card = card;
        x.time = now();
        x.readBy.add(from);
        msgs.add(x);
        return x;
    }

    private void push(int user, String type, int code, String msg, Object data) {
        Sock s = sockets.get(user);
        if (s != null) send(s, type, code, msg, data);
    }

    private void send(Sock s, String type, int code, String msg, Object data) {
        try {
            s.send(GSON.toJson(m("type", type, "code", code, "msg", msg, "data", data)));
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Object ok(Object data, String msg) {
        return m("code", 200, "msg", msg, "data", data == null ? List.of() : data, "count", 0);
    }

    private static Object okList(List<?> rows, String msg, int count) {
        return m("code", 200, "msg", msg, "data", rows, "count", count);
    }

    private <T> Object okPage(List<T> all, Req r, Function<T, Object> f) {
        List<Object> rows = slice(all, r.i("page"), r.i("limit") > 0 ? r.i("limit") : 10).stream().map(f)
                .collect(Collectors.toList());
        return okList(rows, "获取成功", all.size());
    }

    private static <T> List<T> slice(List<T> all, int page, int limit) {
        int from = (Math.max(page, 1) - 1) * limit;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + limit));
    }

    private static String str(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject j, String k) {
        JsonElement e = j.get(k);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private String page(String name) throws IOException {
        try (InputStream in = ChatServer.class.getResourceAsStream(name)) {
            if (in == null) throw new Fail(404, "协议不存在");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) throw new Fail(400, "验证码错误");
        codes.remove(phone);
    }

    private User byPhone(String phone) {
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(400, "用户不存在");
        return u;
    }

    private Circle circleOrNull(int id) {
        return circles.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private Circle circle(int id) {
        Circle c = circleOrNull(id);
        if (c == null) throw new Fail(400, "动态不存在");
        return c;
    }

    private Group member(User me, int gid) {
        Group g = groups.get(gid);
        if (g == null || !g.members.contains(me.id)) throw new Fail(403, "你不是群成员");
        return g;
    }

    private List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String s : csv.split(","))
            if (!s.isBlank()) ids.add(user(Integer.parseInt(s.trim())).id);
        return ids;
    }

    private static String key(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private boolean isFriend(int a, int b) {
        return friendships.containsKey(key(a, b));
    }

    /** The pair's chat room, the same for both users and for every call that names it. */
    private int room(int a, int b) {
        return rooms.computeIfAbsent(key(a, b), k -> ++seq);
    }

    private List<User> friendsOf(int id) {
        return users.values().stream().filter(u -> u.id != id && isFriend(id, u.id)).collect(Collectors.toList());
    }

    private boolean follows(int a, int b) {
        return follows.stream().anyMatch(x -> x[0] == a && x[1] == b);
    }

    private List<User> following(int id) {
        List<User> rows = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) if (follows.get(i)[0] == id) rows.add(users.get(follows.get(i)[1]));
        return rows;
    }

    private List<User> fans(int id) {
        List<User> rows = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) if (follows.get(i)[1] == id) rows.add(users.get(follows.get(i)[0]));
        return rows;
    }

    /** Privacy levels of my/editUser: 1 everyone, 2 people the owner follows, 3 mutual follows, 4 only the owner. */
    private boolean allowed(User owner, String setting, User viewer) {
        if (owner.id == viewer.id) return true;
        switch (owner.conf.get(setting)) {
            case 1: return true;
            case 2: return follows(owner.id, viewer.id);
            case 3: return follows(owner.id, viewer.id) && follows(viewer.id, owner.id);
            default: return false;
        }
    }

    /** Circles the viewer may see, newest first. */
    private List<Circle> visible(User viewer, Predicate<Circle> f) {
        List<Circle> rows = circles.stream().filter(c -> f.test(c) && allowed(users.get(c.user), "release", viewer))
                .collect(Collectors.toList());
        Collections.reverse(rows);
        return rows;
    }

    private int praisesOf(int circle) {
        return (int) praises.stream().filter(x -> x[1] == circle).count();
    }

    private int commentsOf(int circle) {
        return (int) comments.stream().filter(x -> x.circle == circle).count();
    }

    private int praisedTotal(int user) {
        return circles.stream().filter(c -> c.user == user).mapToInt(c -> praisesOf(c.id)).sum();
    }

    private Msg lastMsg(Predicate<Msg> in) {
        Msg last = null;
        for (Msg x : msgs) if (in.test(x)) last = x;
        return last;
    }

    private int unread(int me, Predicate<Msg> in) {
        return (int) msgs.stream().filter(x -> in.test(x) && !x.readBy.contains(me)).count();
    }

    private void notice(int user, User by, String title, String content) {
        if (by != null && by.id == user) return;
        Notice n = new Notice();
        n.id = ++seq;
        n.user = user;
        n.title = title;
        n.content = content;
        n.time = now();
        notices.add(n);
    }

    private Map<String, Object> userInfo(User u) {
        return m("user_id", u.id, "id", u.id, "is_upload", u.uploaded ? 1 : 0, "username", u.username, "head", u.head,
                "phone", u.phone, "sex", u.sex, "praise_num", String.valueOf(praisedTotal(u.id)),
                "attention_num", String.valueOf(following(u.id).size()), "fans_num", String.valueOf(fans(u.id).size()));
    }

    private Object friendInfo(User me, User u) {
        return m("id", u.id, "username", u.username, "head", u.head, "sex", u.sex,
                "room_id", isFriend(me.id, u.id) ? room(me.id, u.id) : 0);
    }

    private Object fanJson(User me, User u) {
        return m("user_id", u.id, "username", u.username, "head", u.head, "sex", u.sex,
                "attention", follows(me.id, u.id) ? 1 : 0);
    }

    private Object circleJson(Circle c, User viewer) {
        User u = users.get(c.user);
        return m("id", c.id, "circle_id", c.id, "user_id", u.id, "username", u.username, "head", u.head,
                "content", c.content, "cover", c.cover, "radio", c.radio, "theme", c.theme, "width", c.width,
                "height", c.height, "praise_num", praisesOf(c.id), "comment_num", commentsOf(c.id),
                "is_praise", praises.stream().anyMatch(x -> x[0] == viewer.id && x[1] == c.id) ? 1 : 0,
                "is_attention", follows(viewer.id, u.id) ? 1 : 0, "create_time", c.time);
    }

    private Object commentJson(Comment x) {
        User u = users.get(x.user);
        return m("id", x.id, "circle_id", x.circle, "user_id", u.id, "username", u.username, "head", u.head,
                "comment", x.content, "content", x.content, "create_time", x.time);
    }

    private Object msgJson(Msg x) {
        User u = users.get(x.from), c = users.get(x.card);
        return m("chat_id", x.id, "room_id", x.room, "gid", x.gid, "user_id", x.from, "send_id", x.from,
                "friend_id", x.to, "type", x.type, "content", x.content, "card_id", x.card,
                "card_username", c == null ? "" : c.username, "card_head", c == null ? "" : c.head,
                "username", u == null ? "" : u.username, "head", u == null ? "" : u.head,
                "create_time", x.time, "date", x.time);
    }
}
