/*
 * Opens the task page with a url carrying the signed-in user's token and checks that the web view
 * loads exactly that url. The stub page must answer with today's steps as 0, and the title the
 * page reports must become the screen title. Started without a url extra, the screen finishes at
 * once.
 */
package com.ralterex.run.web;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The task centre page: the url with the user's token, titled by the page. */
@RunWith(RobolectricTestRunner.class)
public class TaskWebActivityTest {

	@Test
	public void theTaskPageOfTheUserLoadsAndItsTitleShows() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		String url = "http://api.steps.example/web/task/index.html/token/" + user.get("token");
		TaskWebActivity task = Robolectric.buildActivity(TaskWebActivity.class,
				new Intent(app(), TaskWebActivity.class).putExtra("url", url)).setup().get();
		WebView view = (WebView) ((X5WebView) task.findViewById(R.id.webView)).getView();
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// The fetched text starts with the status code, so this one check covers both a 200 answer
		// and the body's step count.
		assertTrue(fetch(url).startsWith("200 ") && fetch(url).contains("今日步数：0"));
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "做任务领运动基金");
		assertEquals("做任务领运动基金", ((TextView) task.findViewById(R.id.tv_title)).getText().toString());
		// This second activity gets no url extra, which is the case where the screen finishes
		// during setup.
		assertTrue(Robolectric.buildActivity(TaskWebActivity.class,
				new Intent(app(), TaskWebActivity.class)).setup().get().isFinishing());
	}
}
