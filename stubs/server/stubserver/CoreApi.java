// Replacement backend (not the real one): the calls on the app's start path. Anonymous registration,
// the settings, and the step upload, whose income is computed from the steps sent and the rate rules.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CoreApi {

    static void register() {
        StubServer.route("Authentication/NewRegister/BeginInto", CoreApi::beginInto);
        StubServer.route("Client/MyCenterManage/getSetData", q -> ok("show_data", StubServer.settings()));
        StubServer.route("android/getIncomeAll.php", CoreApi::incomeAll);
    }

    /** Registers a device anonymously, or answers its anonymous user (a member's account needs its password). */
    @SuppressWarnings("unchecked")
    private static Object beginInto(StubServer.Req q) throws Exception {
        String device = q.get("device_number");
        if (device == null || !StubServer.md5(device + StubServer.settings().get("pwd_key")).equals(q.get("verification_key"))) {
            return fail(300, "校验失败");
        }
        Map<String, Object> user = StubServer.user(q);
        for (Map<String, Object> u : StubServer.users()) {
            if (user == null && device.equals(u.get("device")) && u.get("password") == null) {
                user = u;
            }
        }
        Map<String, Object> showData = map();
        if (user == null) {
            user = StubServer.newUser();
            user.put("device", device);
            user.put("gift", ((Map<String, Object>) StubServer.seed("core")).get("gift"));
        }
        showData.put("activate_status", user.get("activate_status"));
        Map<String, Object> gift = (Map<String, Object>) user.remove("gift");
        showData.put("is_gift_money", gift == null ? "N" : "Y");
        if (gift != null) {
            Map<String, Object> info = map("gift_end_time", LocalDate.now().plusDays(Long.parseLong((String) gift.get("gift_days_num"))).toString());
            info.putAll(gift);
            showData.put("gift_money_info", info);
        }
        showData.put("user_id", user.get("id"));
        showData.put("token", user.get("token"));
        showData.put("fullname", user.get("name"));
        showData.put("head_portrait", user.get("head"));
        return ok("show_data", showData);
    }

    /** The step upload: stores today's steps and answers the income they earn with the user's fund. */
    @SuppressWarnings("unchecked")
    private static Object incomeAll(StubServer.Req q) throws Exception {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String num = q.get("todayNum");
        if (num == null || !StubServer.md5(user.get("token") + num + StubServer.settings().get("pwd_key")).equals(q.get("verification_key"))) {
            return fail(300, "校验失败");
        }
        int steps = Integer.parseInt(num);
        boolean saturday = "Y".equals(q.get("is_saturday"));
        LocalDate day = q.get("today_date") == null ? LocalDate.now() : LocalDate.parse(q.get("today_date"));
        Map<String, Object> stepsByDay = (Map<String, Object>) user.get("steps");
        Map<String, Object> incomeByDay = (Map<String, Object>) user.get("income");
        int counted = saturday ? steps * 2 : steps;
        stepsByDay.put(day.toString(), counted);
        double fund = ((Number) user.get("fund")).doubleValue();
        double todayMoney = Math.round(fund * rate(counted) / 100 / 365 * 100) / 100.0;
        incomeByDay.put(day.toString(), todayMoney);
        double money = 0;
        for (Object v : incomeByDay.values()) {
            money += ((Number) v).doubleValue();
        }
        user.put("money", Math.round(money * 100) / 100.0);
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        int week = 0;
        int lastWeek = 0;
        for (int i = 0; i < 7; i++) {
            week += stepsOn(stepsByDay, monday.plusDays(i));
            lastWeek += stepsOn(stepsByDay, monday.minusDays(7 - i));
        }
        int weekGoal = ((Number) StubServer.settings().get("maxnum")).intValue() * 7;
        Map<String, Object> showData = map(
                "todayNum", counted,
                "account_loan", String.format("%.2f", fund),
                "today_money", String.format("%.2f", todayMoney),
                "distance", String.format("%.2f", counted * 0.0007),
                "cal", String.format("%.1f", counted * 0.04),
                "weeknum", String.valueOf(week),
                "lastweeknum", String.valueOf(lastWeek),
                "weekgoal", String.valueOf(weekGoal),
                "weekbaifen", String.format("%.2f", Math.min(1.0, week / (double) weekGoal)),
                "activity", ((Map<String, Object>) StubServer.seed("core")).get("ads"));
        return ok("show_data", showData);
    }

    private static int stepsOn(Map<String, Object> stepsByDay, LocalDate day) {
        Object v = stepsByDay.get(day.toString());
        return v == null ? 0 : ((Number) v).intValue();
    }

    /** The yearly rate in percent for a step count: linear between the rules' sections, the last beyond them. */
    @SuppressWarnings("unchecked")
    static double rate(int steps) {
        List<Map<String, Object>> rules = new ArrayList<>((List<Map<String, Object>>) StubServer.settings().get("rate"));
        double rate = 0;
        for (int i = 0; i < rules.size(); i++) {
            int section = ((Number) rules.get(i).get("section")).intValue();
            double value = Double.parseDouble((String) rules.get(i).get("value"));
            if (steps >= section) {
                rate = value;
                if (i + 1 < rules.size()) {
                    int next = ((Number) rules.get(i + 1).get("section")).intValue();
                    double nextValue = Double.parseDouble((String) rules.get(i + 1).get("value"));
                    if (steps < next) {
                        rate = value + (steps - section) / (double) (next - section) * (nextValue - value);
                    }
                }
            }
        }
        return rate;
    }
}
