// Replacement backend (not the real one): the market tab's calls. The guarantee product list and its pages
// (a product page, an order made from it for the token's user with a 17-character OrderId, the Rurl that marks
// it paid, the page shown after payment), the sports-fund red packets (list, claim once per user with the right
// pwd_key for the password kind, the claimed packet's detail, share counting, the share page), the points mall
// (points from the steps the server holds, exchanges spend them) and the task page (tasks done from the user's
// state). Seed data: data/market.json.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MarketApi {

    private static final String SHOP = "http://api.shop.example/system/index.php";
    private static final String FUND = "http://api.sportsfund.example/system/index.php";
    private static final String MALL = "http://api.example/system/index.php";
    private static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    private static final DateTimeFormatter SHOW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Fund identity -> (user id -> the claim: money in cents, time, order of claiming). */
    private static final Map<String, Map<String, Map<String, Object>>> CLAIMS = new LinkedHashMap<>();
    /** OrderId -> guarantee order. */
    private static final Map<String, Map<String, Object>> ORDERS = new LinkedHashMap<>();
    private static int orderSequence;

    static void register() {
        StubServer.route("Product/Product/productNewlist", MarketApi::productNewlist);
        StubServer.route("Product/Product/guaranteead", MarketApi::adPage);
        StubServer.route("Product/Product/guaranteeshow", MarketApi::productPage);
        StubServer.route("Product/Product/guaranteebuy", MarketApi::buyPage);
        StubServer.route("Product/Product/guaranteepay", q -> StubServer.page("订单支付", "<p>请在 App 内完成支付。</p>"));
        StubServer.route("Product/Product/guaranteepaid", MarketApi::paid);
        StubServer.route("Product/Product/guaranteesuccess", MarketApi::successPage);
        StubServer.route("Product/Capital/CapitalList", MarketApi::fundList);
        StubServer.route("Product/Capital/CapitalPost", MarketApi::claim);
        StubServer.route("Product/Capital/CapitalDetail", MarketApi::fundDetail);
        StubServer.route("Product/Capital/ShareStatistical", MarketApi::shareStatistical);
        StubServer.route("Product/Capital/CapitalShare", MarketApi::sharePage);
        StubServer.route("Promotion/Activity/GetAutoLoginUrl", MarketApi::mallPage);
        StubServer.route("Promotion/Activity/MallExchange", MarketApi::mallExchange);
        StubServer.route("web/task/index.html", MarketApi::taskPage);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        return (Map<String, Object>) StubServer.seed("market");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> seedList(String name) {
        return (List<Map<String, Object>>) seed().get(name);
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) {
            if (String.valueOf(m.get(key)).equals(value)) {
                return m;
            }
        }
        return null;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static String esc(Object o) {
        return str(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static long cents(Object money) {
        return Math.round(Double.parseDouble(str(money)) * 100);
    }

    private static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /** A page with the meta tags the app's share button reads (description, weixinico). */
    private static String sharePageHtml(String title, String description, String image, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<meta id=\"description\" name=\"description\" content=\"" + esc(description) + "\">"
                + "<meta id=\"weixinico\" name=\"weixinico\" content=\"" + esc(image) + "\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- guarantee products ----

    /** The advert pager and the product groups; every product link carries the caller's token. */
    @SuppressWarnings("unchecked")
    private static Object productNewlist(StubServer.Req q) throws Exception {
        String token = q.get("token") == null ? "" : q.get("token");
        List<Map<String, Object>> adlist = new ArrayList<>();
        for (Map<String, Object> ad : seedList("adlist")) {
            adlist.add(map("ad_image_url", ad.get("image"),
                    "ad_open_url", SHOP + "/Product/Product/guaranteead/id/" + ad.get("id")));
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> g : seedList("product_groups")) {
            List<Map<String, Object>> listdate = new ArrayList<>();
            for (Map<String, Object> p : (List<Map<String, Object>>) g.get("products")) {
                Map<String, Object> item = new LinkedHashMap<>();
                for (String k : new String[] {"identity", "highest_income_rate", "list_tisi2", "list_tisi3", "list_tisi4",
                        "is_hot", "hot_image_url", "product_class", "product_logo_image"}) {
                    item.put(k, str(p.get(k)));
                }
                item.put("open_url", SHOP + "/Product/Product/guaranteeshow/identity/" + p.get("identity")
                        + "?from=app&token=" + enc(token));
                listdate.add(item);
            }
            groups.add(map("show_type", g.get("show_type"), "title", g.get("title"), "listdate", listdate));
        }
        return ok("show_data", map("adlist", adlist, "product_list", groups));
    }

    private static Object adPage(StubServer.Req q) {
        Map<String, Object> ad = find(seedList("adlist"), "id", str(q.get("id")));
        if (ad == null) {
            return null;
        }
        return sharePageHtml(str(ad.get("title")), str(ad.get("description")), str(ad.get("image")),
                "<img src=\"" + esc(ad.get("image")) + "\" style=\"width:100%\">" + ad.get("body"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> product(String identity) {
        for (Map<String, Object> g : seedList("product_groups")) {
            Map<String, Object> p = find((List<Map<String, Object>>) g.get("products"), "identity", identity);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private static Object productPage(StubServer.Req q) throws Exception {
        Map<String, Object> p = product(str(q.get("identity")));
        if (p == null) {
            return null;
        }
        String token = q.get("token") == null ? "" : q.get("token");
        String body = "<img src=\"" + esc(p.get("product_logo_image")) + "\" style=\"width:100%\">"
                + "<p>" + esc(p.get("list_tisi4")) + "</p>"
                + "<p>最高保额/收益：" + esc(p.get("highest_income_rate")) + "　" + esc(p.get("list_tisi2")) + "</p>"
                + "<p>" + esc(p.get("description")) + "</p>"
                + "<p>保费：<b>" + esc(p.get("price")) + "</b> 元</p>"
                + "<p><a id=\"buy\" href=\"" + SHOP + "/Product/Product/guaranteebuy/identity/" + p.get("identity")
                + "?token=" + enc(token) + "\">立即投保</a></p>";
        return sharePageHtml(str(p.get("title")), str(p.get("list_tisi4")), str(p.get("product_logo_image")), body);
    }

    /** Makes a waiting-for-payment order for the token's user and shows it with the pay link. */
    private static Object buyPage(StubServer.Req q) throws Exception {
        Map<String, Object> p = product(str(q.get("identity")));
        if (p == null) {
            return null;
        }
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("请先登录", "<p>登录后才能投保，请返回登录。</p>");
        }
        LocalDateTime now = LocalDateTime.now();
        orderSequence = (orderSequence + 1) % 10000;
        String orderId = "G" + now.format(ORDER_TIME) + String.format("%04d", orderSequence);
        Map<String, Object> order = map("OrderId", orderId, "user_id", user.get("id"), "identity", p.get("identity"),
                "title", p.get("title"), "value", str(p.get("price")), "status", "waitpay",
                "setup_time", now.format(SHOW_TIME));
        ORDERS.put(orderId, order);
        String rurl = SHOP + "/Product/Product/guaranteepaid/orderid/" + orderId;
        String success = SHOP + "/Product/Product/guaranteesuccess/orderid/" + orderId;
        String pay = SHOP + "/Product/Product/guaranteepay?type=pay&data=" + orderId + "&cpname=" + enc(str(p.get("title")))
                + "&callback=" + rurl + "&value=" + p.get("price") + "&success=" + success;
        return StubServer.page("确认订单", "<p>订单号：" + orderId + "</p><p>产品：" + esc(p.get("title")) + "</p>"
                + "<p>投保人：" + esc(user.get("name")) + "</p><p>保费：" + esc(p.get("price")) + " 元</p>"
                + "<p>状态：待支付</p><p><a id=\"pay\" href=\"" + esc(pay) + "\">去支付</a></p>");
    }

    /** The order's Rurl: the payment went through, the order is paid (telling it twice is fine). */
    private static Object paid(StubServer.Req q) {
        Map<String, Object> order = ORDERS.get(str(q.get("orderid")));
        if (order == null) {
            return fail(300, "订单不存在");
        }
        if (!"paid".equals(order.get("status"))) {
            order.put("status", "paid");
            order.put("pay_time", LocalDateTime.now().format(SHOW_TIME));
        }
        return ok("show_data", map("orderId", order.get("OrderId"), "status", order.get("status")));
    }

    private static Object successPage(StubServer.Req q) {
        Map<String, Object> order = ORDERS.get(str(q.get("orderid")));
        if (order == null) {
            return null;
        }
        boolean isPaid = "paid".equals(order.get("status"));
        return StubServer.page(isPaid ? "投保成功" : "订单待支付", "<p>订单号：" + order.get("OrderId") + "</p><p>产品："
                + esc(order.get("title")) + "</p><p>保费：" + esc(order.get("value")) + " 元</p><p>状态："
                + (isPaid ? "已支付（" + order.get("pay_time") + "）" : "待支付") + "</p>");
    }

    // ---- sports-fund red packets ----

    private static Map<String, Map<String, Object>> claims(String fundIdentity) {
        return CLAIMS.computeIfAbsent(fundIdentity, k -> new LinkedHashMap<>());
    }

    private static long claimedCents(String fundIdentity) {
        long sum = 0;
        for (Map<String, Object> c : claims(fundIdentity).values()) {
            sum += ((Number) c.get("cents")).longValue();
        }
        return sum;
    }

    private static int count(Map<String, Object> fund) {
        return ((Number) fund.get("count")).intValue();
    }

    private static Object fundList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> f : seedList("funds")) {
            String identity = str(f.get("identity"));
            int taken = claims(identity).size();
            int total = count(f);
            boolean mine = claims(identity).containsKey(str(user.get("id")));
            Map<String, Object> item = map("identity", identity, "type", f.get("type"), "name", f.get("name"),
                    "title", f.get("title"), "logo", f.get("logo"), "rule", f.get("rule"), "colour", f.get("colour"),
                    "pwd", "password".equals(f.get("type")) ? f.get("pwd") : "",
                    "baifen", (long) taken * 100 / total,
                    "all_money", "总额：" + yuan(cents(f.get("total_money"))) + "元",
                    "have_money", "已领：" + yuan(claimedCents(identity)) + "元",
                    "num", "共" + total + "份",
                    "list_tisi", "剩余" + (total - taken) + "份",
                    "button_tisi", mine ? "已领取" : taken >= total ? "已抢光" : "领取",
                    "is_get", mine ? "Y" : "N");
            list.add(item);
        }
        return ok("show_data", map("list", list));
    }

    /** Claims one packet of the fund for the token's user: once per user, the right pwd_key for the password kind. */
    @SuppressWarnings("unchecked")
    private static Object claim(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> fund = find(seedList("funds"), "identity", str(q.get("identity")));
        if (fund == null) {
            return fail(300, "该运动基金不存在");
        }
        String identity = str(fund.get("identity"));
        Map<String, Map<String, Object>> claims = claims(identity);
        String userId = str(user.get("id"));
        if (claims.containsKey(userId)) {
            return fail(300, "您已经领取过该运动基金了");
        }
        if ("password".equals(fund.get("type")) && !str(fund.get("pwd")).equals(q.get("pwd_key"))) {
            return fail(300, "口令不正确");
        }
        int total = count(fund);
        if (claims.size() >= total) {
            return fail(300, "红包已经被领完了");
        }
        long totalCents = cents(fund.get("total_money"));
        // An equal share; the last packet takes what is left, so the packets add up to the total.
        long money = claims.size() == total - 1 ? totalCents - claimedCents(identity) : totalCents / total;
        claims.put(userId, map("cents", money, "time", LocalDateTime.now().format(SHOW_TIME), "rank", claims.size() + 1));
        double userFund = ((Number) user.get("fund")).doubleValue();
        user.put("fund", Math.round((userFund + money / 100.0) * 100) / 100.0);
        return ok("show_data", map("identity", identity, "money", yuan(money)));
    }

    private static Object fundDetail(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> fund = find(seedList("funds"), "identity", str(q.get("identity")));
        if (fund == null) {
            return fail(300, "该运动基金不存在");
        }
        String identity = str(fund.get("identity"));
        Map<String, Object> claim = claims(identity).get(str(user.get("id")));
        if (claim == null) {
            return fail(300, "您还没有领取该运动基金");
        }
        String money = yuan(((Number) claim.get("cents")).longValue());
        return ok("show_data", map(
                "identity", identity,
                "fund_logo", fund.get("logo"),
                "fund_title", fund.get("name"),
                "fund_money", money + "元",
                "fund_content_1", "已存入您的运动基金，当前运动基金 " + String.format("%.2f", ((Number) user.get("fund")).doubleValue()) + " 元",
                "fund_content_2", "您是第 " + claim.get("rank") + " 位领取者（" + claim.get("time") + "）。由" + fund.get("sponsor")
                        + "赞助，每天走路即可按步数获得收益。",
                "share_logo", fund.get("logo"),
                "share_title", "我在" + fund.get("name") + "领到了 " + money + " 元运动基金",
                "share_content", fund.get("sponsor") + "送运动基金啦，每天走路就能赚收益，快来一起领！",
                "share_url", FUND + "/Product/Capital/CapitalShare/identity/" + identity));
    }

    @SuppressWarnings("unchecked")
    private static Object shareStatistical(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        if (find(seedList("funds"), "identity", str(q.get("identity"))) == null) {
            return fail(300, "该运动基金不存在");
        }
        List<Map<String, Object>> shares = (List<Map<String, Object>>) user.computeIfAbsent("market_shares", k -> new ArrayList<>());
        shares.add(map("identity", q.get("identity"), "time", LocalDateTime.now().format(SHOW_TIME)));
        return ok("show_data", map("share_num", shares.size()));
    }

    private static Object sharePage(StubServer.Req q) {
        Map<String, Object> fund = find(seedList("funds"), "identity", str(q.get("identity")));
        if (fund == null) {
            return null;
        }
        String identity = str(fund.get("identity"));
        int left = count(fund) - claims(identity).size();
        return sharePageHtml(str(fund.get("name")), fund.get("sponsor") + "送运动基金啦", str(fund.get("logo")),
                "<p>" + esc(fund.get("sponsor")) + "赞助的运动基金，总额 " + yuan(cents(fund.get("total_money")))
                        + " 元，还剩 " + left + " 份。</p><p>下载 App，每天走路赚收益，打开“保障 - 运动基金”即可领取。</p>");
    }

    // ---- points mall ----

    @SuppressWarnings("unchecked")
    private static long points(Map<String, Object> user) {
        long steps = 0;
        for (Object v : ((Map<String, Object>) user.get("steps")).values()) {
            steps += ((Number) v).longValue();
        }
        long per = ((Number) seed().get("points_per_steps")).longValue();
        return steps / per - ((Number) user.getOrDefault("market_points_spent", 0L)).longValue();
    }

    /** The mall page the auto-login URL opens: the user's points (from the steps the server holds) and the goods. */
    private static Object mallPage(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("积分商城", "<p>请先登录后再进入积分商城。</p>");
        }
        return mallHtml(user, "");
    }

    @SuppressWarnings("unchecked")
    private static String mallHtml(Map<String, Object> user, String notice) throws Exception {
        long per = ((Number) seed().get("points_per_steps")).longValue();
        StringBuilder sb = new StringBuilder(notice);
        sb.append("<p>我的积分：<b id=\"points\">").append(points(user)).append("</b>（每走 ").append(per)
                .append(" 步得 1 积分）</p><ul>");
        for (Map<String, Object> g : seedList("goods")) {
            sb.append("<li><b>").append(esc(g.get("name"))).append("</b> ").append(g.get("points")).append(" 积分<br>")
                    .append(esc(g.get("description"))).append("<br><a href=\"").append(MALL)
                    .append("/Promotion/Activity/MallExchange/goods/").append(g.get("id")).append("/token/")
                    .append(enc(str(user.get("token")))).append("\">兑换</a></li>");
        }
        sb.append("</ul>");
        List<Map<String, Object>> done = (List<Map<String, Object>>) user.get("market_exchanges");
        if (done != null && !done.isEmpty()) {
            sb.append("<h2>兑换记录</h2><ul>");
            for (Map<String, Object> e : done) {
                sb.append("<li>").append(esc(e.get("name"))).append("　-").append(e.get("points")).append(" 积分　")
                        .append(e.get("time")).append("</li>");
            }
            sb.append("</ul>");
        }
        return StubServer.page("积分商城", sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static Object mallExchange(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("积分商城", "<p>请先登录后再兑换。</p>");
        }
        Map<String, Object> goods = find(seedList("goods"), "id", str(q.get("goods")));
        if (goods == null) {
            return null;
        }
        long cost = ((Number) goods.get("points")).longValue();
        if (points(user) < cost) {
            return mallHtml(user, "<p id=\"notice\">积分不足，兑换" + esc(goods.get("name")) + "需要 " + cost + " 积分。</p>");
        }
        long spent = ((Number) user.getOrDefault("market_points_spent", 0L)).longValue();
        user.put("market_points_spent", spent + cost);
        List<Map<String, Object>> done = (List<Map<String, Object>>) user.computeIfAbsent("market_exchanges", k -> new ArrayList<>());
        done.add(map("goods", goods.get("id"), "name", goods.get("name"), "points", cost,
                "time", LocalDateTime.now().format(SHOW_TIME)));
        return mallHtml(user, "<p id=\"notice\">兑换成功：" + esc(goods.get("name")) + "</p>");
    }

    // ---- task page ----

    /** The task centre page: which of the seed tasks the token's user has done, from what the server holds. */
    @SuppressWarnings("unchecked")
    private static Object taskPage(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("做任务领运动基金", "<p>请先登录后再来做任务。</p>");
        }
        Object today = ((Map<String, Object>) user.get("steps")).get(LocalDate.now().toString());
        int todaySteps = today == null ? 0 : ((Number) today).intValue();
        boolean claimedAny = false;
        for (Map<String, Map<String, Object>> c : CLAIMS.values()) {
            claimedAny |= c.containsKey(str(user.get("id")));
        }
        List<?> shares = (List<?>) user.get("market_shares");
        StringBuilder sb = new StringBuilder("<p>今日步数：" + todaySteps + "</p><ul>");
        for (Map<String, Object> t : seedList("tasks")) {
            boolean done;
            String kind = str(t.get("kind"));
            if ("steps".equals(kind)) {
                done = todaySteps >= ((Number) t.get("target")).intValue();
            } else if ("fund".equals(kind)) {
                done = claimedAny;
            } else {
                done = shares != null && !shares.isEmpty();
            }
            sb.append("<li id=\"").append(t.get("id")).append("\">").append(esc(t.get("title"))).append("　奖励：")
                    .append(esc(t.get("reward"))).append("　<b>").append(done ? "已完成" : "未完成").append("</b></li>");
        }
        sb.append("</ul>");
        return StubServer.page("做任务领运动基金", sb.toString());
    }
}
