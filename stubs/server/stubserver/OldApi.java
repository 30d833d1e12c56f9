// Replacement backend (not the real one): the calls of the app's older screens. The old home's step
// counting (today's steps and income, uploads that add the steps walked since the last one), the step
// rules, the version check, the SMS-code login (a code is printed as an SMS, then checked), the asset list,
// and the help pages. Income is computed from the steps the user's uploads have added, as the core does.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class OldApi {

    /** key_token of each code sent -> the phone it was sent to. */
    private static final Map<String, String> SENT = new HashMap<>();
    private static final Random RANDOM = new Random();

    static void register() {
        StubServer.route("Client/GetIncome/getIncome", OldApi::getIncome);
        StubServer.route("Client/GetIncome/addMove", OldApi::addMove);
        StubServer.route("System/SetNum/getSetNum", OldApi::getSetNum);
        StubServer.route("System/AppUp/getAppUpinfo", OldApi::version);
        StubServer.route("Authentication/Register/getGiftMoneyShow", OldApi::giftShow);
        StubServer.route("Authentication/Register/send", OldApi::send);
        StubServer.route("Authentication/Register/launch", OldApi::launch);
        StubServer.route("Authentication/Register/sflaunch", OldApi::sflaunch);
        StubServer.route("Client/MyCenterManage/getCenterMoneyList", OldApi::centerMoneyList);
        StubServer.route("Other/QuestionList/htmlshow", OldApi::questionPage);
        StubServer.route("system/web.php/Dabuba/Index/index", OldApi::dabuba);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed(String name) {
        return (Map<String, Object>) ((Map<String, Object>) StubServer.seed("old")).get(name);
    }

    // ---- old step counting ----

    /** Today's figures; a POST carrying num first adds those steps (the ones walked since the last sync). */
    private static Object getIncome(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        if (q.get("num") != null) {
            addSteps(user, parseSteps(q.get("num")));
        }
        return ok("show_data", today(user));
    }

    /** A step upload: adds num to today's steps and answers today's total (lastnum) and the overall total. */
    private static Object addMove(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        if (q.get("num") == null) {
            return fail(201, "缺少步数");
        }
        int today = addSteps(user, parseSteps(q.get("num")));
        return ok("show_data", map("lastnum", today, "allnum", allSteps(user)));
    }

    private static int parseSteps(String num) {
        try {
            return Math.max(0, Integer.parseInt(num.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds steps to today's count, recomputes today's income and the user's money; answers today's count. */
    @SuppressWarnings("unchecked")
    private static int addSteps(Map<String, Object> user, int steps) {
        Map<String, Object> stepsByDay = (Map<String, Object>) user.get("steps");
        String day = LocalDate.now().toString();
        int today = number(stepsByDay.get(day)) + steps;
        stepsByDay.put(day, today);
        Map<String, Object> incomeByDay = (Map<String, Object>) user.get("income");
        incomeByDay.put(day, Math.round(fund(user) * CoreApi.rate(today) / 100 / 365 * 100) / 100.0);
        double money = 0;
        for (Object v : incomeByDay.values()) {
            money += ((Number) v).doubleValue();
        }
        user.put("money", Math.round(money * 100) / 100.0);
        return today;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> today(Map<String, Object> user) {
        String day = LocalDate.now().toString();
        int today = number(((Map<String, Object>) user.get("steps")).get(day));
        Object todayMoney = ((Map<String, Object>) user.get("income")).get(day);
        double value = fund(user) + wallet(user);
        return map("rate", String.format("%.2f", CoreApi.rate(today)),
                "num", today,
                "allnum", allSteps(user),
                "today_money", String.format("%.2f", todayMoney == null ? 0.0 : ((Number) todayMoney).doubleValue()),
                "account_value", String.format("%.2f", value),
                "is_pay", hasPaid(user) ? "Y" : "N");
    }

    @SuppressWarnings("unchecked")
    private static int allSteps(Map<String, Object> user) {
        int all = 0;
        for (Object v : ((Map<String, Object>) user.get("steps")).values()) {
            all += number(v);
        }
        return all;
    }

    private static int number(Object v) {
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static double fund(Map<String, Object> user) {
        Object fund = user.get("fund");
        return fund == null ? 0 : ((Number) fund).doubleValue();
    }

    /** Whether the user holds a paid order (the money is then real, not the trial fund). */
    @SuppressWarnings("unchecked")
    private static boolean hasPaid(Map<String, Object> user) {
        Object orders = user.get("orders");
        if (orders instanceof List) {
            for (Object o : (List<Object>) orders) {
                if (o instanceof Map && "payok".equals(((Map<String, Object>) o).get("status"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The version the server offers (the one the current version check offers too), as "X.Y" with its file. */
    private static Object version(StubServer.Req q) {
        Map<String, Object> v = MainApi.latest();
        return ok("show_data", map("lastest", v.get("lastest"), "updateurl", v.get("updateurl"), "desc", v.get("desc")));
    }

    /** The old counter's settings, with the step-rate rules the counting services read from them. */
    private static Object getSetNum(StubServer.Req q) {
        Map<String, Object> showData = new LinkedHashMap<>(seed("setnum"));
        showData.put("rate", StubServer.settings().get("rate"));
        return ok("show_data", showData);
    }

    // ---- old SMS-code and social login ----

    /** The new-user gift the login page advertises (the gift a first login gets). */
    private static Object giftShow(StubServer.Req q) {
        Map<String, Object> gift = gift();
        return ok("show_data", map("is_show", gift == null ? "N" : "Y",
                "show_text", gift == null ? "" : "新用户登录即送体验金" + gift.get("gift_money") + "元"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> gift() {
        return (Map<String, Object>) ((Map<String, Object>) StubServer.seed("core")).get("gift");
    }

    private static Object send(StubServer.Req q) {
        String phone = q.get("receive");
        if (phone == null || !phone.trim().matches("1\\d{10}")) {
            return fail(201, "手机号码格式不正确");
        }
        phone = phone.trim();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String keyToken = UUID.randomUUID().toString().replace("-", "");
        SENT.put(keyToken, phone);
        StubServer.sms(phone, code);
        return ok("message", "验证码已发送", "show_data", map("code", code, "key_token", keyToken));
    }

    /** Logs in with the code sent to the phone; a phone never seen before gets a new account and the gift. */
    private static Object launch(StubServer.Req q) {
        String phone = q.get("username") == null ? null : q.get("username").trim();
        String keyToken = q.get("token");
        if (phone == null || keyToken == null || !phone.equals(SENT.get(keyToken))) {
            return fail(201, "请先获取验证码");
        }
        if (!StubServer.smsOk(phone, q.get("checkcode") == null ? null : q.get("checkcode").trim())) {
            return fail(202, "验证码错误");
        }
        SENT.remove(keyToken);
        Map<String, Object> user = null;
        for (Map<String, Object> u : StubServer.users()) {
            if (phone.equals(u.get("phone"))) {
                user = u;
            }
        }
        Map<String, Object> gift = gift();
        boolean fresh = user == null;
        if (fresh) {
            user = StubServer.newUser();
            user.put("phone", phone);
            if (q.get("promotion_num") != null && !q.get("promotion_num").isEmpty()) {
                user.put("promotion_num", q.get("promotion_num"));
            }
        }
        if (q.get("re_addss") != null && !q.get("re_addss").isEmpty()) {
            user.put("address", q.get("re_addss"));
        }
        Map<String, Object> showData = account(user);
        fresh = fresh && gift != null;
        showData.put("gift_status", fresh ? "Y" : "N");
        showData.put("gift_money", fresh ? gift.get("gift_money") : "0");
        showData.put("gift_show_text", fresh ? gift.get("gift_show_text") : "");
        return ok("message", "登录成功", "show_data", showData);
    }

    /** Logs in with a QQ / WeChat / Weibo account; the first login creates the app account. */
    private static Object sflaunch(StubServer.Req q) {
        String uid = q.get("username");
        String type = q.get("login_type");
        if (uid == null || uid.isEmpty() || type == null || type.isEmpty()) {
            return fail(201, "授权信息不完整");
        }
        String social = type + ":" + uid;
        Map<String, Object> user = null;
        for (Map<String, Object> u : StubServer.users()) {
            if (social.equals(u.get("social"))) {
                user = u;
            }
        }
        if (user == null) {
            user = StubServer.newUser();
            user.put("social", social);
            if (q.get("fullname") != null && !q.get("fullname").isEmpty()) {
                user.put("name", q.get("fullname"));
            }
            if (q.get("head_portrait") != null) {
                user.put("head", q.get("head_portrait"));
            }
        }
        return ok("message", "登录成功", "show_data", account(user));
    }

    private static Map<String, Object> account(Map<String, Object> user) {
        return map("token", user.get("token"),
                "user_name", user.get("phone") != null ? user.get("phone") : user.get("id"),
                "fullname", user.get("name"),
                "mobile", user.get("phone") == null ? "" : user.get("phone"),
                "head_portrait", user.get("head") == null ? "" : user.get("head"));
    }

    // ---- assets ----

    /** Income not yet withdrawn: all income minus the withdrawals the user has asked for. */
    @SuppressWarnings("unchecked")
    private static double wallet(Map<String, Object> user) {
        double out = 0;
        Object withdrawals = user.get("withdrawals");
        if (withdrawals instanceof List) {
            for (Map<String, Object> w : (List<Map<String, Object>>) withdrawals) {
                out += ((Number) w.get("price")).doubleValue();
            }
        }
        return Math.round((((Number) user.get("money")).doubleValue() - out) * 100) / 100.0;
    }

    /** The user's assets: each day's income, each withdrawal and the fund, newest first, a page at a time. */
    @SuppressWarnings("unchecked")
    private static Object centerMoneyList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> incomeByDay = (Map<String, Object>) user.get("income");
        String since = LocalDate.now().toString();
        for (Map.Entry<String, Object> e : incomeByDay.entrySet()) {
            rows.add(map("title", "步数收益", "status", "Y", "money", String.format("+%.2f", ((Number) e.getValue()).doubleValue()),
                    "start_date", e.getKey(), "name", "收益"));
            since = e.getKey().compareTo(since) < 0 ? e.getKey() : since;
        }
        Object withdrawals = user.get("withdrawals");
        if (withdrawals instanceof List) {
            for (Map<String, Object> w : (List<Map<String, Object>>) withdrawals) {
                String time = String.valueOf(w.get("time"));
                rows.add(map("title", "提现到" + w.get("title"), "status", "N",
                        "money", String.format("-%.2f", ((Number) w.get("price")).doubleValue()),
                        "start_date", time.length() > 10 ? time.substring(0, 10) : time, "name", "提现"));
            }
        }
        rows.sort((a, b) -> ((String) b.get("start_date")).compareTo((String) a.get("start_date")));
        if (fund(user) > 0) {
            rows.add(map("title", "体验本金", "status", "N", "money", String.format("%.2f", fund(user)),
                    "start_date", since, "name", "本金"));
        }
        int page = Math.max(1, parseSteps(q.get("page") == null ? "1" : q.get("page")));
        int size = Math.max(1, parseSteps(q.get("page_size") == null ? "10" : q.get("page_size")));
        int total = Math.max(1, (rows.size() + size - 1) / size);
        List<Map<String, Object>> list = rows.subList(Math.min(rows.size(), (page - 1) * size),
                Math.min(rows.size(), page * size));
        return ok("show_data", map("all_money", String.format("%.2f", fund(user) + wallet(user)),
                        "innowmoney", String.format("%.2f", wallet(user)),
                        "moneylist", new ArrayList<>(list)),
                "page", map("total", total, "current", page));
    }

    // ---- pages ----

    @SuppressWarnings("unchecked")
    private static Object questionPage(StubServer.Req q) {
        Map<String, Object> page = (Map<String, Object>) seed("questions").get(q.get("identity"));
        if (page == null) {
            return StubServer.page("帮助说明", "<p>没有这篇说明。</p>");
        }
        return StubServer.page((String) page.get("title"), (String) page.get("body"));
    }

    private static Object dabuba(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        Map<String, Object> page = seed("dabuba");
        String who = user == null ? "<p>登录后可参与交流。</p>" : "<p>欢迎你，" + user.get("name") + "。</p>";
        return StubServer.page((String) page.get("title"), who + page.get("body"));
    }
}
