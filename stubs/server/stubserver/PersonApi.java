// Replacement backend (not the real one): the person centre. Totals and big money come from the steps and income
// the server holds for the token's user: a day's steps give big money (one per data/person.json bigmoney_steps
// steps) that can be claimed once on the following day. The step and income rankings list every user (plus a few
// seeded walkers) by today's figures; a user likes another user once a day. Withdrawals (Alipay, bank card,
// bound WeChat) are taken from the income not yet withdrawn and refused above it. Invitations: the share page,
// a landing page where an invited friend leaves a phone number, and the history (succeeded once a user with
// that phone exists). data/person.json's members are seeded accounts with such a history.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PersonApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String HOST = "http://api.app-service.example/system/index.php/";
    private static int sequence;

    static void register() throws Exception {
        StubServer.route("Client/MyCenterManage/MyCenterInfo", PersonApi::centerInfo);
        StubServer.route("Client/MyCenterManage/getMovelist", PersonApi::moveList);
        StubServer.route("Client/MyCenterManage/getInterestList", PersonApi::interestList);
        StubServer.route("Client/MyCenterManage/GetInterestHtml", PersonApi::interestHtml);
        StubServer.route("Promotion/TopList/getBigMoney", PersonApi::getBigMoney);
        StubServer.route("Promotion/TopList/PostBigMoney", PersonApi::postBigMoney);
        StubServer.route("Promotion/TopList/index", q -> topList(q, false));
        StubServer.route("Promotion/TopList/interestTopList", q -> topList(q, true));
        StubServer.route("Promotion/TopList/addPraise", PersonApi::addPraise);
        StubServer.route("ShoppingMall/BlankExpend/getUserMoneyIndex", PersonApi::moneyIndex);
        StubServer.route("ShoppingMall/BlankExpend/explain", PersonApi::explainPage);
        StubServer.route("ShoppingMall/BlankExpend/getUserWeixin", PersonApi::userWeixin);
        StubServer.route("ShoppingMall/BlankExpend/bindWeixin", PersonApi::bindWeixinPage);
        StubServer.route("ShoppingMall/BlankExpend/getAccountsHistory", PersonApi::accountsHistory);
        StubServer.route("ShoppingMall/BlankExpend/addBlankExpend", PersonApi::addBlankExpend);
        StubServer.route("ShoppingMall/BlankExpend/AddWeixinExpend", PersonApi::addWeixinExpend);
        StubServer.route("Promotion/Share/getShareToken", PersonApi::shareToken);
        StubServer.route("Promotion/Share/showPage", PersonApi::sharePage);
        StubServer.route("Promotion/Share/invite", PersonApi::invitePage);
        StubServer.route("Promotion/Share/getShareHistory", PersonApi::shareHistory);
        seedRivals();
        seedMembers();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        return (Map<String, Object>) StubServer.seed("person");
    }

    private static int seedInt(String key) {
        return ((Number) seed().get(key)).intValue();
    }

    // ---- the user's figures ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> steps(Map<String, Object> user) {
        return (Map<String, Object>) user.computeIfAbsent("steps", k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> income(Map<String, Object> user) {
        return (Map<String, Object>) user.computeIfAbsent("income", k -> new LinkedHashMap<String, Object>());
    }

    private static int stepsOn(Map<String, Object> user, LocalDate day) {
        Object v = steps(user).get(day.toString());
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static double incomeOn(Map<String, Object> user, LocalDate day) {
        Object v = income(user).get(day.toString());
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    private static double totalIncome(Map<String, Object> user) {
        double sum = 0;
        for (Object v : income(user).values()) {
            sum += ((Number) v).doubleValue();
        }
        return round(sum);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> withdrawals(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("withdrawals", k -> new ArrayList<Map<String, Object>>());
    }

    private static double withdrawn(Map<String, Object> user) {
        double sum = 0;
        for (Map<String, Object> w : withdrawals(user)) {
            sum += ((Number) w.get("price")).doubleValue();
        }
        return round(sum);
    }

    /** Income that has not been withdrawn yet. */
    private static double withdrawable(Map<String, Object> user) {
        return round(totalIncome(user) - withdrawn(user));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    // ---- big money ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> claims(Map<String, Object> user) {
        return (Map<String, Object>) user.computeIfAbsent("bigmoney_claims", k -> new LinkedHashMap<String, Object>());
    }

    /** Big money a day's steps give. */
    private static int bigMoneyFor(int steps) {
        return steps / seedInt("bigmoney_steps");
    }

    private static int bigMoneyClaimed(Map<String, Object> user) {
        int sum = 0;
        for (Object v : claims(user).values()) {
            sum += ((Number) v).intValue();
        }
        return sum;
    }

    private static int bigMoneyUsed(Map<String, Object> user) {
        Object v = user.get("bigmoney_used");
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static int bigMoneyLeft(Map<String, Object> user) {
        return bigMoneyClaimed(user) - bigMoneyUsed(user);
    }

    /** have: claimed today; can: yesterday's steps give some; not: no steps yesterday; none: too few steps. */
    private static String bigMoneyStatus(Map<String, Object> user) {
        LocalDate today = LocalDate.now();
        if (claims(user).containsKey(today.toString())) {
            return "have";
        }
        int yesterday = stepsOn(user, today.minusDays(1));
        if (yesterday <= 0) {
            return "not";
        }
        return bigMoneyFor(yesterday) > 0 ? "can" : "none";
    }

    private static Object getBigMoney(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        LocalDate today = LocalDate.now();
        String status = bigMoneyStatus(user);
        int can = "have".equals(status) ? ((Number) claims(user).get(today.toString())).intValue()
                : bigMoneyFor(stepsOn(user, today.minusDays(1)));
        return ok("show_data", map(
                "status", status,
                "can_bigmoney", String.valueOf(can),
                "getall", String.valueOf(claims(user).size()),
                "residual_bigmoney", String.valueOf(bigMoneyLeft(user))));
    }

    private static Object postBigMoney(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String status = bigMoneyStatus(user);
        if ("have".equals(status)) {
            return withSuccess(fail(300, "今日大钱已领取"), "no");
        }
        if (!"can".equals(status)) {
            return withSuccess(fail(300, "昨日步数不足，没有可领取的大钱"), "no");
        }
        LocalDate today = LocalDate.now();
        int amount = bigMoneyFor(stepsOn(user, today.minusDays(1)));
        claims(user).put(today.toString(), amount);
        return withSuccess(ok(), "yes", "message", "领取成功" + amount + "个大钱");
    }

    private static Map<String, Object> withSuccess(Map<String, Object> reply, String success, Object... more) {
        reply.put("success", success);
        for (int i = 0; i + 1 < more.length; i += 2) {
            reply.put((String) more[i], more[i + 1]);
        }
        return reply;
    }

    // ---- person centre ----

    private static Object centerInfo(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        double fund = ((Number) user.get("fund")).doubleValue();
        String token = (String) user.get("token");
        return ok("show_data", map(
                "all_account_value", money(fund + withdrawable(user)),
                "interest_money_today", money(incomeOn(user, LocalDate.now())),
                "interest_money_all", money(totalIncome(user)),
                "allnum", String.valueOf(bigMoneyLeft(user)),
                "activity_money", money(fund),
                "activity_money_url", HOST + "Client/MyCenterManage/GetInterestHtml/token/" + token + "/identity/all",
                "my_opinion_url", "",
                "my_safeguard_url", "",
                "my_money_url", HOST + "Client/MyCenterManage/GetInterestHtml/token/" + token + "/identity/all",
                "userinfo", map("head_portrait", user.get("head"), "fullname", user.get("name"), "identity", user.get("id"))));
    }

    /** Paging arguments: page (1-based) and page_size, defaults from the seed. */
    private static int[] paging(StubServer.Req q) {
        int page = 1;
        int size = seedInt("page_size");
        try {
            page = Math.max(1, Integer.parseInt(q.get("page")));
        } catch (RuntimeException ignored) {
            // no page: the first
        }
        try {
            size = Math.max(1, Integer.parseInt(q.get("page_size")));
        } catch (RuntimeException ignored) {
            // no size: the default
        }
        return new int[] {page, size};
    }

    private static <T> List<T> slice(List<T> all, int[] paging) {
        int from = Math.min(all.size(), (paging[0] - 1) * paging[1]);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + paging[1])));
    }

    private static Map<String, Object> pageInfo(int count, int[] paging) {
        return map("total", Math.max(1, (count + paging[1] - 1) / paging[1]), "current", paging[0]);
    }

    /** The user's days with steps, newest first, and the big money summary. */
    private static Object moveList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        int goal = ((Number) StubServer.settings().get("maxnum")).intValue();
        List<String> days = new ArrayList<>(steps(user).keySet());
        days.sort(Comparator.reverseOrder());
        long all = 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String d : days) {
            int n = stepsOn(user, LocalDate.parse(d));
            all += n;
            rows.add(map("num", String.valueOf(n), "setup_date", d,
                    "is_perfect", n >= goal ? "Y" : "N",
                    "is_double", LocalDate.parse(d).getDayOfWeek() == DayOfWeek.SATURDAY ? "Y" : "N"));
        }
        int[] paging = paging(q);
        return ok("show_data", map(
                        "movelist", slice(rows, paging),
                        "movedata", map("allnum", String.valueOf(all),
                                "ratio", seedInt("bigmoney_steps") + "步=1大钱",
                                "canbigmoney", String.valueOf(bigMoneyLeft(user)),
                                "paybigmoney", String.valueOf(bigMoneyUsed(user)))),
                "page", pageInfo(rows.size(), paging));
    }

    /** Income days and withdrawals, newest first. */
    private static List<Map<String, Object>> records(Map<String, Object> user) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String d : income(user).keySet()) {
            double m = incomeOn(user, LocalDate.parse(d));
            if (m > 0) {
                rows.add(map("setup_date", d, "type", "in", "money", money(m), "identity", "in-" + d));
            }
        }
        List<Map<String, Object>> newestFirst = new ArrayList<>(withdrawals(user));
        java.util.Collections.reverse(newestFirst);
        for (Map<String, Object> w : newestFirst) {
            rows.add(map("setup_date", w.get("time"), "type", "out", "money", money(((Number) w.get("price")).doubleValue()),
                    "identity", w.get("identity")));
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("setup_date")).reversed());
        return rows;
    }

    private static Object interestList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> rows = records(user);
        int[] paging = paging(q);
        return ok("show_data", map(
                        "all_interest_money", money(totalIncome(user)),
                        "can_pay_money", money(withdrawable(user)),
                        "pay_money", money(withdrawn(user)),
                        "move_record_list", slice(rows, paging)),
                "page", pageInfo(rows.size(), paging));
    }

    /** The detail page of one income day or withdrawal (identity "all": the summary). */
    private static Object interestHtml(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("收益明细", "<p>请先登录</p>");
        }
        String identity = q.get("identity") == null ? "all" : q.get("identity");
        StringBuilder sb = new StringBuilder();
        if (identity.startsWith("in-")) {
            LocalDate day = LocalDate.parse(identity.substring(3));
            int n = stepsOn(user, day);
            sb.append("<p>日期：").append(day).append("</p><p>计入步数：").append(n).append(" 步</p><p>年化收益率：")
                    .append(String.format("%.2f", CoreApi.rate(n))).append("%</p><p>运动基金：")
                    .append(money(((Number) user.get("fund")).doubleValue())).append(" 元</p><p>当日收益：<b>")
                    .append(money(incomeOn(user, day))).append("</b> 元</p>");
            return StubServer.page("收益明细", sb.toString());
        }
        for (Map<String, Object> w : withdrawals(user)) {
            if (identity.equals(w.get("identity"))) {
                sb.append("<p>提现时间：").append(w.get("time")).append("</p><p>提现方式：").append(w.get("title"))
                        .append("</p><p>到账账户：").append(esc(w.get("account"))).append("</p><p>提现金额：<b>")
                        .append(money(((Number) w.get("price")).doubleValue())).append("</b> 元</p><p>状态：处理中，1-3个工作日到账</p>");
                return StubServer.page("提现明细", sb.toString());
            }
        }
        sb.append("<p>累计收益：").append(money(totalIncome(user))).append(" 元</p><p>已提现：").append(money(withdrawn(user)))
                .append(" 元</p><p>可提现：<b>").append(money(withdrawable(user))).append("</b> 元</p>");
        return StubServer.page("我的收益", sb.toString());
    }

    // ---- rankings ----

    /** Seeded walkers, so that a ranking has others to like; kept apart from the app's users. */
    private static final List<Map<String, Object>> RIVALS = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static void seedRivals() {
        for (Map<String, Object> r : (List<Map<String, Object>>) seed().get("rivals")) {
            RIVALS.add(map("id", String.valueOf(9001 + RIVALS.size()), "name", r.get("name"), "head", r.get("head"),
                    "fund", ((Number) r.get("fund")).doubleValue(), "seed_steps", ((Number) r.get("steps")).intValue()));
        }
    }

    /**
     * Seeded members who log in with phone and password: steps on the past days (yesterday first) with the income
     * they earned on the member's fund, a bound WeChat account, and friends invited some days ago.
     */
    @SuppressWarnings("unchecked")
    private static void seedMembers() throws Exception {
        LocalDate today = LocalDate.now();
        for (Map<String, Object> m : (List<Map<String, Object>>) seed().get("members")) {
            Map<String, Object> u = StubServer.newUser();
            u.put("phone", m.get("phone"));
            u.put("password", AccountsApi.hash((String) m.get("password")));
            u.put("name", m.get("name"));
            u.put("head", m.get("head"));
            u.put("activate_status", "Y");
            double fund = ((Number) m.get("fund")).doubleValue();
            u.put("fund", fund);
            List<Object> past = (List<Object>) m.get("steps_past_days");
            for (int i = 0; i < past.size(); i++) {
                int n = ((Number) past.get(i)).intValue();
                steps(u).put(today.minusDays(i + 1).toString(), n);
                income(u).put(today.minusDays(i + 1).toString(), round(fund * CoreApi.rate(n) / 100 / 365));
            }
            u.put("money", totalIncome(u));
            if (m.get("weixin") != null) {
                u.put("weixin", map("headimgurl", u.get("head"), "nickname", m.get("weixin"),
                        "openid", "o" + StubServer.md5("weixin" + u.get("id"))));
            }
            for (Map<String, Object> i : (List<Map<String, Object>>) m.get("invites")) {
                String phone = (String) i.get("phone");
                invites(u).add(map("phone", phone, "username", phone.substring(0, 3) + "****" + phone.substring(7),
                        "setup_date", today.minusDays(((Number) i.get("days_ago")).longValue()).toString()));
            }
        }
    }

    /** The app's users and the seeded walkers. */
    private static List<Map<String, Object>> everyone() {
        List<Map<String, Object>> all = new ArrayList<>(StubServer.users());
        all.addAll(RIVALS);
        return all;
    }

    /** Gives the seeded walkers today's steps and income (once a day). */
    private static void refreshRivals() {
        LocalDate today = LocalDate.now();
        for (Map<String, Object> u : RIVALS) {
            Object seedSteps = u.get("seed_steps");
            if (seedSteps != null && !steps(u).containsKey(today.toString())) {
                int n = ((Number) seedSteps).intValue();
                steps(u).put(today.toString(), n);
                double fund = ((Number) u.get("fund")).doubleValue();
                income(u).put(today.toString(), round(fund * CoreApi.rate(n) / 100 / 365));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> praised(Map<String, Object> user, LocalDate day) {
        Map<String, Object> byDay = (Map<String, Object>) user.computeIfAbsent("praised", k -> new LinkedHashMap<String, Object>());
        return (List<Object>) byDay.computeIfAbsent(day.toString(), k -> new ArrayList<Object>());
    }

    /** Likes a user received today. */
    private static int praiseCount(Map<String, Object> target, LocalDate day) {
        int n = 0;
        for (Map<String, Object> u : everyone()) {
            if (praised(u, day).contains(target.get("id"))) {
                n++;
            }
        }
        return n;
    }

    private static Object topList(StubServer.Req q, boolean byIncome) {
        Map<String, Object> me = StubServer.user(q);
        if (me == null) {
            return StubServer.needLogin();
        }
        refreshRivals();
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> users = everyone();
        Comparator<Map<String, Object>> order = byIncome
                ? Comparator.comparingDouble((Map<String, Object> u) -> incomeOn(u, today))
                : Comparator.comparingInt((Map<String, Object> u) -> stepsOn(u, today));
        users.sort(order.reversed().thenComparing(u -> (String) u.get("id")));
        List<Object> mine = praised(me, today);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : users.subList(0, Math.min(users.size(), seedInt("rank_size")))) {
            rows.add(map(
                    "is_praise", u == me || mine.contains(u.get("id")) ? "N" : "Y",
                    "head_portrait", u.get("head"),
                    "fullname", u.get("name"),
                    "num", String.valueOf(stepsOn(u, today)),
                    "today_interest_money", money(incomeOn(u, today)),
                    "praiseNum", String.valueOf(praiseCount(u, today)),
                    "subscriber_identity", u.get("id"),
                    "richusername", u.get("name")));
        }
        Map<String, Object> myinfo = map(
                "head_portrait", me.get("head"),
                "fullname", me.get("name"),
                "mynumlist", String.valueOf(users.indexOf(me) + 1),
                "mynum", String.valueOf(stepsOn(me, today)),
                "interest_money", money(incomeOn(me, today)),
                "today_interest_money", money(incomeOn(me, today)),
                "mypraiseNum", String.valueOf(praiseCount(me, today)));
        Map<String, Object> reply = ok("show_data", map("myinfo", myinfo, "toplist", rows));
        reply.put("success", "yes");
        return reply;
    }

    private static Object addPraise(StubServer.Req q) {
        Map<String, Object> me = StubServer.user(q);
        if (me == null) {
            return StubServer.needLogin();
        }
        String target = q.get("praise_subscriber_identity");
        Map<String, Object> other = null;
        for (Map<String, Object> u : everyone()) {
            if (u.get("id").equals(target)) {
                other = u;
            }
        }
        if (other == null) {
            return fail(300, "没有这个用户");
        }
        if (other == me) {
            return fail(300, "不能给自己点赞");
        }
        List<Object> mine = praised(me, LocalDate.now());
        if (mine.contains(target)) {
            return fail(300, "你已为他点过赞了");
        }
        mine.add(target);
        return ok("message", "点赞成功");
    }

    // ---- withdrawals ----

    private static Object moneyIndex(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        return ok("show_data", map(
                "get_type_list", seed().get("withdraw_types"),
                "explain_url", HOST + "ShoppingMall/BlankExpend/explain/token/" + user.get("token")));
    }

    private static Object explainPage(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        StringBuilder sb = new StringBuilder();
        if (user != null) {
            sb.append("<p>当前可提现：<b>").append(money(withdrawable(user))).append("</b> 元</p>");
        }
        sb.append("<ol><li>可提现金额为累计收益减去已提现金额。</li><li>每笔提现不少于 ")
                .append(money(((Number) seed().get("min_withdraw")).doubleValue()))
                .append(" 元，金额最多两位小数。</li><li>微信提现需先绑定微信。</li><li>提现申请提交后 1-3 个工作日到账。</li></ol>");
        return StubServer.page("提现说明", sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> weixin(Map<String, Object> user) {
        return (Map<String, Object>) user.get("weixin");
    }

    private static Object userWeixin(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> wx = weixin(user);
        if (wx != null) {
            return ok("show_data", map("is_bangding", "Y", "weixininfo", wx));
        }
        return ok("show_data", map("is_bangding", "N",
                "lead_url", HOST + "ShoppingMall/BlankExpend/bindWeixin/token/" + user.get("token")));
    }

    /** The binding guide: the nickname typed there binds a WeChat account to the user. */
    private static Object bindWeixinPage(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("绑定微信", "<p>请先登录</p>");
        }
        String nickname = q.get("nickname");
        if (nickname != null && !nickname.trim().isEmpty()) {
            user.put("weixin", map("headimgurl", user.get("head"), "nickname", nickname.trim(),
                    "openid", "o" + StubServer.md5("weixin" + user.get("id"))));
            return StubServer.page("绑定微信", "<p>已绑定微信：" + esc(nickname.trim()) + "</p><p>返回后再次选择“转出到微信”即可提现。</p>");
        }
        Map<String, Object> wx = weixin(user);
        if (wx != null) {
            return StubServer.page("绑定微信", "<p>已绑定微信：" + esc(wx.get("nickname")) + "</p>");
        }
        return StubServer.page("绑定微信", "<p>提现到微信前，请先绑定您的微信账号。</p>"
                + "<form method=\"get\"><p>微信昵称：<input name=\"nickname\"></p><p><input type=\"submit\" value=\"绑定\"></p></form>");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> usedAccounts(Map<String, Object> user, String kind) {
        return (List<Object>) user.computeIfAbsent("withdraw_" + kind, k -> new ArrayList<Object>());
    }

    private static List<Map<String, Object>> values(List<Object> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object v : list) {
            out.add(map("value", v));
        }
        return out;
    }

    private static Object accountsHistory(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        return ok("show_data", map(
                "zfb", values(usedAccounts(user, "zfb")),
                "blank_list", seed().get("banks"),
                "bank", values(usedAccounts(user, "bank"))));
    }

    /** Checks the amount against the withdrawable income; null when it may be withdrawn. */
    private static Map<String, Object> checkPrice(Map<String, Object> user, String price) {
        BigDecimal value;
        try {
            value = new BigDecimal(price == null ? "" : price.trim());
        } catch (NumberFormatException e) {
            return fail(300, "请输入正确的提现金额");
        }
        if (value.scale() > 2) {
            return fail(300, "提现金额最多两位小数");
        }
        double min = ((Number) seed().get("min_withdraw")).doubleValue();
        if (value.doubleValue() < min) {
            return fail(300, "每笔提现不少于" + money(min) + "元");
        }
        double can = withdrawable(user);
        if (value.doubleValue() > can) {
            return fail(300, "提现金额超过可提现金额（可提现" + money(can) + "元）");
        }
        return null;
    }

    private static Map<String, Object> record(Map<String, Object> user, String price, String type, String title, String account) {
        double amount = new BigDecimal(price.trim()).doubleValue();
        withdrawals(user).add(map("identity", "out-" + user.get("id") + "-" + (++sequence), "type", type, "title", title,
                "account", account, "price", amount, "time", LocalDateTime.now().format(TIME)));
        return ok("message", "提现申请已提交，" + money(amount) + "元将在1-3个工作日内到账");
    }

    private static void remember(List<Object> list, String value) {
        list.remove(value);
        list.add(0, value);
    }

    @SuppressWarnings("unchecked")
    private static Object addBlankExpend(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String type = q.get("type");
        String price = q.get("price");
        if ("zfb".equals(type)) {
            String account = q.get("blank_title") == null ? "" : q.get("blank_title").trim();
            if (account.isEmpty()) {
                return fail(300, "请输入支付宝账户");
            }
            Map<String, Object> bad = checkPrice(user, price);
            if (bad != null) {
                return bad;
            }
            remember(usedAccounts(user, "zfb"), account);
            return record(user, price, "zfb", "支付宝", account);
        }
        if ("blank".equals(type)) {
            Map<String, Object> bank = null;
            for (Map<String, Object> b : (List<Map<String, Object>>) seed().get("banks")) {
                if (b.get("identity").equals(q.get("client_blank_identity"))) {
                    bank = b;
                }
            }
            if (bank == null) {
                return fail(300, "请选择银行");
            }
            String holder = q.get("rename") == null ? "" : q.get("rename").trim();
            if (holder.isEmpty()) {
                return fail(300, "请输入持卡人");
            }
            String card = q.get("blank_num") == null ? "" : q.get("blank_num").replace(" ", "");
            if (!card.matches("\\d{12,19}")) {
                return fail(300, "请输入正确的银行卡号");
            }
            Map<String, Object> bad = checkPrice(user, price);
            if (bad != null) {
                return bad;
            }
            remember(usedAccounts(user, "bank"), card);
            return record(user, price, "blank", (String) bank.get("blankname"), holder + " " + card);
        }
        return fail(300, "不支持的提现方式");
    }

    private static Object addWeixinExpend(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> wx = weixin(user);
        if (wx == null || !wx.get("openid").equals(q.get("openid"))) {
            return fail(300, "请先绑定微信");
        }
        Map<String, Object> bad = checkPrice(user, q.get("price"));
        if (bad != null) {
            return bad;
        }
        return record(user, q.get("price"), "weixin", "微信", (String) wx.get("nickname"));
    }

    // ---- invitations ----

    private static Object shareToken(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> share = map();
        share.putAll(cast(seed().get("share")));
        return ok("show_data", map(
                "showurl", HOST + "Promotion/Share/showPage/token/" + user.get("token"),
                "shareurl", HOST + "Promotion/Share/invite/code/" + user.get("id"),
                "textmax", share.get("textmax"),
                "textsmall", share.get("textsmall")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> invites(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("invites", k -> new ArrayList<Map<String, Object>>());
    }

    /** "Y" once a user with the invited phone exists, else "N" (the app is not installed yet). */
    private static String inviteStatus(Map<String, Object> invite) {
        for (Map<String, Object> u : StubServer.users()) {
            if (invite.get("phone").equals(u.get("phone"))) {
                return "Y";
            }
        }
        return "N";
    }

    private static Object sharePage(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.page("邀好友赚运动基金", "<p>请先登录</p>");
        }
        int ok = 0;
        for (Map<String, Object> i : invites(user)) {
            if ("Y".equals(inviteStatus(i))) {
                ok++;
            }
        }
        return StubServer.page("邀好友赚运动基金", "<p>把下面的按钮分享给好友：好友打开链接、留下手机号并用这个手机号注册，就算邀请成功。</p>"
                + "<p>我的邀请码：<b>" + user.get("id") + "</b></p><p>已邀请 " + invites(user).size() + " 人，成功 " + ok + " 人。</p>");
    }

    /** The page the shared link opens: the invited friend leaves a phone number. */
    private static Object invitePage(StubServer.Req q) {
        Map<String, Object> inviter = null;
        for (Map<String, Object> u : StubServer.users()) {
            if (u.get("id").equals(q.get("code"))) {
                inviter = u;
            }
        }
        if (inviter == null) {
            return StubServer.page("邀请", "<p>邀请链接无效</p>");
        }
        String phone = q.get("phone");
        if (phone != null) {
            phone = phone.trim();
            if (!phone.matches("1\\d{10}")) {
                return StubServer.page("邀请", "<p>请输入正确的手机号</p>");
            }
            for (Map<String, Object> i : invites(inviter)) {
                if (phone.equals(i.get("phone"))) {
                    return StubServer.page("邀请", "<p>这个手机号已经接受过邀请</p>");
                }
            }
            invites(inviter).add(map("phone", phone, "username", phone.substring(0, 3) + "****" + phone.substring(7),
                    "setup_date", LocalDate.now().toString()));
            return StubServer.page("邀请", "<p>已接受 " + esc(inviter.get("name")) + " 的邀请，下载应用并用这个手机号注册即可。</p>");
        }
        return StubServer.page(esc(inviter.get("name")) + " 邀请你一起走路赚钱",
                "<form method=\"get\"><p>手机号：<input name=\"phone\"></p><p><input type=\"submit\" value=\"接受邀请\"></p></form>");
    }

    private static Object shareHistory(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        int succeed = 0;
        int waiting = 0;
        for (Map<String, Object> i : invites(user)) {
            String status = inviteStatus(i);
            if ("Y".equals(status)) {
                succeed++;
            } else {
                waiting++;
            }
            rows.add(map("username", i.get("username"), "setup_date", i.get("setup_date"), "status", status));
        }
        java.util.Collections.reverse(rows);
        int[] paging = paging(q);
        return ok("show_data", map(
                        "statistics", map("succeed_num", String.valueOf(succeed), "click_num", String.valueOf(waiting), "wait_num", "0"),
                        "listdata", slice(rows, paging)),
                "page", pageInfo(rows.size(), paging));
    }

    private static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
