package com.ralterex.run;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Set-up for the money screens' tests: a user of the replacement backend whose token the app holds, and its orders. */
public final class Money {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static int copy;

	/** A new server user, signed in on the app (activated or not). */
	public static Map<String, Object> user(boolean activated) throws Exception {
		Wait.server();
		Map<String, Object> u = StubServer.newUser();
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", token(u))
				.putString("_ACTIVATE_STATUS", activated ? "Y" : "N").commit();
		return u;
	}

	public static String token(Map<String, Object> u) {
		return (String) u.get("token");
	}

	/** A server call made the way the app makes it (form POST); answers the reply. */
	public static PathMap post(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : Common.API_URL + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				b.write(buf, 0, n);
			}
			return new PathMap(b.toString("UTF-8"));
		}
	}

	/** Orders one share of the product for the user: a waitpay order; answers its OrderId. */
	public static String order(Map<String, Object> u) throws Exception {
		PathMap r = post("ShoppingMall/ClientOrder/PostVerification/alt/json", "token", token(u), "identity", "", "name", "王明",
				"sex", "M", "email", "wm@example.com", "id_number", "110105198001010015", "birthday", "1980-01-01",
				"mobile", "13900000001", "num", "1");
		return r.getString("show_data/OrderId");
	}

	/** The user's orders as the server holds them (the seeded paid one is there after the user's first call). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> orders(Map<String, Object> u) throws Exception {
		post("Client/MyCenterManage/clientOrderList/alt/json", "token", token(u));
		return (List<Map<String, Object>>) u.get("orders");
	}

	public static Map<String, Object> order(Map<String, Object> u, String orderId) throws Exception {
		for (Map<String, Object> o : orders(u)) {
			if (orderId.equals(o.get("OrderId"))) {
				return o;
			}
		}
		return null;
	}

	/** Adds n copies of an order to the server's data, each its own order, made a day apart. */
	public static void copies(Map<String, Object> u, Map<String, Object> order, int n) throws Exception {
		List<Map<String, Object>> orders = orders(u);
		for (int i = 1; i <= n; i++) {
			Map<String, Object> o = new LinkedHashMap<>(order);
			String id = String.format("9%016d", ++copy);
			o.put("identity", id);
			o.put("OrderId", id);
			o.put("Rurl", ((String) order.get("Rurl")).replace((String) order.get("OrderId"), id));
			o.put("created", LocalDateTime.parse((String) order.get("created"), TIME).minusDays(i).format(TIME));
			orders.add(o);
		}
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step and answers the code of the last SMS the server printed meanwhile. */
	public static String sms(Step action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		int at = s.lastIndexOf("SMS to ");
		return at < 0 ? null : s.substring(s.indexOf(": ", at) + 2).trim().split("\\s")[0];
	}

	/** Runs the step while the server fails the route's requests for that page (an HTTP error), until one has come. */
	public static void pageFails(String route, String page, Step step) throws Exception {
		Map<String, StubServer.Handler> routes = org.robolectric.util.ReflectionHelpers.getStaticField(StubServer.class, "ROUTES");
		StubServer.Handler pages = routes.get(route.toLowerCase());
		boolean[] failed = {false};
		StubServer.route(route, q -> {
			if (!page.equals(q.get("page"))) {
				return pages.handle(q);
			}
			failed[0] = true;
			return null;
		});
		try {
			step.run();
			Wait.until(() -> failed[0]);
		} finally {
			StubServer.route(route, pages);
		}
	}

	/** Lays the list out tall enough to show every row, as when the user has scrolled to its end. */
	public static ListView atEnd(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		return list;
	}

	/** Taps the "load more" footer of a PullableListView. */
	public static void loadMore(ListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	public static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Switches the billing stand-in to paid (true) or back to unpaid; only tests do this. */
	public static void billingPaid(boolean paid) throws Exception {
		java.lang.reflect.Field f = com.paysdk.PayClient.class.getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
	}
}
