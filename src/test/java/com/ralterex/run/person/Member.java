/*
 * Creates a stub-server user and writes its token and activation status into the app's prefs. A
 * test can then set that user's steps and income per day, keyed by ISO date counted back from
 * today. Every change to the user's maps here holds the StubServer class lock.
 */
package com.ralterex.run.person;

import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;

import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Map;

import stubserver.StubServer;

/** A signed-in member of the replacement backend, its token in the app's prefs, and its figures on the server. */
public final class Member {

	public final Map<String, Object> user;

	private Member(Map<String, Object> user) {
		this.user = user;
	}

	public static Member signIn() throws Exception {
		Wait.server();
		Map<String, Object> u;
		synchronized (StubServer.class) {
			u = StubServer.newUser();
			u.put("activate_status", "Y");
		}
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("_USER_TOKEN", (String) u.get("token")).putString("_ACTIVATE_STATUS", "Y").commit();
		return new Member(u);
	}

	@SuppressWarnings("unchecked")
	public Member steps(int daysAgo, int steps) {
		synchronized (StubServer.class) {
			((Map<String, Object>) user.get("steps")).put(LocalDate.now().minusDays(daysAgo).toString(), steps);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public Member income(int daysAgo, double money) {
		synchronized (StubServer.class) {
			((Map<String, Object>) user.get("income")).put(LocalDate.now().minusDays(daysAgo).toString(), money);
		}
		return this;
	}

	public String id() {
		return (String) user.get("id");
	}
}
