// Replacement backend (not the real one): financing, trade records, account statement and the insurance
// buy chain. The product, its notices and documents come from data/money.json. An order is made for the
// token's user by PostVerification (17-character OrderId, state waitpay); its Rurl marks it paid; a paid
// order takes effect the next day, earns the product's guaranteed rate per day and can be surrendered with
// an SMS code. Every user starts with the seeded paid order(s) of money.json. The financing lists, the
// trade records and the account statement are computed from the user's orders, the daily step income the
// core holds (user "income"), the withdrawals the person area holds (user "withdrawals": identity, type, title,
// account, price, time) and the money records any area appends to the user's "money_records" list
// (maps with record_type, description, setup_date "yyyy-MM-dd HH:mm", type "in"/"out", money, disabled).
package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Each handler is bound to its route in register(), and all but a few start by resolving the
 * token's user through StubServer.user, answering needLogin when there is none. Orders live as
 * plain maps inside the user map: they move from waitpay to payok in markPaid and to goout in
 * surrender, and an unpaid order can instead carry a deleted flag that hides it from every lookup.
 * Interest, sign state, surrender kind and financing kind are never stored; they are recomputed
 * from LocalDate.now() on each request from the paid and surrendered dates. A surrender needs
 * gooutsend first, which stores goout_key on the order, and gooutMoeny then checks that key
 * together with the SMS code. Order ids come from a static counter that is shared by all users and
 * wraps back to 0 after 999.
 */
final class MoneyApi {

    private static final String API = "http://api.steps.example/system/index.php";
    private static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter SHOW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter FULL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Days after the policy takes effect during which a surrender refunds everything. */
    private static final int HESITATION_DAYS = 10;
    private static final double SURRENDER_FEE = 0.007;
    private static final Random RANDOM = new Random();
    private static int sequence;

    static void register() {
        // issue 9: financing, trade records, account statement, order pages
        StubServer.route("Client/OrderManage/getMyMoneyList", MoneyApi::myMoneyList);
        StubServer.route("Client/OrderManage/orderhtml", MoneyApi::orderPage);
        StubServer.route("Client/OrderList/getsutatulist", q -> ok("show_data", map(
                "buystatus", Arrays.asList(map("key", "", "val", "全部类型"), map("key", "buy", "val", "购买"),
                        map("key", "surrender", "val", "退保")),
                "orderstatus", Arrays.asList(map("key", "", "val", "全部状态"), map("key", "waitpay", "val", "待支付"),
                        map("key", "payok", "val", "已支付"), map("key", "goout", "val", "已退保")))));
        StubServer.route("Client/OrderList/clientOrderList", MoneyApi::dealList);
        StubServer.route("Client/Account/getindex", MoneyApi::accountList);
        // issue 10: product, notices, documents, orders, payment return, policies, surrender
        StubServer.route("Product/Product/productshow", MoneyApi::productShow);
        StubServer.route("Product/Inform/informshow", MoneyApi::informShow);
        StubServer.route("Product/Inform/documentshow", MoneyApi::documentShow);
        StubServer.route("ShoppingMall/ClientOrder/PostVerification", MoneyApi::postVerification);
        StubServer.route("ShoppingMall/ClientOrder/payreturn", MoneyApi::payReturn);
        StubServer.route("ShoppingMall/ClientOrder/ordershow", MoneyApi::orderShow);
        StubServer.route("Client/MyCenterManage/clientOrderList", MoneyApi::policyList);
        StubServer.route("Client/MyCenterManage/clientOrderDelete", MoneyApi::policyDelete);
        StubServer.route("Client/MyCenterManage/gooutsend", MoneyApi::surrenderSend);
        StubServer.route("Client/MyCenterManage/gooutMoeny", MoneyApi::surrender);
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        return (Map<String, Object>) StubServer.seed("money");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> products() {
        return (List<Map<String, Object>>) seed().get("products");
    }

    /** The product of the identity sent, or the default (first) one when none is sent. */
    private static Map<String, Object> product(String identity) {
        for (Map<String, Object> p : products()) {
            if (p.get("identity").equals(identity)) {
                return p;
            }
        }
        return identity == null || identity.isEmpty() ? products().get(0) : null;
    }

    /** The user's orders; a user seen for the first time gets the seeded orders. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> orders(Map<String, Object> user) {
        List<Map<String, Object>> orders = (List<Map<String, Object>>) user.get("orders");
        if (orders == null) {
            orders = new ArrayList<>();
            user.put("orders", orders);
            for (Map<String, Object> s : (List<Map<String, Object>>) seed().get("seed_orders")) {
                Map<String, Object> p = product((String) s.get("product"));
                LocalDateTime created = LocalDateTime.now().minusDays(((Number) s.get("paid_days_ago")).longValue())
                        .withHour(10).withMinute(0).withSecond(0).withNano(0);
                Map<String, Object> o = newOrder(p, ((Number) s.get("num")).intValue(), (String) s.get("collect_name"),
                        (String) s.get("sex"), (String) s.get("id_number"), (String) s.get("contact_tel"),
                        (String) s.get("email"), created);
                markPaid(o, created.toLocalDate());
                orders.add(o);
            }
        }
        return orders;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> moneyRecords(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("money_records", k -> new ArrayList<Map<String, Object>>());
    }

    private static Map<String, Object> newOrder(Map<String, Object> p, int num, String name, String sex, String idNumber,
            String mobile, String email, LocalDateTime created) {
        sequence = (sequence + 1) % 1000;
        String orderId = created.format(ORDER_TIME) + String.format("%03d", sequence);
        double price = Double.parseDouble((String) p.get("price"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("identity", orderId);
        o.put("OrderId", orderId);
        o.put("product", p.get("identity"));
        o.put("cpname", p.get("title"));
        o.put("num", num);
        o.put("value", money(price * num));
        o.put("miaoshu", p.get("title") + " " + num + "份");
        o.put("collect_name", name);
        o.put("sex", sex);
        o.put("id_number", idNumber);
        o.put("birthday", birthday(idNumber));
        o.put("contact_tel", mobile);
        o.put("email", email);
        o.put("status", "waitpay");
        o.put("created", created.format(FULL_TIME));
        o.put("Rurl", API + "/ShoppingMall/ClientOrder/payreturn/OrderId/" + orderId);
        return o;
    }

    private static void markPaid(Map<String, Object> o, LocalDate day) {
        o.put("status", "payok");
        o.put("paid", day.toString());
        o.put("PolicyNo", "BD" + o.get("OrderId"));
    }

    private static Map<String, Object> findOrder(Map<String, Object> user, String key) {
        if (key == null) {
            return null;
        }
        for (Map<String, Object> o : orders(user)) {
            if (!o.containsKey("deleted") && (key.equals(o.get("identity")) || key.equals(o.get("OrderId")))) {
                return o;
            }
        }
        return null;
    }

    private static String birthday(String id) {
        String d = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
        return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    private static double num(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
    }

    private static int page(StubServer.Req q, String name, int deft) {
        try {
            return Math.max(1, Integer.parseInt(q.get(name)));
        } catch (Exception e) {
            return deft;
        }
    }

    /** One page of rows, and the page object {total (pages, at least 1), current}. */
    private static <T> List<T> slice(List<T> all, int page, int size, Map<String, Object> pageOut) {
        int pages = Math.max(1, (all.size() + size - 1) / size);
        pageOut.put("total", pages);
        pageOut.put("current", page);
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ------------------------------------------------------ policy state

    /** The day the paid policy takes effect (the day after payment). */
    private static LocalDate effective(Map<String, Object> o) {
        return LocalDate.parse((String) o.get("paid")).plusDays(1);
    }

    /** The day from which a surrender costs nothing (one policy year after it took effect); also its term end. */
    private static LocalDate feeFree(Map<String, Object> o) {
        return effective(o).plusYears(1);
    }

    private static String signState(Map<String, Object> o, LocalDate today) {
        if ("goout".equals(o.get("status"))) {
            return "N";
        }
        if ("payok".equals(o.get("status")) && !today.isBefore(effective(o))) {
            return "Y";
        }
        return "W";
    }

    /** Surrender kind: N not yet in effect, U in the hesitation period, S with the fee, Y term over. */
    private static String gotoOk(Map<String, Object> o, LocalDate today) {
        if (!"payok".equals(o.get("status")) || today.isBefore(effective(o))) {
            return "N";
        }
        if (today.isBefore(effective(o).plusDays(HESITATION_DAYS))) {
            return "U";
        }
        return today.isBefore(feeFree(o)) ? "S" : "Y";
    }

    private static double rate(Map<String, Object> o) {
        Map<String, Object> p = product((String) o.get("product"));
        return p == null ? 0 : Double.parseDouble((String) p.get("baodill"));
    }

    private static double daily(Map<String, Object> o) {
        return num(o.get("value")) * rate(o) / 100 / 365;
    }

    /** Interest earned from the effective day up to today, the surrender day or the term end. */
    private static double interest(Map<String, Object> o, LocalDate today) {
        if (o.get("paid") == null) {
            return 0;
        }
        LocalDate end = today;
        if (o.get("surrendered") != null) {
            end = LocalDate.parse((String) o.get("surrendered"));
        }
        if (end.isAfter(feeFree(o))) {
            end = feeFree(o);
        }
        long days = ChronoUnit.DAYS.between(effective(o), end);
        return days <= 0 ? 0 : daily(o) * days;
    }

    /** hold: in effect; handle: paid, not yet in effect; end: surrendered or term over. */
    private static String financingKind(Map<String, Object> o, LocalDate today) {
        if (o.containsKey("deleted") || o.get("paid") == null) {
            return null;
        }
        if ("goout".equals(o.get("status")) || !today.isBefore(feeFree(o))) {
            return "end";
        }
        return today.isBefore(effective(o)) ? "in_hand" : "gonow";
    }

    private static String orderUrl(Map<String, Object> user, Map<String, Object> o) {
        return API + "/Client/OrderManage/orderhtml/identity/" + o.get("identity") + "/token/" + user.get("token");
    }

    private static String logo(Map<String, Object> o) {
        Map<String, Object> p = product((String) o.get("product"));
        return p == null ? "" : (String) p.get("logo");
    }

    // ------------------------------------------------------------ issue 9

    /** getMyMoneyList: the totals over the user's paid orders and one page of the orders of a kind. */
    private static Object myMoneyList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        LocalDate today = LocalDate.now();
        String type = q.get("type") == null ? "gonow" : q.get("type");
        double allMoney = 0;
        double todayInterest = 0;
        double allInterest = 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> sorted = new ArrayList<>(orders(user));
        sorted.sort(Comparator.comparing((Map<String, Object> o) -> (String) o.get("created")).reversed());
        for (Map<String, Object> o : sorted) {
            String kind = financingKind(o, today);
            if (kind == null) {
                continue;
            }
            double earned = interest(o, today);
            allInterest += earned;
            if (!kind.equals("end")) {
                allMoney += num(o.get("value")) + earned;
            }
            if (kind.equals("gonow")) {
                todayInterest += daily(o);
            }
            if (kind.equals(type)) {
                rows.add(map("logo_image_url", logo(o), "title", o.get("cpname"),
                        "list_today_interest", money(kind.equals("gonow") ? daily(o) : 0),
                        "money", money(num(o.get("value")) + (kind.equals("end") ? 0 : earned)),
                        "open_url", orderUrl(user, o)));
            }
        }
        Map<String, Object> page = map();
        List<Map<String, Object>> list = slice(rows, page(q, "page", 1), page(q, "page_size", 10), page);
        return ok("show_data", map("all_money", money(allMoney), "today_interest_money", money(todayInterest),
                "all_interest_money", money(allInterest), "moneylist", list), "page", page);
    }

    /** The page of one order (from the financing list and the trade records). */
    private static Object orderPage(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        Map<String, Object> o = user == null ? null : findOrder(user, q.get("identity"));
        if (o == null) {
            return StubServer.page("订单详情", "<p>没有找到这个订单，请先登录。</p>");
        }
        LocalDate today = LocalDate.now();
        String state = statusText(o);
        StringBuilder b = new StringBuilder();
        b.append("<p>产品：").append(o.get("cpname")).append("</p>");
        b.append("<p>订单号：").append(o.get("OrderId")).append("</p>");
        b.append("<p>份数：").append(o.get("num")).append("　保费：").append(o.get("value")).append(" 元</p>");
        b.append("<p>保证年利率：").append(rate(o)).append("%</p>");
        b.append("<p>状态：").append(state).append("</p>");
        if (o.get("paid") != null) {
            b.append("<p>生效日期：").append(effective(o)).append(" 零时</p>");
            b.append("<p>已得利息：").append(money(interest(o, today))).append(" 元</p>");
        }
        if (o.get("surrendered") != null) {
            b.append("<p>退保日期：").append(o.get("surrendered")).append("　退还：").append(o.get("refund")).append(" 元</p>");
        }
        b.append("<p>客服电话：").append(seed().get("tel")).append("</p>");
        return StubServer.page("订单详情", b.toString());
    }

    private static String statusText(Map<String, Object> o) {
        switch ((String) o.get("status")) {
        case "waitpay":
            return "待支付";
        case "payok":
            return "已支付";
        default:
            return "已退保";
        }
    }

    /** Client/OrderList/clientOrderList: the trade records (a purchase per order, a surrender per surrender). */
    private static Object dealList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        String buyStatus = q.get("buystatus") == null ? "" : q.get("buystatus");
        String orderStatus = q.get("orderstatus") == null ? "" : q.get("orderstatus");
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> o : orders(user)) {
            if (o.containsKey("deleted") || (!orderStatus.isEmpty() && !orderStatus.equals(o.get("status")))) {
                continue;
            }
            if (buyStatus.isEmpty() || buyStatus.equals("buy")) {
                records.add(deal(user, o, (String) o.get("created"), (String) o.get("value"), statusText(o)));
            }
            if (o.get("surrendered") != null && (buyStatus.isEmpty() || buyStatus.equals("surrender"))) {
                records.add(deal(user, o, (String) o.get("surrendered_time"), (String) o.get("refund"), "退保成功"));
            }
        }
        records.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("time")).reversed());
        Map<String, Object> page = map();
        List<Map<String, Object>> rows = slice(records, page(q, "page", 1), page(q, "page_size", 15), page);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (last == null || !last.get("date").equals(r.get("setup_time"))) {
                last = map("date", r.get("setup_time"), "orderlist", new ArrayList<Map<String, Object>>());
                groups.add(last);
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) last.get("orderlist");
            list.add(r);
        }
        return ok("show_data", map("OrderList", groups), "page", page);
    }

    private static Map<String, Object> deal(Map<String, Object> user, Map<String, Object> o, String time, String value,
            String statusText) {
        return map("cpname", o.get("cpname"), "setup_time", time.substring(0, 10), "time", time, "value", value,
                "status_text", statusText, "img_url", logo(o), "open_url", orderUrl(user, o), "tel", seed().get("tel"));
    }

    /** Client/Account/getindex: the account statement (pay_type all, income = money in, blank = money out). */
    @SuppressWarnings("unchecked")
    private static Object accountList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        List<Map<String, Object>> all = new ArrayList<>();
        Map<String, Object> income = (Map<String, Object>) user.get("income");
        if (income != null) {
            for (Map.Entry<String, Object> e : income.entrySet()) {
                if (num(e.getValue()) > 0) {
                    all.add(map("record_type", "income", "description", "步数收益", "setup_date", e.getKey() + " 23:59",
                            "type", "in", "money", money(num(e.getValue())), "disabled", "Y"));
                }
            }
        }
        List<Map<String, Object>> withdrawals = (List<Map<String, Object>>) user.get("withdrawals");
        if (withdrawals != null) {
            for (Map<String, Object> w : withdrawals) {
                all.add(map("record_type", "blank", "description", "提现到" + w.get("title"), "setup_date",
                        String.valueOf(w.get("time")).substring(0, 16), "type", "out", "money", money(num(w.get("price"))),
                        "disabled", "N"));
            }
        }
        for (Map<String, Object> r : moneyRecords(user)) {
            all.add(r);
        }
        String payType = q.get("pay_type") == null ? "all" : q.get("pay_type");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : all) {
            boolean in = "in".equals(r.get("type"));
            if (payType.equals("all") || (payType.equals("income") && in) || (payType.equals("blank") && !in)) {
                rows.add(r);
            }
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("setup_date"))).reversed());
        Map<String, Object> page = map();
        List<Map<String, Object>> list = slice(rows, page(q, "page", 1), page(q, "page_size", 10), page);
        return ok("show_data", list, "page", page);
    }

    // ----------------------------------------------------------- issue 10

    private static Object productShow(StubServer.Req q) {
        Map<String, Object> p = product(q.get("identity"));
        if (p == null) {
            return fail(201, "产品不存在");
        }
        Map<String, Object> info = new LinkedHashMap<>(p);
        info.remove("inform");
        info.remove("question_list");
        info.put("buynum", ((Number) p.get("buynum")).intValue());
        return ok("show_data", map("product_info", info, "question_list", p.get("question_list")));
    }

    @SuppressWarnings("unchecked")
    private static Object informShow(StubServer.Req q) {
        Map<String, Object> p = product(q.get("identity"));
        if (p == null) {
            return fail(201, "产品不存在");
        }
        Map<String, Object> inform = (Map<String, Object>) p.get("inform");
        Map<String, Object> data = map();
        for (String k : new String[] {"xq", "yyd", "jksm"}) {
            data.put(k, map("description", inform.get(k)));
        }
        for (String k : new String[] {"tbxz", "tbtss", "cpsms", "cptk"}) {
            data.put(k, map("description", ((Number) inform.get(k)).intValue()));
        }
        return ok("show_data", data);
    }

    @SuppressWarnings("unchecked")
    private static Object documentShow(StubServer.Req q) {
        Map<String, Object> doc = (Map<String, Object>) ((Map<String, Object>) seed().get("documents")).get(q.get("identity"));
        if (doc == null) {
            return StubServer.page("文档", "<p>没有这份文档。</p>");
        }
        return StubServer.page((String) doc.get("title"), (String) doc.get("html"));
    }

    /** Checks the policyholder and makes a waitpay order for the token's user. */
    private static Object postVerification(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> p = product(q.get("identity"));
        if (p == null) {
            return fail(201, "产品不存在");
        }
        String name = q.get("name") == null ? "" : q.get("name").trim();
        String id = q.get("id_number") == null ? "" : q.get("id_number").trim().toUpperCase();
        String mobile = q.get("mobile") == null ? "" : q.get("mobile").trim();
        String email = q.get("email") == null ? "" : q.get("email").trim();
        String sex = q.get("sex");
        int num;
        try {
            num = Integer.parseInt(q.get("num"));
        } catch (Exception e) {
            num = 0;
        }
        if (name.isEmpty()) {
            return fail(201, "请填写投保人姓名");
        }
        if (!("M".equals(sex) || "F".equals(sex))) {
            return fail(201, "请选择投保人性别");
        }
        if (!id.matches("\\d{15}|\\d{17}[\\dX]")) {
            return fail(201, "身份证号码格式不正确");
        }
        if (!birthday(id).equals(q.get("birthday"))) {
            return fail(201, "出生日期与身份证号码不符");
        }
        if (!mobile.matches("1\\d{10}")) {
            return fail(201, "手机号码格式不正确");
        }
        if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
            return fail(201, "邮箱格式不正确");
        }
        int limit = ((Number) p.get("buynum")).intValue();
        int held = 0;
        for (Map<String, Object> o : orders(user)) {
            if (!o.containsKey("deleted") && !"goout".equals(o.get("status")) && p.get("identity").equals(o.get("product"))) {
                held += ((Number) o.get("num")).intValue();
            }
        }
        if (num < 1) {
            return fail(201, "请选择购买份数");
        }
        if (held + num > limit) {
            return fail(201, "每人限购" + limit + "份，您还可购买" + Math.max(0, limit - held) + "份");
        }
        Map<String, Object> o = newOrder(p, num, name, sex, id, mobile, email, LocalDateTime.now());
        orders(user).add(o);
        return ok("show_data", map("OrderId", o.get("OrderId"), "title", o.get("cpname"), "miaoshu", o.get("miaoshu"),
                "value", o.get("value"), "Rurl", o.get("Rurl")));
    }

    /** The order's Rurl, called once the payment provider has answered paid: the order is paid (twice is fine). */
    private static Object payReturn(StubServer.Req q) {
        String orderId = q.get("OrderId");
        for (Map<String, Object> user : StubServer.users()) {
            Map<String, Object> o = findOrder(user, orderId);
            if (o != null) {
                if ("waitpay".equals(o.get("status"))) {
                    markPaid(o, LocalDate.now());
                } else if (!"payok".equals(o.get("status"))) {
                    return fail(201, "订单状态已变更，无法支付");
                }
                return ok("message", "支付成功", "show_data", map("OrderId", o.get("OrderId"), "status", o.get("status")));
            }
        }
        return fail(201, "订单不存在");
    }

    /** The payment data of one of the user's unpaid orders (for web pages with type=pay&data=orderId). */
    private static Object orderShow(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> o = findOrder(user, q.get("orderId"));
        if (o == null) {
            return fail(201, "订单不存在");
        }
        if (!"waitpay".equals(o.get("status"))) {
            return fail(201, "订单已支付");
        }
        return ok("show_data", map("orderId", o.get("OrderId"), "title", o.get("cpname"), "miaoshu", o.get("miaoshu"),
                "value", o.get("value"), "Rurl", o.get("Rurl")));
    }

    /** The policy list, newest first. */
    private static Object policyList(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> items = new ArrayList<>();
        int unpaid = 0;
        for (Map<String, Object> o : orders(user)) {
            if (o.containsKey("deleted")) {
                continue;
            }
            boolean paid = o.get("paid") != null;
            if (!paid) {
                unpaid++;
            }
            Map<String, Object> p = product((String) o.get("product"));
            Map<String, Object> item = map("cpname", o.get("cpname"), "value", o.get("value"),
                    "PolicyNo", paid ? o.get("PolicyNo") : "", "sign_isok", signState(o, today),
                    "pay_time", paid ? effective(o).toString() : "待支付", "status", o.get("status"),
                    "is_delete", paid ? "N" : "Y", "miaoshu", o.get("miaoshu"), "orderId", o.get("OrderId"),
                    "Rurl", o.get("Rurl"), "goto_ok", gotoOk(o, today), "endqitime", paid ? feeFree(o).toString() : "",
                    "identity", o.get("identity"), "contact_tel", o.get("contact_tel"), "collect_name", o.get("collect_name"),
                    "sex", o.get("sex"), "birthday", o.get("birthday"), "id_number", o.get("id_number"),
                    "qijian", p == null ? "" : p.get("qijian"), "created", o.get("created"));
            items.add(item);
        }
        items.sort(Comparator.comparing((Map<String, Object> i) -> (String) i.get("created")).reversed());
        for (Map<String, Object> i : items) {
            i.remove("created");
        }
        Map<String, Object> page = map();
        List<Map<String, Object>> list = slice(items, page(q, "page", 1), page(q, "page_size", 10), page);
        String tip = items.isEmpty() ? "您还没有保单" : "共" + items.size() + "份保单" + (unpaid > 0 ? "，其中" + unpaid
                + "份待支付" : "") + "；保单生效后可申请退保，犹豫期" + HESITATION_DAYS + "天内全额退还保费";
        return ok("show_data", map("OrderList", list, "text_tishi", tip), "page", page);
    }

    /** Deletes one of the user's unpaid orders. */
    private static Object policyDelete(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> o = findOrder(user, q.get("identity"));
        if (o == null) {
            return fail(201, "保单不存在");
        }
        if (!"waitpay".equals(o.get("status"))) {
            return fail(201, "已支付的保单不能删除");
        }
        o.put("deleted", "Y");
        return ok("message", "删除成功");
    }

    /** Sends the surrender code to the policyholder's phone; the app compares it, gooutMoeny checks it again. */
    private static Object surrenderSend(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> o = findOrder(user, q.get("orderdd_identity"));
        if (o == null || !"payok".equals(o.get("status"))) {
            return fail(201, "该保单不能退保");
        }
        if (gotoOk(o, LocalDate.now()).equals("N")) {
            return fail(201, "该订单明日凌晨生效，生效后方可申请退保");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String keyToken = Long.toHexString(RANDOM.nextLong());
        o.put("goout_key", keyToken);
        StubServer.sms((String) o.get("contact_tel"), code);
        return ok("message", "验证码已发送至" + o.get("contact_tel"), "show_data", map("code", code, "key_token", keyToken));
    }

    /** Surrenders a paid policy: refund by the surrender kind, the order becomes goout, the refund is recorded. */
    private static Object surrender(StubServer.Req q) {
        Map<String, Object> user = StubServer.user(q);
        if (user == null) {
            return StubServer.needLogin();
        }
        Map<String, Object> o = findOrder(user, q.get("identity"));
        if (o == null || !"payok".equals(o.get("status"))) {
            return fail(201, "该保单不能退保");
        }
        if (o.get("goout_key") == null || !o.get("goout_key").equals(q.get("key_token"))
                || !StubServer.smsOk((String) o.get("contact_tel"), q.get("checkcode"))) {
            return fail(201, "验证码错误，请重新获取");
        }
        LocalDate today = LocalDate.now();
        String kind = gotoOk(o, today);
        if (kind.equals("N")) {
            return fail(201, "该订单明日凌晨生效，生效后方可申请退保");
        }
        double premium = num(o.get("value"));
        double refund = kind.equals("U") ? premium : premium + interest(o, today);
        double fee = kind.equals("S") ? refund * SURRENDER_FEE : 0;
        refund = Math.round((refund - fee) * 100) / 100.0;
        o.remove("goout_key");
        o.put("status", "goout");
        o.put("surrendered", today.toString());
        o.put("surrendered_time", LocalDateTime.now().format(FULL_TIME));
        o.put("refund", money(refund));
        moneyRecords(user).add(map("record_type", "surrender", "description", "退保：" + o.get("cpname"),
                "setup_date", LocalDateTime.now().format(SHOW_TIME), "type", "in", "money", money(refund), "disabled", "N"));
        return ok("message", "退保申请已提交，退还" + money(refund) + "元" + (fee > 0 ? "（已扣除手续费" + money(fee) + "元）" : "")
                + "，将在3个工作日内到账");
    }
}
