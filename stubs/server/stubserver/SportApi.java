// Replacement backend (not the real one): the GPS run calls. A finished run is stored for the token's user as
// the app sends it (route included); the history lists the user's runs newest first, each with the month it
// is grouped under; a run is deleted by its identity.
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class SportApi {

    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    private static final DateTimeFormatter TITLE = DateTimeFormatter.ofPattern("yyyy年MM月");
    private static final String[] FIELDS = {"start_time", "end_time", "utime", "speed", "cal", "distance", "steps"};
    private static int sequence;

    static void register() {
        StubServer.route("Client/GpsTrail/setTrail", SportApi::setTrail);
        StubServer.route("Client/GpsTrail/getTrailList", SportApi::trailList);
        StubServer.route("Client/GpsTrail/delOneTrail", SportApi::delOneTrail);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> trails(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("gps_trails", k -> new ArrayList<Map<String, Object>>());
    }

    /**
     * Stores a finished run. A run sent again (same start time, e.g. the cached run offered at the next start
     * after a lost reply) replaces the stored one and keeps its identity.
     */
    private static Object setTrail(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        for (String f : FIELDS) {
            if (q.get(f) == null || q.get(f).isEmpty()) {
                return fail(201, "运动数据不完整: " + f);
            }
        }
        LocalDateTime start;
        try {
            start = LocalDateTime.parse(q.get("start_time"), APP_TIME);
            LocalDateTime.parse(q.get("end_time"), APP_TIME);
        } catch (DateTimeParseException e) {
            return fail(201, "时间格式错误");
        }
        Object router;
        try {
            router = StubServer.GSON.fromJson(q.get("router") == null ? "[]" : q.get("router"), List.class);
        } catch (RuntimeException e) {
            return fail(201, "轨迹格式错误");
        }
        if (router == null) {
            router = new ArrayList<Object>();
        }
        List<Map<String, Object>> trails = trails(user);
        Map<String, Object> run = null;
        for (Map<String, Object> t : trails) {
            if (q.get("start_time").equals(t.get("start_time"))) {
                run = t;
            }
        }
        if (run == null) {
            run = map("identity", user.get("id") + "-" + (++sequence));
            trails.add(run);
        }
        run.put("title", start.format(TITLE));
        for (String f : FIELDS) {
            run.put(f, q.get(f));
        }
        run.put("router", router);
        return ok("show_data", map("subscriber_identity", run.get("identity")));
    }

    /** The user's runs, newest first, so that the runs of one month (their title) follow each other. */
    private static Object trailList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> list = new ArrayList<>(trails(user));
        list.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("start_time")).reversed());
        return ok("show_data", map("trail_list", list));
    }

    private static Object delOneTrail(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String identity = q.get("identity");
        if (identity != null && trails(user).removeIf(t -> identity.equals(t.get("identity")))) {
            return ok();
        }
        return fail(201, "记录不存在");
    }
}
