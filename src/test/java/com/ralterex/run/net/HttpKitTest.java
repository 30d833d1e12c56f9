/*
 * Runs HttpKit's get and post against the stub server, with one shared HttpPathMapResp that stores
 * a success in ok and a failure in err. Each test fires a request and waits until one of the two
 * is set. It then checks the PathMap read from the reply, or the HttpError's status, message and
 * raw response.
 */
package com.ralterex.run.net;

import static org.junit.Assert.assertEquals;

import com.ralterex.run.Wait;
import com.ralterex.run.util.PathMap;

import org.junit.Before;
import stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpKitTest {

	/**
	 * Set by the shared callback below. JUnit makes a new instance per test, so both fields start
	 * null.
	 */
	private PathMap ok;
	private HttpError err;

	@Before
	public void setUp() throws Exception {
		Wait.server();
	}

	private final HttpPathMapResp resp = new HttpPathMapResp() {
		@Override
		public void success(PathMap result) {
			ok = result;
		}

		@Override
		public void fail(HttpError error) {
			err = error;
		}
	};

	@Test
	public void getSendsPathPairsAndReadsTheReply() throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("token", "");
		HttpKit.create().get("/Client/MyCenterManage/getSetData/alt/json", args, resp);
		Wait.until(() -> ok != null || err != null);
		assertEquals(200, ok.getInt("status"));
		// The slash path names pwd_key inside show_data.
		assertEquals("MESSAGE_KEY_PLACEHOLDER", ok.getString("show_data/pwd_key"));
	}

	@Test
	public void aReplyThatIsNoJsonFailsWithCode203AndAMessage() throws Exception {
		// The loop makes one request more than DEFAULT_MAX_CONNECTIONS, so it could not finish if
		// failed replies kept their connections.
		for (int i = 0; i <= HttpKit.DEFAULT_MAX_CONNECTIONS; i++) { // each error reply frees its pooled connection
			// Cleared each round so the wait sees this round's error; ok stays null throughout.
			err = null;
			HttpKit.create().get("/No/Such/page", new HashMap<String, Object>(), resp);
			Wait.until(() -> ok != null || err != null);
			assertEquals("203", err.getStatus());
		}
		assertEquals("数据格式错误，网络繁忙，稍后再试", err.getMessage());
	}

	@Test
	public void aPostSendsItsArgumentsAsPartsAndAFailedStatusCarriesTheServersMessage() throws Exception {
		String token = (String) StubServer.newUser().get("token");
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("token", token);
		args.put("todayNum", "4000");
		// The key is the MD5 of token, todayNum and the shared key joined together, computed here
		// for todayNum 4000.
		args.put("verification_key", StubServer.md5(token + "4000" + "MESSAGE_KEY_PLACEHOLDER"));
		HttpKit.create().post("http://steps.example/android/getIncomeAll.php", args, resp);
		Wait.until(() -> ok != null || err != null);
		assertEquals(4000, ok.getInt("show_data/todayNum"));

		// Only todayNum changes, and the key still fits 4000, so the server's check fails.
		args.put("todayNum", "5000");
		HttpKit.create().post("http://steps.example/android/getIncomeAll.php", args, resp);
		// Waits on err alone, since ok is still set from the first post.
		Wait.until(() -> err != null);
		assertEquals("210", err.getStatus());
		assertEquals("校验失败", err.getMessage());
		// The reply body itself carries status 300, while the error reports 210.
		assertEquals(300, new PathMap(err.getResponse()).getInt("status"));
	}
}
