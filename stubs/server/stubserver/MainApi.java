// Replacement backend (not the real one): the main screen's calls (area A). The version check, the one-shot
// location upload (kept on the user), the week/month step chart computed from the steps and income the server
// holds for the user, the info pages by identity, the advert page, and the file the version check names.
// Seed data: data/main.json. Settings, the gift and the step upload are in CoreApi.
package stubserver;

import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MainApi {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM-dd");

    static void register() {
        StubServer.route("System/AppUp/getAppUpinfoNew", MainApi::version);
        StubServer.route("System/SetArea/setAddArea", MainApi::setArea);
        StubServer.route("Client/MyCenterManage/getMoveHistorylist", MainApi::moveHistory);
        StubServer.route("Other/Other/othershow", MainApi::infoPage);
        StubServer.route("web/activity", MainApi::webPage);
        StubServer.route("download", MainApi::download);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed(String name) {
        return (Map<String, Object>) ((Map<String, Object>) StubServer.seed("main")).get(name);
    }

    /** The version the server offers (the app asks for an update when its versionCode is lower). */
    static Map<String, Object> latest() {
        return seed("version");
    }

    private static Object version(StubServer.Req q) {
        Map<String, Object> v = latest();
        return ok("show_data", map("lastest", v.get("lastest"), "version", v.get("version"),
                "updateurl", v.get("updateurl"), "desc", v.get("desc")));
    }

    /** The installer file the version check names: a small stand-in body, so the download and its progress run. */
    private static Object download(StubServer.Req q) {
        StringBuilder sb = new StringBuilder("stand-in package " + q.path + "\n");
        while (sb.length() < 64 * 1024) {
            sb.append("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef\n");
        }
        return sb.toString();
    }

    /** Stores the user's province/city/area. */
    private static Object setArea(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        user.put("province", q.get("province"));
        user.put("city", q.get("city"));
        user.put("area", q.get("area"));
        return ok();
    }

    /** The last 7 (week) or 30 (month) days of the user's steps, newest first. */
    @SuppressWarnings("unchecked")
    private static Object moveHistory(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        int days = "month".equals(q.get("type")) ? 30 : 7;
        Map<String, Object> steps = (Map<String, Object>) user.get("steps");
        Map<String, Object> income = (Map<String, Object>) user.get("income");
        int max = ((Number) StubServer.settings().get("maxnum")).intValue();
        double fund = ((Number) user.get("fund")).doubleValue();
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            LocalDate day = today.minusDays(i);
            Object s = steps.get(day.toString());
            int num = s == null ? 0 : ((Number) s).intValue();
            Object m = income.get(day.toString());
            double money = m == null ? 0 : ((Number) m).doubleValue();
            String date = i == 0 ? "今天" : i == 1 ? "昨天" : day.format(DAY);
            list.add(map(
                    "is_perfect", num >= max ? "Y" : "N",
                    "num", String.valueOf(num),
                    "setup_date", date,
                    "baifen", String.format("%.2f", Math.min(1.0, num / (double) max)),
                    "cal", String.format("%.1f", num * 0.04),
                    "today_interest_money", String.format("%.2f", money),
                    "account_money", String.format("%.2f", fund),
                    "distance", String.format("%.2f", num * 0.0007)));
        }
        return ok("show_data", map("movelist", list));
    }

    /** The info page of an identity (agreement, rate rules ...); with a token some pages show the user's figures. */
    @SuppressWarnings("unchecked")
    private static Object infoPage(StubServer.Req q) {
        Map<String, Object> page = (Map<String, Object>) seed("pages").get(q.get("identity"));
        if (page == null) {
            return StubServer.page("页面不存在", "<p>没有这个页面。</p>");
        }
        StringBuilder body = new StringBuilder((String) page.get("body"));
        String identity = q.get("identity");
        if ("7".equals(identity)) {
            body.append("<table border=\"1\" cellpadding=\"4\"><tr><th>步数</th><th>年化收益率</th></tr>");
            for (Map<String, Object> rule : (List<Map<String, Object>>) StubServer.settings().get("rate")) {
                body.append("<tr><td>").append(((Number) rule.get("section")).intValue()).append("</td><td>")
                        .append(rule.get("value")).append("%</td></tr>");
            }
            body.append("</table>");
        }
        Map<String, Object> user = StubServer.user(q);
        if ("6".equals(identity) && user != null) {
            Object s = ((Map<String, Object>) user.get("steps")).get(LocalDate.now().toString());
            int num = s == null ? 0 : ((Number) s).intValue();
            double fund = ((Number) user.get("fund")).doubleValue();
            double rate = CoreApi.rate(num);
            body.append(String.format("<p>您的运动基金 %.2f 元，今日步数 %d，当日年化 %.2f%%，今日收益约 %.2f 元。</p>",
                    fund, num, rate, fund * rate / 100 / 365));
        }
        if ("10".equals(identity)) {
            body.append("<p>最新版本：").append(latest().get("lastest")).append("</p>");
        }
        return StubServer.page((String) page.get("title"), body.toString());
    }

    /** Activity pages the advert and the ad carousel open. */
    @SuppressWarnings("unchecked")
    private static Object webPage(StubServer.Req q) {
        String key = q.path.substring(q.path.indexOf('/') + 1);
        Map<String, Object> page = (Map<String, Object>) seed("web").get(key);
        if (page == null) {
            return null;
        }
        return StubServer.page((String) page.get("title"), (String) page.get("body"));
    }
}
