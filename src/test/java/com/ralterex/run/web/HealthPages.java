package com.ralterex.run.web;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralterex.run.R;
import com.ralterex.run.util.X5WebView;

import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The health tab's web pages as the tests see them: the server's page, its share tags, the page-to-app bridge. */
public final class HealthPages {

	public static WebView web(Activity a) {
		return (WebView) ((X5WebView) a.findViewById(R.id.webView)).getView();
	}

	public static byte[] bytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	public static String fetch(String url) throws Exception {
		return new String(bytes(url), StandardCharsets.UTF_8);
	}

	/** What the share script reads from a page: document.title, #description and #weixinico. */
	public static String[] shareTags(String html) {
		String[] tags = new String[3];
		Matcher m = Pattern.compile("<title>([^<]*)</title>").matcher(html);
		assertTrue(m.find());
		tags[0] = m.group(1);
		for (int i = 1; i < 3; i++) {
			m = Pattern.compile("id=\"" + (i == 1 ? "description" : "weixinico") + "\"[^>]*content=\"([^\"]*)\"").matcher(html);
			assertTrue(m.find());
			tags[i] = m.group(1);
		}
		return tags;
	}

	/**
	 * Calls a bridge method as a page's script would, on the page's own thread: only methods marked @JavascriptInterface
	 * are reachable, and what they hand to the main thread waits for its looper.
	 */
	public static void callFromPage(Activity a, String bridge, String method, String... args) throws Exception {
		Object o = org.robolectric.Shadows.shadowOf(web(a)).getJavascriptInterface(bridge);
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = o.getClass().getDeclaredMethod(method, types);
		assertTrue(method + " is not reachable from the page", m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> m.invoke(o, (Object[]) args)).get();
	}

	public static String lastShare() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareSDK");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private HealthPages() {
	}
}
