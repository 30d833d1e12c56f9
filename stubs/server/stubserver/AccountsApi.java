// Replacement backend (not the real one): accounts (area D). Password login, registration and member activation
// with an SMS code (printed, then checked; the send calls are signed with MD5(mobile + pwd_key)), password reset
// by SMS code, password change, the profile (shown and saved, the head image kept and served), the notices with
// their read state per user, the feedback and the about page. Accounts live in StubServer.users(): registering
// or activating attaches a phone and password to the device's (or the token's) anonymous user; logging in
// answers the account that holds the phone. Seed data: data/accounts.json.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class AccountsApi {

    private static final String PROFILE_BASE = "http://api.running-app.example/system/index.php";
    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
    private static final Random RANDOM = new Random();

    /** key_token of each code sent -> {phone, purpose}. */
    private static final Map<String, String[]> SENT = new HashMap<>();
    /** Uploaded head images by number. */
    private static final Map<Integer, byte[]> HEADS = new HashMap<>();
    /** Feedback received, newest last. */
    static final List<Map<String, Object>> FEEDBACK = new ArrayList<>();
    private static int headSequence;

    static void register() {
        SENT.clear();
        HEADS.clear();
        FEEDBACK.clear();
        headSequence = 0;
        StubServer.route("Authentication/NewRegister/userLogin", AccountsApi::login);
        StubServer.route("Authentication/NewRegister/findPwdSend", q -> send(q, "reset"));
        StubServer.route("Authentication/NewRegister/findPwdPost", AccountsApi::resetPassword);
        StubServer.route("Authentication/NewRegister/RegisterSend", q -> send(q, "register"));
        StubServer.route("Authentication/NewRegister/RegisterPost", AccountsApi::registerPost);
        StubServer.route("Authentication/NewRegister/activateSend", q -> send(q, "activate"));
        StubServer.route("Authentication/NewRegister/userActivate", AccountsApi::activate);
        StubServer.route("Authentication/Profile/UpdataPwdPost", AccountsApi::changePassword);
        StubServer.route("Authentication/Profile/userInfoShow", AccountsApi::profileShow);
        StubServer.route("Authentication/Profile/launch", AccountsApi::profileSave);
        StubServer.route("Authentication/Profile/headImage", q -> HEADS.get(Integer.valueOf(q.get("id"))));
        StubServer.route("Client/Inform/index", AccountsApi::notices);
        StubServer.route("Client/Inform/Informshow", AccountsApi::noticePage);
        StubServer.route("System/AppUp/yjadd", AccountsApi::feedback);
        StubServer.route("mywap/info.html", q -> StubServer.page("关于我们", (String) seed().get("about")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        return (Map<String, Object>) StubServer.seed("accounts");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> seedList(String name) {
        return (List<Map<String, Object>>) seed().get(name);
    }

    private static String arg(StubServer.Req q, String name) {
        String v = q.get(name);
        return v == null ? "" : v.trim();
    }

    private static Map<String, Object> byPhone(String phone) {
        for (Map<String, Object> u : StubServer.users()) {
            if (phone.equals(u.get("phone"))) {
                return u;
            }
        }
        return null;
    }

    static String hash(String password) throws Exception {
        return StubServer.md5("pwd:" + password);
    }

    private static boolean validPassword(String password) {
        return password.matches("[0-9a-zA-Z]{6,16}");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The account fields every login-type reply carries (the app stores them all). */
    private static Map<String, Object> account(Map<String, Object> user) {
        return map("activate_status", str(user.get("activate_status")),
                "is_gift_money", "N",
                "user_id", str(user.get("id")),
                "token", str(user.get("token")),
                "fullname", str(user.get("name")),
                "mobile", str(user.get("phone")),
                "head_portrait", str(user.get("head")));
    }

    // ---- login, SMS codes, registration, activation, password ----

    private static Object login(StubServer.Req q) throws Exception {
        String phone = arg(q, "mobile");
        String password = q.get("password") == null ? "" : q.get("password");
        if (phone.isEmpty() || password.trim().isEmpty()) {
            return fail(201, "请输入手机号和密码");
        }
        Map<String, Object> user = byPhone(phone);
        if (user == null || user.get("password") == null) {
            return fail(202, "该手机号还没有注册");
        }
        if (!hash(password).equals(user.get("password"))) {
            return fail(203, "手机号或密码错误");
        }
        return ok("message", "登录成功", "show_data", account(user));
    }

    /**
     * Sends a code. register/activate are signed (verification_key = MD5(mobile + pwd_key)) and answer is_repeat
     * "Y" without a code for a phone that already has an account; reset needs such an account.
     */
    private static Object send(StubServer.Req q, String purpose) throws Exception {
        String phone = arg(q, "mobile");
        if (!phone.matches("1\\d{10}")) {
            return fail(201, "请填写正确的11位手机号码");
        }
        Map<String, Object> owner = byPhone(phone);
        if (!"reset".equals(purpose)) {
            if (!StubServer.md5(phone + StubServer.settings().get("pwd_key")).equals(q.get("verification_key"))) {
                return fail(300, "校验失败，请重新打开应用后再试");
            }
            if (owner != null) {
                return ok("message", "该手机号已注册，请直接登录", "show_data", map("is_repeat", "Y", "key_token", ""));
            }
        } else if (owner == null || owner.get("password") == null) {
            return fail(202, "该手机号还没有注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String keyToken = UUID.randomUUID().toString().replace("-", "");
        SENT.put(keyToken, new String[] {phone, purpose});
        StubServer.sms(phone, code);
        Map<String, Object> showData = map("key_token", keyToken);
        if (!"reset".equals(purpose)) {
            showData.put("is_repeat", "N");
        }
        return ok("message", "验证码已发送", "show_data", showData);
    }

    /** Checks key_token, mobile and code of a send; answers a failure or null when they match. */
    private static Map<String, Object> checkCode(StubServer.Req q, String purpose) {
        String phone = arg(q, "mobile");
        String[] sent = SENT.get(arg(q, "key_token"));
        if (sent == null || !sent[1].equals(purpose) || !sent[0].equals(phone)) {
            return fail(204, "请先获取验证码");
        }
        if (!StubServer.smsOk(phone, arg(q, "code"))) {
            return fail(205, "验证码错误");
        }
        return null;
    }

    private static Object resetPassword(StubServer.Req q) throws Exception {
        Map<String, Object> bad = checkCode(q, "reset");
        if (bad != null) {
            return bad;
        }
        String password = q.get("password") == null ? "" : q.get("password");
        if (!validPassword(password)) {
            return fail(206, "请输入正确密码格式:6-16位字母或数字");
        }
        Map<String, Object> user = byPhone(arg(q, "mobile"));
        if (user == null) {
            return fail(202, "该手机号还没有注册");
        }
        SENT.remove(arg(q, "key_token"));
        user.put("password", hash(password));
        return ok("message", "密码已重置", "show_data", account(user));
    }

    /** Registers the phone: on the device's anonymous user when it has one, else on a new user. */
    private static Object registerPost(StubServer.Req q) throws Exception {
        Map<String, Object> bad = checkCode(q, "register");
        if (bad != null) {
            return bad;
        }
        String phone = arg(q, "mobile");
        String password = arg(q, "password");
        if (!validPassword(password)) {
            return fail(206, "请输入正确密码格式:6-16位字母或数字");
        }
        if (byPhone(phone) != null) {
            return fail(207, "该手机号已注册，请直接登录");
        }
        String device = arg(q, "device_number");
        Map<String, Object> user = null;
        for (Map<String, Object> u : StubServer.users()) {
            if (user == null && !device.isEmpty() && device.equals(u.get("device")) && u.get("phone") == null) {
                user = u;
            }
        }
        if (user == null) {
            user = StubServer.newUser();
            if (!device.isEmpty()) {
                user.put("device", device);
            }
        }
        SENT.remove(arg(q, "key_token"));
        user.put("phone", phone);
        user.put("password", hash(password));
        user.put("activate_status", "Y");
        return ok("message", "注册成功", "show_data", account(user));
    }

    /** Makes the token's anonymous user a member: it gets the phone and password. */
    private static Object activate(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        if (user.get("phone") != null && user.get("password") != null) {
            return fail(208, "您已经是注册会员");
        }
        Map<String, Object> bad = checkCode(q, "activate");
        if (bad != null) {
            return bad;
        }
        String phone = arg(q, "mobile");
        String password = arg(q, "password");
        if (!validPassword(password)) {
            return fail(206, "请输入正确密码格式:6-16位字母或数字");
        }
        if (byPhone(phone) != null) {
            return fail(207, "该手机号已注册，请直接登录");
        }
        SENT.remove(arg(q, "key_token"));
        user.put("phone", phone);
        user.put("password", hash(password));
        user.put("activate_status", "Y");
        return ok("message", "注册成功", "show_data", account(user));
    }

    private static Object changePassword(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        if (user.get("password") == null) {
            return fail(202, "您还没有注册，请先注册");
        }
        if (!hash(q.get("password") == null ? "" : q.get("password")).equals(user.get("password"))) {
            return fail(203, "原密码错误");
        }
        String newPassword = q.get("newpassword") == null ? "" : q.get("newpassword");
        if (!validPassword(newPassword)) {
            return fail(206, "请输入正确密码格式:6-16位字母或数字");
        }
        user.put("password", hash(newPassword));
        return ok("message", "密码修改成功，请重新登录");
    }

    // ---- profile ----

    @SuppressWarnings("unchecked")
    private static List<Object> interests(Map<String, Object> user) {
        return (List<Object>) user.computeIfAbsent("interests", k -> new ArrayList<Object>());
    }

    private static Object profileShow(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Object> menu = new ArrayList<>();
        for (Map<String, Object> i : seedList("interests")) {
            menu.add(map("identity", ((Number) i.get("identity")).intValue(), "title", i.get("title")));
        }
        return ok("show_data", map("sex", user.get("sex"),
                "birthday", user.get("birthday"),
                "height", str(user.get("height")),
                "weight", str(user.get("weight")),
                "fullname", str(user.get("name")),
                "head_portrait", str(user.get("head")),
                "set_menulist", menu,
                "allfw_array", new ArrayList<>(interests(user))));
    }

    /** Saves the fields sent (multipart, head image as a file part); big money once the profile is complete. */
    @SuppressWarnings("unchecked")
    private static Object profileSave(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String name = q.get("fullname");
        if (name != null) {
            if (name.trim().isEmpty() || name.trim().length() > 16) {
                return fail(201, "昵称为1-16个字");
            }
        }
        String sex = q.get("sex");
        if (sex != null && !sex.equals("M") && !sex.equals("F")) {
            return fail(201, "性别不正确");
        }
        String birthday = q.get("birthday");
        if (birthday != null && !birthday.isEmpty()) {
            try {
                if (LocalDate.parse(birthday, BIRTHDAY).isAfter(LocalDate.now())) {
                    return fail(201, "生日不能晚于今天");
                }
            } catch (DateTimeParseException e) {
                return fail(201, "生日格式不正确");
            }
        }
        String height = q.get("height");
        String weight = q.get("weight");
        if ((height != null && !height.matches("\\d{0,3}")) || (weight != null && !weight.matches("\\d{0,3}"))) {
            return fail(201, "身高体重须为数字");
        }
        Set<Object> chosen = new LinkedHashSet<>();
        String fw = q.get("allfw_array");
        if (fw != null && !fw.trim().isEmpty()) {
            for (String id : fw.split(",")) {
                int identity;
                try {
                    identity = Integer.parseInt(id.trim());
                } catch (NumberFormatException e) {
                    return fail(201, "兴趣爱好不正确");
                }
                boolean known = false;
                for (Map<String, Object> i : seedList("interests")) {
                    known |= ((Number) i.get("identity")).intValue() == identity;
                }
                if (!known) {
                    return fail(201, "兴趣爱好不正确");
                }
                chosen.add(identity);
            }
        }

        if (name != null) {
            user.put("name", name.trim());
        }
        if (sex != null) {
            user.put("sex", sex);
        }
        if (birthday != null) {
            user.put("birthday", birthday.isEmpty() ? null : birthday);
        }
        if (height != null) {
            user.put("height", height);
        }
        if (weight != null) {
            user.put("weight", weight);
        }
        if (fw != null) {
            interests(user).clear();
            interests(user).addAll(chosen);
        }
        byte[] head = q.file("head_portrait");
        if (head != null && head.length > 0) {
            HEADS.put(++headSequence, head);
            user.put("head", PROFILE_BASE + "/Authentication/Profile/headImage/id/" + headSequence);
        }

        // The first time the profile is complete (name, sex, birthday, height, weight), it earns big money,
        // kept with the big money the user has claimed.
        String bigMoney = "N";
        boolean complete = !str(user.get("name")).isEmpty() && user.get("sex") != null && user.get("birthday") != null
                && !str(user.get("height")).isEmpty() && !str(user.get("weight")).isEmpty();
        if (complete && !Boolean.TRUE.equals(user.get("profile_rewarded"))) {
            user.put("profile_rewarded", true);
            Map<String, Object> claims = (Map<String, Object>) user.computeIfAbsent("bigmoney_claims",
                    k -> new LinkedHashMap<String, Object>());
            claims.put("profile", ((Number) seed().get("profile_bigmoney")).intValue());
            bigMoney = "Y";
        }
        return ok("message", "保存成功", "show_data", map("fullname", str(user.get("name")),
                "head_portrait", str(user.get("head")), "is_get_bigmoney", bigMoney));
    }

    // ---- notices ----

    @SuppressWarnings("unchecked")
    private static Set<Object> readNotices(Map<String, Object> user) {
        return (Set<Object>) user.computeIfAbsent("notices_read", k -> new LinkedHashSet<Object>());
    }

    private static int intArg(StubServer.Req q, String name, int deft) {
        try {
            int v = Integer.parseInt(q.get(name));
            return v > 0 ? v : deft;
        } catch (RuntimeException e) {
            return deft;
        }
    }

    /** The notices, newest first, a page at a time, with the user's read state. */
    private static Object notices(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> all = new ArrayList<>(seedList("notices"));
        java.util.Collections.reverse(all);
        int size = intArg(q, "page_size", 10);
        int total = Math.max(1, (all.size() + size - 1) / size);
        int page = Math.min(intArg(q, "page", 1), total);
        Set<Object> read = readNotices(user);
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            Map<String, Object> n = all.get(i);
            int id = ((Number) n.get("id")).intValue();
            items.add(map("id", id, "title", n.get("title"), "description", n.get("description"),
                    "time", n.get("time"), "is_check", read.contains(id) ? "Y" : "N"));
        }
        return ok("show_data", items, "page", map("total", total, "current", page));
    }

    /** One notice as a page; opening it with a token marks it read for that user. */
    private static Object noticePage(StubServer.Req q) {
        int id = intArg(q, "identity", 0);
        for (Map<String, Object> n : seedList("notices")) {
            if (((Number) n.get("id")).intValue() == id) {
                Map<String, Object> user = StubServer.user(q);
                if (user != null) {
                    readNotices(user).add(id);
                }
                return StubServer.page((String) n.get("title"), "<p style=\"color:#999\">" + n.get("time") + "</p>" + n.get("body"));
            }
        }
        return StubServer.page("通知不存在", "<p>没有这条通知。</p>");
    }

    // ---- feedback ----

    private static Object feedback(StubServer.Req q) {
        String content = arg(q, "content");
        if (content.isEmpty()) {
            return fail(201, "请输入您的意见或建议");
        }
        Map<String, Object> user = StubServer.user(q);
        Map<String, Object> item = map("user_id", user == null ? null : user.get("id"), "contact", arg(q, "mobile"),
                "content", content, "time", LocalDateTime.now().toString());
        FEEDBACK.add(item);
        System.out.println("Feedback from " + (user == null ? "guest" : "user " + user.get("id")) + " ("
                + item.get("contact") + "): " + content);
        return ok("message", "感谢您的反馈");
    }
}
