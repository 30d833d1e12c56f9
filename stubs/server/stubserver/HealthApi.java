// Replacement backend (not the real one): the health tab. News (Happy/NewsApi) and activities (Happy/HappyList)
// are served page by page from data/health.json, with the pages their rows open; the community (app.php/community)
// holds posts in memory: the seed posts plus the ones users send, newest first, with their uploaded photos.
// The community detail calls (Happy/BBSList addComment/addReport) and the community's own pages work on the same
// posts. Pictures the seed names (photos, the posters' avatars) are plain coloured placeholders drawn here.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class HealthApi {

    private static final String NEWS_BASE = "http://api.example/system/index.php";
    private static final String ACTIVITY_BASE = "https://api.sample-runner.example/system/index.php";
    private static final String COMMUNITY_BASE = "https://newapi.sample-runner.example/app.php";
    private static final String BBS_BASE = "http://api.run-community.example/system/index.php";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Community posts, newest first. */
    private static final List<Map<String, Object>> POSTS = new ArrayList<>();
    /** Photos sent with posts, by id. */
    private static final Map<Integer, byte[]> PHOTOS = new LinkedHashMap<>();
    /** Who joined which activity (activity identity -> user ids). */
    private static final Map<Integer, Set<Object>> JOINED = new LinkedHashMap<>();
    private static int postSequence;
    private static int photoSequence;

    static void register() {
        POSTS.clear();
        PHOTOS.clear();
        JOINED.clear();
        postSequence = 0;
        photoSequence = 0;
        seedPosts();

        StubServer.route("Happy/NewsApi/newsDataList", HealthApi::newsList);
        StubServer.route("Happy/NewsApi/newsShow", HealthApi::newsPage);
        StubServer.route("Happy/HappyList/index", HealthApi::activityList);
        StubServer.route("Happy/HappyList/show", HealthApi::activityPage);
        StubServer.route("Happy/HappyList/join", HealthApi::activityJoin);
        StubServer.route("app.php/community/index", HealthApi::communityList);
        StubServer.route("app.php/community/add", HealthApi::communityAdd);
        StubServer.route("app.php/community/photo", q -> PHOTOS.get(Integer.valueOf(q.get("id"))));
        StubServer.route("Happy/BBSList/show", HealthApi::postPage);
        StubServer.route("Happy/BBSList/addComment", HealthApi::addComment);
        StubServer.route("Happy/BBSList/addReport", HealthApi::addReport);
        StubServer.route("web/community/user-msg.html", HealthApi::userMessages);
        StubServer.route("web/community/user-post.html", HealthApi::userPosts);
        StubServer.route("web/community/user-comment.html", HealthApi::userComments);
        StubServer.route("Happy/HealthImage", HealthApi::placeholder);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> seedList(String name) {
        return (List<Map<String, Object>>) ((Map<String, Object>) StubServer.seed("health")).get(name);
    }

    private static String image(Object color, int w, int h) {
        return NEWS_BASE + "/Happy/HealthImage/color/" + color + "/size/" + w + "x" + h;
    }

    private static int intArg(StubServer.Req q, String name, int deft) {
        try {
            int v = Integer.parseInt(q.get(name));
            return v > 0 ? v : deft;
        } catch (RuntimeException e) {
            return deft;
        }
    }

    private static int pages(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    // ---- news ----

    private static Object newsList(StubServer.Req q) {
        List<Map<String, Object>> news = seedList("news");
        int size = intArg(q, "page_size", 10);
        int page = intArg(q, "page", 1);
        int total = pages(news.size(), size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(news.size(), page * size); i++) {
            Map<String, Object> n = news.get(i);
            rows.add(map("identity", String.valueOf(i + 1),
                    "title", n.get("title"),
                    "newsman", n.get("newsman"),
                    "fbtime", LocalDate.now().minusDays(((Number) n.get("days_ago")).longValue()).toString(),
                    "class_name", n.get("class_name"),
                    "thumb", image(n.get("color"), 160, 120),
                    "open_url", "/Happy/NewsApi/newsShow/identity/" + (i + 1)));
        }
        Map<String, Object> showData = map("nowpage", Math.min(page, total), "totalpages", total, "newslist", rows);
        if (page == 1) {
            List<Map<String, Object>> adverts = new ArrayList<>();
            for (Map<String, Object> a : seedList("adverts")) {
                int id = ((Number) a.get("news")).intValue();
                adverts.add(map("title", a.get("title"),
                        "image", image(a.get("color"), 640, 360),
                        "open_url", NEWS_BASE + "/Happy/NewsApi/newsShow/identity/" + id,
                        "simpleness", news.get(id - 1).get("simpleness")));
            }
            showData.put("advertlist", adverts);
        }
        return ok("show_data", showData);
    }

    @SuppressWarnings("unchecked")
    private static Object newsPage(StubServer.Req q) {
        List<Map<String, Object>> news = seedList("news");
        int id = intArg(q, "identity", 0);
        if (id < 1 || id > news.size()) {
            return null;
        }
        Map<String, Object> n = news.get(id - 1);
        StringBuilder body = new StringBuilder();
        body.append("<p class=\"meta\">").append(esc(n.get("newsman"))).append(" · ")
                .append(LocalDate.now().minusDays(((Number) n.get("days_ago")).longValue())).append(" · ")
                .append(esc(n.get("class_name"))).append("</p>");
        body.append("<img src=\"").append(image(n.get("color"), 640, 360)).append("\" style=\"width:100%\">");
        for (Object p : (List<Object>) n.get("body")) {
            body.append("<p>").append(esc(p)).append("</p>");
        }
        return sharePage((String) n.get("title"), (String) n.get("simpleness"), image(n.get("color"), 160, 160),
                body.toString());
    }

    // ---- activities ----

    private static Object activityList(StubServer.Req q) {
        List<Map<String, Object>> acts = seedList("activities");
        Map<String, Object> user = StubServer.user(q);
        int size = intArg(q, "page_size", 10);
        int page = intArg(q, "page", 1);
        int total = pages(acts.size(), size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(acts.size(), page * size); i++) {
            Map<String, Object> a = acts.get(i);
            int id = i + 1;
            String show = ACTIVITY_BASE + "/Happy/HappyList/show/identity/" + id;
            rows.add(map("identity", String.valueOf(id),
                    "title", a.get("title"),
                    "share_txt", a.get("share_txt"),
                    "share_url", show,
                    "jump_murl", user == null ? show : show + "/token/" + user.get("token"),
                    "share_image", image(a.get("color"), 160, 160),
                    "isshare_open", a.get("isshare_open"),
                    "join_num", String.valueOf(joinNum(id)),
                    "end_time", "截止 " + LocalDate.now().plusDays(((Number) a.get("days_left")).longValue()),
                    "pic", image(a.get("color"), 640, 260)));
        }
        return ok("show_data", rows, "page", map("total", total, "current", Math.min(page, total)));
    }

    private static int joinNum(int id) {
        Map<String, Object> a = seedList("activities").get(id - 1);
        Set<Object> joined = JOINED.get(id);
        return ((Number) a.get("join_num")).intValue() + (joined == null ? 0 : joined.size());
    }

    @SuppressWarnings("unchecked")
    private static Object activityPage(StubServer.Req q) throws Exception {
        List<Map<String, Object>> acts = seedList("activities");
        int id = intArg(q, "identity", 0);
        if (id < 1 || id > acts.size()) {
            return null;
        }
        Map<String, Object> a = acts.get(id - 1);
        Map<String, Object> user = StubServer.user(q);
        String show = ACTIVITY_BASE + "/Happy/HappyList/show/identity/" + id;
        StringBuilder body = new StringBuilder();
        body.append("<img src=\"").append(image(a.get("color"), 640, 260)).append("\" style=\"width:100%\">");
        body.append("<p class=\"meta\">").append(joinNum(id)).append("人参加 · 截止 ")
                .append(LocalDate.now().plusDays(((Number) a.get("days_left")).longValue())).append("</p>");
        for (Object p : (List<Object>) a.get("body")) {
            body.append("<p>").append(esc(p)).append("</p>");
        }
        if (user == null) {
            body.append("<p>登录后可以参加活动。</p>");
        } else if (JOINED.containsKey(id) && JOINED.get(id).contains(user.get("id"))) {
            body.append("<p class=\"done\">你已参加本活动</p>");
        } else {
            body.append("<p><a class=\"btn\" href=\"").append(ACTIVITY_BASE).append("/Happy/HappyList/join/identity/")
                    .append(id).append("/token/").append(user.get("token")).append("\">参加活动</a></p>");
        }
        String share = StubServer.GSON.toJson(map("title", a.get("title"), "desc", a.get("share_txt"), "url", show,
                "icon", image(a.get("color"), 160, 160)));
        body.append("<p><a class=\"btn\" href=\"share://").append(URLEncoder.encode(share, "UTF-8"))
                .append("\">分享活动</a></p>");
        return sharePage((String) a.get("title"), (String) a.get("share_txt"), image(a.get("color"), 160, 160),
                body.toString());
    }

    /** Joins the token's user to an activity (once), then shows the activity page again. */
    private static Object activityJoin(StubServer.Req q) throws Exception {
        int id = intArg(q, "identity", 0);
        if (id < 1 || id > seedList("activities").size()) {
            return null;
        }
        Map<String, Object> user = StubServer.user(q);
        if (user != null) {
            JOINED.computeIfAbsent(id, k -> new HashSet<>()).add(user.get("id"));
        }
        return activityPage(q);
    }

    // ---- community ----

    @SuppressWarnings("unchecked")
    private static void seedPosts() {
        List<Map<String, Object>> seeds = seedList("posts");
        for (int i = seeds.size() - 1; i >= 0; i--) {
            Map<String, Object> s = seeds.get(i);
            List<String> images = new ArrayList<>();
            for (Object color : (List<Object>) s.get("images")) {
                images.add(image(color, 300, 300));
            }
            Map<String, Object> post = newPost(null, (String) s.get("fullname"), image(s.get("head"), 120, 120),
                    (String) s.get("content"), images, LocalDateTime.now().minusMinutes(((Number) s.get("minutes_ago")).longValue()));
            POSTS.add(0, post);
        }
    }

    private static Map<String, Object> newPost(Object userId, String name, String head, String content,
            List<String> images, LocalDateTime time) {
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("identity", ++postSequence);
        post.put("user_id", userId);
        post.put("fullname", name);
        post.put("head_portrait", head);
        post.put("content", content);
        post.put("img", images);
        post.put("time", time);
        post.put("comments", new ArrayList<Map<String, Object>>());
        post.put("reports", new HashSet<Object>());
        return post;
    }

    private static Map<String, Object> findPost(String identity) {
        for (Map<String, Object> p : POSTS) {
            if (String.valueOf(p.get("identity")).equals(identity)) {
                return p;
            }
        }
        return null;
    }

    private static String userName(Map<String, Object> user) {
        Object name = user.get("name");
        return name == null || name.toString().isEmpty() ? "跑友" + user.get("id") : name.toString();
    }

    private static Object communityList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        int size = intArg(q, "page_size", 20);
        int page = intArg(q, "page", 1);
        int total = pages(POSTS.size(), size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(POSTS.size(), page * size); i++) {
            Map<String, Object> p = POSTS.get(i);
            boolean mine = user != null && p.get("user_id") != null && p.get("user_id").equals(user.get("id"));
            rows.add(map("identity", String.valueOf(p.get("identity")),
                    "head_portrait", p.get("head_portrait"),
                    "fullname", p.get("fullname"),
                    "is_delete", mine ? "Y" : "N",
                    "setup_time", ((LocalDateTime) p.get("time")).format(TIME),
                    "content", p.get("content"),
                    "img", p.get("img")));
        }
        return ok("show_data", map("data", map("list", rows,
                "page", map("total", total, "current", Math.min(page, total)))));
    }

    /** A new post: token, content and photos img1..img9 (multipart). */
    private static Object communityAdd(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String content = q.get("content") == null ? "" : q.get("content").trim();
        List<String> images = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            byte[] photo = q.file("img" + i);
            if (photo != null && photo.length > 0) {
                PHOTOS.put(++photoSequence, photo);
                images.add(COMMUNITY_BASE + "/community/photo/id/" + photoSequence);
            }
        }
        if (content.isEmpty() && images.isEmpty()) {
            return fail(201, "请输入要发布的内容");
        }
        Object head = user.get("head");
        Map<String, Object> post = newPost(user.get("id"), userName(user), head == null ? "" : head.toString(),
                content, images, LocalDateTime.now());
        POSTS.add(0, post);
        return ok("message", "发布成功", "show_data", map("identity", String.valueOf(post.get("identity"))));
    }

    @SuppressWarnings("unchecked")
    private static Object addComment(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> post = findPost(q.get("list_identity"));
        if (post == null) {
            return fail(201, "帖子不存在");
        }
        String content = q.get("content") == null ? "" : q.get("content").trim();
        if (content.isEmpty()) {
            return fail(201, "请输入评论内容");
        }
        ((List<Map<String, Object>>) post.get("comments")).add(map("user_id", user.get("id"),
                "fullname", userName(user), "content", content, "time", LocalDateTime.now()));
        return ok("message", "评论成功");
    }

    @SuppressWarnings("unchecked")
    private static Object addReport(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> post = findPost(q.get("list_identity"));
        if (post == null) {
            return fail(201, "帖子不存在");
        }
        if (!((Set<Object>) post.get("reports")).add(user.get("id"))) {
            return fail(201, "你已经举报过这个帖子");
        }
        return ok("message", "举报成功，我们会尽快处理");
    }

    /** The post detail page CommunityWebActivity shows: the post, its photos and comments. */
    @SuppressWarnings("unchecked")
    private static Object postPage(StubServer.Req q) {
        Map<String, Object> post = findPost(q.get("identity"));
        if (post == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        body.append("<p class=\"meta\">").append(esc(post.get("fullname"))).append(" · ")
                .append(((LocalDateTime) post.get("time")).format(TIME)).append("</p>");
        body.append("<p>").append(esc(post.get("content"))).append("</p>");
        for (String img : (List<String>) post.get("img")) {
            body.append("<img src=\"").append(img).append("\" style=\"width:32%;margin:0.5%\">");
        }
        List<Map<String, Object>> comments = (List<Map<String, Object>>) post.get("comments");
        body.append("<h3>评论（").append(comments.size()).append("）</h3>");
        if (comments.isEmpty()) {
            body.append("<p class=\"meta\">还没有评论</p>");
        }
        for (Map<String, Object> c : comments) {
            body.append("<p><b>").append(esc(c.get("fullname"))).append("</b>：").append(esc(c.get("content")))
                    .append(" <span class=\"meta\">").append(((LocalDateTime) c.get("time")).format(TIME))
                    .append("</span></p>");
        }
        List<String> imgs = (List<String>) post.get("img");
        String content = (String) post.get("content");
        return sharePage(post.get("fullname") + "的帖子", content.isEmpty() ? "来看看跑友的新动态" : content,
                imgs.isEmpty() ? image("FF6533", 160, 160) : imgs.get(0), body.toString());
    }

    private static String postLink(Map<String, Object> post, Map<String, Object> user) {
        return BBS_BASE + "/Happy/BBSList/show?identity=" + post.get("identity") + "&token=" + user.get("token");
    }

    /** Messages: comments other users left on the user's posts. */
    @SuppressWarnings("unchecked")
    private static Object userMessages(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("消息", "<p>请先登录</p>");
        }
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> p : POSTS) {
            if (!user.get("id").equals(p.get("user_id"))) {
                continue;
            }
            for (Map<String, Object> c : (List<Map<String, Object>>) p.get("comments")) {
                if (!user.get("id").equals(c.get("user_id"))) {
                    body.append("<p><b>").append(esc(c.get("fullname"))).append("</b> 评论了你的帖子：")
                            .append(esc(c.get("content"))).append(" <a href=\"").append(postLink(p, user))
                            .append("\">查看</a></p>");
                }
            }
        }
        return StubServer.page("消息", body.length() == 0 ? "<p>暂无消息</p>" : body.toString());
    }

    private static Object userPosts(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("我的帖子", "<p>请先登录</p>");
        }
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> p : POSTS) {
            if (user.get("id").equals(p.get("user_id"))) {
                body.append("<p>").append(((LocalDateTime) p.get("time")).format(TIME)).append(" ")
                        .append(esc(p.get("content"))).append(" <a href=\"").append(postLink(p, user))
                        .append("\">查看</a></p>");
            }
        }
        return StubServer.page("我的帖子", body.length() == 0 ? "<p>你还没有发过帖子</p>" : body.toString());
    }

    @SuppressWarnings("unchecked")
    private static Object userComments(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("评论", "<p>请先登录</p>");
        }
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> p : POSTS) {
            for (Map<String, Object> c : (List<Map<String, Object>>) p.get("comments")) {
                if (user.get("id").equals(c.get("user_id"))) {
                    body.append("<p>").append(esc(c.get("content"))).append(" —— ").append(esc(p.get("fullname")))
                            .append("的帖子 <a href=\"").append(postLink(p, user)).append("\">查看</a></p>");
                }
            }
        }
        return StubServer.page("评论", body.length() == 0 ? "<p>你还没有评论过</p>" : body.toString());
    }

    // ---- pages and pictures ----

    /** A page with the share meta tags the app's share buttons read (title, description, weixinico). */
    private static String sharePage(String title, String description, String icon, String bodyHtml) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta id=\"description\" name=\"description\" content=\"" + esc(description) + "\">"
                + "<meta id=\"weixinico\" content=\"" + esc(icon) + "\">"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;padding:12px;color:#333}.meta{color:#999;font-size:13px}"
                + ".btn{display:inline-block;background:#FF6533;color:#fff;padding:8px 16px;text-decoration:none}"
                + ".done{color:#43A047}</style></head><body><h2>" + esc(title) + "</h2>" + bodyHtml + "</body></html>";
    }

    /** A plain PNG of one colour: /color/RRGGBB/size/WxH. */
    private static Object placeholder(StubServer.Req q) throws Exception {
        int w = 160;
        int h = 120;
        String size = q.get("size");
        if (size != null && size.matches("\\d{1,4}x\\d{1,4}")) {
            w = Math.max(1, Integer.parseInt(size.substring(0, size.indexOf('x'))));
            h = Math.max(1, Integer.parseInt(size.substring(size.indexOf('x') + 1)));
        }
        Color color = Color.GRAY;
        String hex = q.get("color");
        if (hex != null && hex.matches("[0-9a-fA-F]{6}")) {
            color = new Color(Integer.parseInt(hex, 16));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String esc(Object s) {
        return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
