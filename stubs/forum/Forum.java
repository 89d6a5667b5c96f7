// Stand-in for the forum's server (the XML-RPC plug-in the app talks to); not part of the app.
// One forum's in-memory state, seeded from seed.txt, and its answers to the XML-RPC methods.
package forum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.xmlrpc.XmlRpcException;

public class Forum {
    public static class User {
        public String name, password;
        public boolean moderator, banned;
        public Date regTime;
        public final Set<Post> read = new HashSet<>();
        public final Set<Topic> subscribed = new LinkedHashSet<>();
        public final List<Message> inbox = new ArrayList<>(), sent = new ArrayList<>();
    }
    public static class Item {
        public String id, author, deleteReason;
        public boolean approved = true, deleted;
    }
    public static class Topic extends Item {
        public String boardId, title;
        public boolean sticky, closed;
        public final List<Post> posts = new ArrayList<>();
    }
    public static class Post extends Item {
        public Topic topic;
        public String title, text;
        public Date time;
        public final List<String[]> attachments = new ArrayList<>(); // {"image" or "other", file name}
    }
    public static class Message {
        public String id, from, to, subject, body;
        public Date sent;
        public boolean read;
    }
    public record Board(String id, String parentId, boolean subOnly, String name, String description) {}
    public record Report(String postId, String reporter, String reason) {}

    static final Set<String> MEMBER_ONLY = Set.of("reply_post", "save_raw_post", "get_raw_post", "subscribe_topic",
            "unsubscribe_topic", "report_post", "get_subscribed_topic", "get_participated_topic", "get_inbox_stat",
            "mark_all_as_read", "get_box_info", "get_box", "get_message", "create_message");

    public final String name;
    public final Map<String, String> config = new HashMap<>();
    /**
     * Users, boards, topics, posts and reports live only in memory and are lost with this object;
     * a real forum stores them in its database.
     */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Board> boards = new ArrayList<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, User> sessions = new HashMap<>();
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long clock;
    private String url = "";

    Forum(String[] cfg, List<String[]> content, File files) {
        this.name = cfg[1];
        this.files = files;
        config.putAll(Map.of("version", cfg[2], "api_level", cfg[3], "guest_okay", cfg[4], "goto_unread", "true",
                "goto_post", "true", "report_post", "true", "disable_bbcode", "false", "disable_latest", "false"));
        for (int i = 5; i < cfg.length; i++) config.put(cfg[i].split("=")[0], cfg[i].split("=")[1]);
        // Seeded posts are dated an hour apart from thirty days back (see tick); a real forum
        // keeps the time each post was written.
        clock = System.currentTimeMillis() - 30L * 24 * 3600_000;
        Topic t = null;
        Post last = null;
        for (String[] f : content) {
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.name = f[1];
                    u.password = f[2];
                    u.moderator = f[3].equals("moderator");
                    u.regTime = Date.from(LocalDate.parse(f[4]).atStartOfDay().toInstant(ZoneOffset.UTC));
                    users.put(u.name, u);
                }
                case "board" -> boards.add(new Board(f[1], f[2].equals("-") ? null : f[2], f[3].equals("true"), f[4], f[5]));
                case "topic" -> {
                    t = new Topic();
                    t.id = f[1];
                    t.boardId = f[2];
                    t.sticky = f[3].contains("sticky");
                    t.closed = f[3].contains("closed");
                    t.approved = !f[3].contains("unapproved");
                    t.title = f[4];
                    topics.put(t.id, t);
                }
                case "post" -> last = addPost(t, f[1], f[2], null, f[3].replace("\\n", "\n"), tick());
                case "posts" -> {
                    String[] who = f[2].split(",");
                    for (int i = 0; i < Integer.parseInt(f[1]); i++)
                        last = addPost(t, null, who[i % who.length], null,
                                f[3].replace("#", String.valueOf(t.posts.size() + 1)), tick());
                }
                case "attach" -> last.attachments.add(new String[] {f[1], f[2]});
                case "read" -> users.get(f[1]).read.addAll(topics.get(f[2]).posts.subList(0, Integer.parseInt(f[3])));
                case "sub" -> users.get(f[1]).subscribed.add(topics.get(f[2]));
                case "pm" -> deliver(f[1], f[2], f[3], f[5], f[6], tick(), f[4].equals("read"));
                default -> throw new IllegalArgumentException("Unknown seed line: " + f[0]);
            }
        }
    }

    private Date tick() {
        return new Date(clock += 3600_000);
    }

    private Post addPost(Topic t, String id, String author, String title, String text, Date time) {
        Post p = new Post();
        p.id = id != null ? id : String.valueOf(nextId);
        nextId = Math.max(nextId, Integer.parseInt(p.id) + 1);
        p.topic = t;
        p.author = author;
        p.title = title != null ? title : t.posts.isEmpty() ? t.title : "Re: " + t.title;
        p.text = text;
        p.time = time;
        if (t.posts.isEmpty()) t.author = author;
        t.posts.add(p);
        posts.put(p.id, p);
        return p;
    }

    private void deliver(String id, String from, String to, String subject, String body, Date time, boolean read) {
        nextId = Math.max(nextId, Integer.parseInt(id) + 1);
        for (int copy = 0; copy < 2; copy++) {
            Message m = new Message();
            m.id = id; m.from = from; m.to = to; m.subject = subject; m.body = body; m.sent = time;
            m.read = read || copy == 1;
            (copy == 0 ? users.get(to).inbox : users.get(from).sent).add(m);
        }
    }

    // ---- XML-RPC answers ----

    synchronized Object call(ForumServer.Request r, String m, Object[] p) throws XmlRpcException {
        url = r.url;
        User u = r.sid == null ? null : sessions.get(r.sid);
        boolean open = m.equals("get_config") || m.equals("login") || m.equals("logout_user");
        if (m.startsWith("m_") && Integer.parseInt(config.get("api_level")) < 4) throw fault(1, "Unknown method " + m);
        if (!open && u == null && (MEMBER_ONLY.contains(m) || m.startsWith("m_") || !flag("guest_okay")))
            throw fault(18, "You must log in first.");
        if (m.startsWith("m_") && !u.moderator) throw fault(18, "You do not have permission to do that.");
        boolean mod = mod(u);
        switch (m) {
            case "get_config": {
                Map<String, Object> c = map("version", config.get("version"),
                        "api_level", Integer.parseInt(config.get("api_level")));
                for (String k : List.of("guest_okay", "goto_unread", "goto_post", "report_post", "disable_bbcode", "disable_latest"))
                    c.put(k, flag(k));
                return c;
            }
            case "login": {
                User x = users.get(s(p, 0));
                if (x == null || !x.password.equals(s(p, 1))) return result(false, "Wrong username or password.");
                if (x.banned) return result(false, "You are banned.");
                r.newSid = new java.math.BigInteger(80, random).toString(16);
                sessions.put(r.newSid, x);
                Map<String, Object> a = result(true, "");
                a.put("can_pm", true);
                a.put("can_moderate", x.moderator);
                return a;
            }
            case "logout_user":
                if (r.sid != null) sessions.remove(r.sid);
                return map("result", true);
            case "get_forum":
                return children(null);
            case "get_topic": {
                String fid = s(p, 0);
                if (boards.stream().noneMatch(b -> b.id().equals(fid))) throw fault(18, "Forum not found.");
                List<Topic> l = visibleTopics(u).filter(t -> t.boardId.equals(fid))
                        .sorted(Comparator.comparing((Topic t) -> !t.sticky).thenComparing(t -> lastPost(t, u).time, Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                return topicList(l, n(p, 1), n(p, 2), u);
            }
            case "get_latest_topic":
                return topicList(latest(visibleTopics(u), u), n(p, 0), n(p, 1), u);
            case "get_subscribed_topic":
                return topicList(latest(visibleTopics(u).filter(u.subscribed::contains), u), n(p, 0), n(p, 1), u);
            case "get_participated_topic": {
                String who = s(p, 0).isEmpty() ? u.name : s(p, 0);
                return topicList(latest(visibleTopics(u).filter(t -> visiblePosts(t, u).stream()
                        .anyMatch(x -> x.author.equals(who))), u), n(p, 1), n(p, 2), u);
            }
            case "search_topic": {
                String q = s(p, 0).trim().toLowerCase();
                if (q.length() < 3) throw fault(20, "Search string too short.");
                return topicList(latest(visibleTopics(u).filter(t -> t.title.toLowerCase().contains(q) || visiblePosts(t, u)
                        .stream().anyMatch(x -> x.text.toLowerCase().contains(q))), u), n(p, 1), n(p, 2), u);
            }
            case "mark_all_as_read":
                topics.values().forEach(t -> u.read.addAll(t.posts));
                return map("result", true);
            case "get_thread":
                return thread(topic(s(p, 0), u), u, n(p, 1), n(p, 2), bool(p, 3), null);
            case "get_thread_by_unread": {
                Topic t = topic(s(p, 0), u);
                List<Post> l = visiblePosts(t, u);
                int i = u == null || l.isEmpty() ? 0 : l.indexOf(l.stream().filter(x -> !u.read.contains(x)).findFirst().orElse(l.get(l.size() - 1)));
                return page(t, u, i, n(p, 1), bool(p, 2));
            }
            case "get_thread_by_post": {
                Post x = post(s(p, 0), u);
                return page(x.topic, u, visiblePosts(x.topic, u).indexOf(x), n(p, 1), bool(p, 2));
            }
            case "get_raw_post": {
                Post x = post(s(p, 0), u);
                return map("post_id", x.id, "post_title", b(x.title), "post_content", b(files(x.text)));
            }
            case "get_quote_post": {
                Post x = post(s(p, 0), u);
                return map("post_id", x.id, "post_title", b("Re: " + x.topic.title),
                        "post_content", b("[quote=" + x.author + "]" + files(x.text) + "[/quote]\n"));
            }
            case "save_raw_post": {
                Post x = post(s(p, 0), u);
                if (!mod && !x.author.equals(u.name)) return result(false, "You can only edit your own posts.");
                x.title = s(p, 1);
                x.text = s(p, 2);
                return result(true, "");
            }
            case "reply_post": {
                Topic t = topic(s(p, 1), u);
                if (t.closed && !mod) return result(false, "This topic is closed.");
                if (s(p, 3).trim().isEmpty()) return result(false, "The message is empty.");
                Post x = addPost(t, null, u.name, s(p, 2).isEmpty() ? null : s(p, 2), s(p, 3), new Date());
                u.read.add(x);
                Map<String, Object> a = result(true, "");
                a.put("post_id", x.id);
                return a;
            }
            case "subscribe_topic":
                u.subscribed.add(topic(s(p, 0), u));
                return result(true, "");
            case "unsubscribe_topic":
                u.subscribed.remove(topic(s(p, 0), u));
                return result(true, "");
            case "report_post": {
                Post x = post(s(p, 0), u);
                if (!flag("report_post")) return result(false, "Reporting is turned off.");
                reports.add(new Report(x.id, u.name, s(p, 1)));
                return result(true, "");
            }
            case "m_stick_topic":
                topic(s(p, 0), u).sticky = n(p, 1) == 1;
                return result(true, "");
            case "m_close_topic":
                topic(s(p, 0), u).closed = n(p, 1) == 1;
                return result(true, "");
            case "m_approve_topic":
                topic(s(p, 0), u).approved = n(p, 1) == 1;
                return result(true, "");
            case "m_delete_topic":
            case "m_delete_post": {
                Item x = m.equals("m_delete_topic") ? topic(s(p, 0), u) : post(s(p, 0), u);
                x.deleted = true;
                x.deleteReason = s(p, 2);
                return result(true, "");
            }
            case "m_undelete_topic":
                topic(s(p, 0), u).deleted = false;
                return result(true, "");
            case "m_undelete_post":
                post(s(p, 0), u).deleted = false;
                return result(true, "");
            case "m_approve_post":
                post(s(p, 0), u).approved = n(p, 1) == 1;
                return result(true, "");
            case "m_ban_user": {
                User x = users.get(s(p, 0));
                if (x == null) return result(false, "User not found.");
                x.banned = true;
                sessions.values().removeIf(v -> v == x);
                if (n(p, 1) == 2) posts.values().stream().filter(y -> y.author.equals(x.name)).forEach(y -> y.deleted = true);
                return result(true, "");
            }
            case "get_user_info": {
                User x = users.get(s(p, 0).isEmpty() && u != null ? u.name : s(p, 0));
                if (x == null) throw fault(18, "User not found.");
                long count = posts.values().stream().filter(y -> y.author.equals(x.name) && !y.deleted).count();
                return map("user_name", b(x.name), "post_count", (int) count, "reg_time", x.regTime,
                        "is_online", sessions.containsValue(x),
                        "display_text", b(x.banned ? "Banned" : x.moderator ? "Moderator" : "Member"));
            }
            case "get_box_info":
                return map("list", new Object[] {
                        map("box_id", "1", "box_name", b("Inbox"), "box_type", "INBOX", "msg_count", u.inbox.size(),
                                "unread_count", unread(u)),
                        map("box_id", "2", "box_name", b("Sent"), "box_type", "SENT", "msg_count", u.sent.size(),
                                "unread_count", 0)});
            case "get_box": {
                List<Message> l = new ArrayList<>(box(u, s(p, 0)));
                Collections.reverse(l);
                return map("total_message_count", l.size(), "list", slice(l, n(p, 1), n(p, 2)).stream()
                        .map(x -> map("msg_id", x.id, "msg_state", x.read ? 2 : 1, "sent_date", x.sent,
                                "msg_from", b(x.from), "msg_subject", b(x.subject))).toArray());
            }
            case "get_message": {
                Message x = box(u, s(p, 1)).stream().filter(y -> y.id.equals(s(p, 0))).findFirst()
                        .orElseThrow(() -> fault(18, "Message not found."));
                x.read = true;
                return map("msg_from", b(x.from), "msg_subject", b(x.subject), "text_body", b(x.body), "sent_date", x.sent);
            }
            case "create_message": {
                Object[] to = p.length > 0 && p[0] instanceof Object[] a ? a : new Object[] {p.length > 0 ? p[0] : ""};
                List<String> names = Arrays.stream(to).map(Forum::text).collect(Collectors.toList());
                if (names.isEmpty() || !users.keySet().containsAll(names)) return result(false, "User not found.");
                String id = String.valueOf(nextId);
                Date now = new Date();
                for (String name : names) deliver(id, u.name, name, s(p, 1), s(p, 2), now, false);
                Map<String, Object> a = result(true, "");
                a.put("msg_id", id);
                return a;
            }
            case "get_inbox_stat":
                return map("inbox_unread_count", unread(u));
            default:
                throw fault(1, "Unknown method " + m);
        }
    }

    private Object[] children(String parent) {
        return boards.stream().filter(b -> Objects.equals(b.parentId(), parent))
                .map(b -> map("forum_id", b.id(), "forum_name", b(b.name()), "description", b(b.description()),
                        "sub_only", b.subOnly(), "child", children(b.id()))).toArray();
    }

    private Map<String, Object> thread(Topic t, User u, int start, int end, boolean bbcode, Integer position) {
        List<Post> l = visiblePosts(t, u);
        List<Post> shown = slice(l, start, end);
        if (u != null) u.read.addAll(shown);
        boolean mod = mod(u), reply = u != null && (!t.closed || mod);
        Map<String, Object> a = map("topic_id", t.id, "topic_title", b(t.title), "total_post_num", l.size(),
                "is_subscribed", u != null && u.subscribed.contains(t), "can_reply", reply, "can_upload", reply,
                "can_delete", mod, "can_close", mod, "can_sticky", mod, "is_closed", t.closed,
                "posts", shown.stream().map(x -> post(x, u, bbcode)).toArray());
        if (position != null) a.put("position", position);
        return a;
    }

    private Map<String, Object> page(Topic t, User u, int index, int perPage, boolean bbcode) {
        int per = perPage > 0 ? perPage : 10, start = index / per * per;
        return thread(t, u, start, start + per - 1, bbcode, index + 1);
    }

    private Map<String, Object> post(Post x, User u, boolean bbcode) {
        boolean mod = mod(u);
        User a = users.get(x.author);
        String text = files(x.text);
        if (!bbcode) text = text.replaceAll("(?i)\\[/?(?!(?:quote|img|url)\\b)[a-z*]+(?:=[^\\]]*)?\\]", "");
        // Every author gets the same avatar file; a real forum links each user's own avatar.
        return map("post_id", x.id, "post_title", b(x.title), "post_content", b(text), "post_author_name", b(x.author),
                "icon_url", url + "files/avatar.png", "post_time", x.time, "is_online", sessions.containsValue(a),
                "can_edit", u != null && (mod || x.author.equals(u.name)), "can_delete", mod, "is_deleted", x.deleted,
                "can_approve", mod, "is_approved", x.approved, "can_ban", mod && a != null && a != u,
                "is_ban", a != null && a.banned, "attachments", x.attachments.stream()
                        .map(f -> map("content_type", f[0], "filename", b(f[1]), "filesize", (int) new File(files, f[1]).length(),
                                "url", url + "files/" + f[1])).toArray());
    }

    private Map<String, Object> topicList(List<Topic> l, int start, int end, User u) {
        return map("total_topic_num", l.size(), "topics", slice(l, start, end).stream().map(t -> topic(t, u)).toArray());
    }

    private Map<String, Object> topic(Topic t, User u) {
        boolean mod = mod(u);
        List<Post> l = visiblePosts(t, u);
        return map("forum_id", t.boardId, "topic_id", t.id, "topic_title", b(t.title), "topic_author_name", b(t.author),
                "reply_number", Math.max(0, l.size() - 1), "last_reply_time", lastPost(t, u).time,
                "new_post", u != null && l.stream().anyMatch(x -> !u.read.contains(x)),
                "is_subscribed", u != null && u.subscribed.contains(t), "is_closed", t.closed, "is_sticky", t.sticky,
                "is_approved", t.approved, "is_deleted", t.deleted, "can_delete", mod, "can_close", mod,
                "can_stick", mod, "can_approve", mod);
    }

    private boolean mod(User u) {
        return u != null && u.moderator;
    }

    private boolean sees(User u, Item x) {
        return mod(u) || !x.deleted && (x.approved || u != null && x.author.equals(u.name));
    }

    private java.util.stream.Stream<Topic> visibleTopics(User u) {
        return topics.values().stream().filter(t -> sees(u, t));
    }

    private List<Post> visiblePosts(Topic t, User u) {
        return t.posts.stream().filter(x -> sees(u, x)).collect(Collectors.toList());
    }

    private Post lastPost(Topic t, User u) {
        List<Post> l = visiblePosts(t, u);
        return l.isEmpty() ? t.posts.get(t.posts.size() - 1) : l.get(l.size() - 1);
    }

    private List<Topic> latest(java.util.stream.Stream<Topic> s, User u) {
        return s.sorted(Comparator.comparing((Topic t) -> lastPost(t, u).time).reversed()).collect(Collectors.toList());
    }

    private Topic topic(String id, User u) throws XmlRpcException {
        Topic t = topics.get(id);
        if (t == null || !sees(u, t)) throw fault(18, "Topic not found.");
        return t;
    }

    private Post post(String id, User u) throws XmlRpcException {
        Post x = posts.get(id);
        if (x == null || !sees(u, x) || !sees(u, x.topic)) throw fault(18, "Post not found.");
        return x;
    }

    private List<Message> box(User u, String id) throws XmlRpcException {
        if (id.equals("1")) return u.inbox;
        if (id.equals("2")) return u.sent;
        throw fault(18, "Box not found.");
    }

    private int unread(User u) {
        return (int) u.inbox.stream().filter(x -> !x.read).count();
    }

    private String files(String text) {
        return text.replace("{files}", url + "files/");
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(config.get(key));
    }

    static <T> List<T> slice(List<T> l, int start, int end) {
        int from = Math.max(0, start), to = Math.min(l.size(), end + 1);
        return from < to ? l.subList(from, to) : List.of();
    }

    static Map<String, Object> result(boolean ok, String text) {
        return map("result", ok, "result_text", text);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(Object o) {
        return o instanceof byte[] a ? new String(a, StandardCharsets.UTF_8) : o == null ? "" : o.toString();
    }

    static String s(Object[] p, int i) {
        return i < p.length ? text(p[i]) : "";
    }

    static int n(Object[] p, int i) {
        return i >= p.length ? 0 : p[i] instanceof Integer v ? v : Integer.parseInt(text(p[i]).trim());
    }

    static boolean bool(Object[] p, int i) {
        return i < p.length && (Boolean.TRUE.equals(p[i]) || "true".equals(text(p[i])));
    }

    static XmlRpcException fault(int code, String message) {
        return new XmlRpcException(code, message);
    }
}
