package com.ralterex.run.user;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Accounts the tests start from, and the SMS codes the server prints. */
public final class Accounts {

	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	/** Starts the server and records what it prints, so the SMS codes can be read as a user reads them. */
	public static synchronized void start() throws Exception {
		if (!(System.out instanceof Tee)) {
			System.setOut(new Tee(System.out));
		}
		StubServer.start();
	}

	/** The last SMS code the server sent to the phone. */
	public static String sms(String phone) {
		return printed("SMS to " + phone + ": (\\d+)");
	}

	/** The first group of the last line the server printed that matches. */
	public static synchronized String printed(String regex) {
		Matcher m = Pattern.compile(regex).matcher(OUT.toString());
		String found = null;
		while (m.find()) {
			found = m.group(1);
		}
		return found;
	}

	/** A member with a phone and password, as the server keeps one. */
	public static Map<String, Object> member(String phone, String password) throws Exception {
		Map<String, Object> u = StubServer.newUser();
		u.put("phone", phone);
		u.put("password", StubServer.md5("pwd:" + password));
		u.put("activate_status", "Y");
		return u;
	}

	public static Map<String, Object> byPhone(String phone) {
		return StubServer.users().stream().filter(u -> phone.equals(u.get("phone"))).findFirst().orElse(null);
	}

	private static final class Tee extends PrintStream {
		Tee(PrintStream out) {
			super(out, true);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			synchronized (Accounts.class) {
				OUT.write(b, off, len);
			}
		}
	}
}
