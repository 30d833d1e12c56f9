// A stand-in device for running the app by hand (not part of the app): stubs/start runs this class, which runs
// itself as a Robolectric test. It starts the replacement backend, gives the device a step counter and an
// accelerometer (DEVICE_SENSORS=both, the default; =accelerometer: no step counter; =none: neither), GPS and mounted
// external storage, grants the app's permissions, launches WelcomeActivity, then reads commands from standard input,
// one a line, and prints the screen after each:
//   tap <id or text>   press <id or text>   type <id> <text>   back   wait <ms>   shot <file.png>
//   steps <n>   walk <n>   gps <lat> <lng>   picture <file> [<file>...]   start <Activity class>   quit
//   tap|press <id or text> #<n> (the n-th match)   drag <id or text> <up|down|left|right> <dp>   draw <points 1-9>
//   seek <id> <value>   link <text> (a link of a page printed under a WebView, which the device requests once)
// walk: n accelerometer swings at a walking pace; picture: answers the waiting gallery or camera request.
// Robolectric starts no activity or service by itself; this class keeps the activity stack (ServiceHost the services).
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.widget.GestureDrawline;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.class, Device.Satellites.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Device {

	private static final String PKG = "com.ralterex.run";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure f : result.getFailures()) {
			System.out.println("device failed: " + trace(f.getException()));
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A command that cannot be done (no such view, a bad number): printed as its message alone. */
	private static final class Wrong extends RuntimeException {
		Wrong(String message) {
			super(message);
		}
	}

	/** One activity on the stack: its controller, and who started it for which request code (-1: no result). */
	private static final class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		Entry caller;
		int requestCode;
	}

	private final List<Entry> stack = new ArrayList<>();
	private Application app;
	private Sensor stepSensor;
	private Sensor accelerometer;
	private float stepTotal = 1000;
	private Entry waiting; // a request for a result that no activity of the app answers (the gallery's, the camera's)
	private int toastsSeen;
	private Bitmap frame; // what frame() draws into
	private long lastFrame = -1000; // and when it last drew
	private String lastError; // the last error printed, so that a task failing on every run of the looper shows once

	@Test
	public void run() throws Exception {
		if (System.getenv("DEVICE_LOG") != null) {
			ShadowLog.stream = System.err; // the app's android.util.Log lines, on standard error
		}
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Robolectric's native graphics set up their JNI class table on first use, and abort the JVM when two app
		// threads (image loaders) race to do it: decode one picture here first.
		File warm = new File(app.getCacheDir(), "warm.png");
		try (OutputStream out = new FileOutputStream(warm)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(warm.getPath());
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		String has = System.getenv("DEVICE_SENSORS") == null ? "both" : System.getenv("DEVICE_SENSORS");
		if (!has.matches("both|accelerometer|none")) {
			throw new Wrong("DEVICE_SENSORS is both, accelerometer or none, not " + has);
		}
		if (has.equals("both")) {
			shadowOf(sensors).addSensor(stepSensor);
		}
		if (!has.equals("none")) {
			shadowOf(sensors).addSensor(accelerometer);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// View animations run as the views are drawn (frame()), as on a phone, so that a view's own onAnimationEnd is
		// told: Robolectric's own runner skips it (SwipeRefreshLayout refreshes from there).
		ShadowView.setUseRealViewAnimations(true);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String[] permissions = app.getPackageManager().getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null) {
			shadowOf(app).grantPermissions(permissions);
		}
		System.out.println("> (device started)");
		try {
			command("start WelcomeActivity");
		} catch (Throwable e) {
			System.out.println("error: " + trace(e));
		}
		printScreen();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			lastError = null;
			if (line.equals("quit")) {
				break;
			}
			try {
				command(line);
			} catch (Throwable e) {
				System.out.println("error: " + trace(e));
			}
			try {
				settle(250); // what a hand takes between two touches: a page change or a reply from this machine is done
			} catch (Throwable e) {
				System.out.println("error: " + trace(e));
			}
			printScreen();
		}
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
		switch (w[0]) {
			case "tap":
			case "press":
				String[] nth = arg.split("\\s+#(?=\\d+$)");
				act(find(nth[0], nth.length > 1 ? (int) number(nth[1]) : 1), w[0].equals("press"));
				break;
			case "drag":
				drag(arg);
				break;
			case "draw":
				draw(arg);
				break;
			case "seek":
				seek(find(w.length > 1 ? w[1] : ""), (int) number(w.length > 2 ? w[2] : ""));
				break;
			case "link":
				follow(arg);
				break;
			case "type":
				View field = find(w.length > 1 ? w[1] : "");
				if (!(field instanceof EditText)) {
					throw new Wrong(w[1] + " is no text field");
				}
				field.requestFocus();
				((EditText) field).setText(w.length > 2 ? w[2] : "");
				((EditText) field).setSelection(((EditText) field).length());
				break;
			case "back":
				back();
				break;
			case "wait":
				settle((long) number(arg));
				break;
			case "shot":
				shot(arg);
				break;
			case "steps":
				steps((int) number(arg));
				break;
			case "walk":
				walk((int) number(arg));
				break;
			case "picture":
				picture(arg.isEmpty() ? new String[0] : arg.split("\\s+"));
				break;
			case "gps":
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(number(w.length > 2 ? w[1] : ""));
				fix.setLongitude(number(w[2]));
				fix.setAccuracy(5);
				// AMap's location client takes a GPS fix as real only with satellites and a speed
				fix.setSpeed(1.5f);
				android.os.Bundle extras = new android.os.Bundle();
				extras.putInt("satellites", 8);
				fix.setExtras(extras);
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
				for (GpsStatus.Listener l : new ArrayList<>(((Satellites) Shadow.extract(gps)).listeners)) {
					l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS); // AMap gives the fix the satellites counted
				}
				shadowOf(gps).simulateLocation(fix);
				break;
			case "start":
				Class<?> cls;
				try {
					cls = Class.forName(arg);
				} catch (ClassNotFoundException e) {
					try {
						cls = Class.forName(PKG + "." + arg.replaceFirst("^\\.", ""));
					} catch (ClassNotFoundException e2) {
						System.out.println("(no activity " + arg + " in this build)");
						break;
					}
				}
				launch(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
				pump();
				break;
			default:
				System.out.println("commands: tap <id|text> [#n], press <id|text> [#n], type <id> <text>, back, wait <ms>, "
						+ "shot <file.png>, steps <n>, walk <n>, gps <lat> <lng>, picture <file>..., start <Activity>, "
						+ "drag <id|text> <up|down|left|right> <dp>, draw <points 1-9>, seek <id> <value>, link <text>, quit");
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new Wrong("not a number: \"" + s + "\"");
		}
	}

	// ---- the activity stack ----

	/** Runs the main looper and services, launches what the app started and closes what it finished, until calm. */
	private void pump() {
		try {
			pumpRounds();
		} catch (RuntimeException e) {
			String t = trace(e);
			if (!t.equals(lastError)) {
				System.out.println("error: " + t);
			}
			lastError = t;
		}
	}

	private void pumpRounds() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			frame();
			ServiceHost.reap();
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
				started.add(s);
			}
			shadowOf(app).clearNextStartedActivities();
			Entry caller = top();
			for (ShadowActivity.IntentForResult s : started) {
				launch(s.intent, caller, s.requestCode);
			}
			if (!closeFinished() && started.isEmpty() && !loadPages()) {
				return;
			}
		}
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void launch(Intent intent, Entry caller, int requestCode) {
		PackageManager pm = app.getPackageManager();
		ComponentName name = intent.getComponent();
		if (name == null) {
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri != null && PKG.equals(ri.activityInfo.packageName)) {
				name = new ComponentName(PKG, ri.activityInfo.name);
			}
		}
		Class<? extends Activity> cls = null;
		try {
			cls = name == null ? null : Class.forName(name.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			// not an activity of this build: shown as an intent below
		}
		if (cls == null) {
			System.out.println("intent: " + intent.toUri(0) + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
			if (requestCode >= 0 && caller != null) {
				waiting = new Entry();
				waiting.intent = intent;
				waiting.caller = caller;
				waiting.requestCode = requestCode;
			}
			return;
		}
		int mode = ActivityInfo.LAUNCH_MULTIPLE;
		try {
			mode = pm.getActivityInfo(name, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			// not in the manifest: a standard activity
		}
		int flags = intent.getFlags();
		boolean reuse = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
		if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				close(stack.remove(stack.size() - 1));
			}
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			int at = stack.size() - 1;
			while (at >= 0 && stack.get(at).activity.getClass() != cls) {
				at--;
			}
			if (at >= 0) {
				boolean wasTop = at == stack.size() - 1;
				while (stack.size() > at + 1) {
					close(stack.remove(stack.size() - 1));
				}
				if (reuse && !top().activity.isFinishing()) {
					(wasTop ? top().controller.pause() : top().controller.restart()).newIntent(intent).resume();
					return;
				} else {
					close(stack.remove(at));
				}
			}
		} else if (reuse && top() != null && top().activity.getClass() == cls) {
			top().controller.pause().newIntent(intent).resume();
			return;
		}
		Entry below = top();
		if (below != null) {
			below.controller.pause();
		}
		Entry e = new Entry();
		e.intent = intent;
		e.caller = caller;
		e.requestCode = requestCode;
		try {
			e.controller = Robolectric.buildActivity(cls, new Intent(intent).setComponent(name));
			e.activity = e.controller.get();
			e.controller.setup();
		} catch (RuntimeException ex) {
			System.out.println("error: starting " + cls.getName() + ": " + trace(ex));
			if (e.activity == null || e.activity.isFinishing() || e.activity.getWindow().getDecorView().getParent() == null) {
				if (below != null) {
					below.controller.resume();
				}
				return;
			}
		}
		stack.add(e);
		if (below != null) {
			below.controller.stop();
		}
	}

	/** Closes the finishing activities, delivering each one's result to its caller; true if any was closed. */
	private boolean closeFinished() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (!e.activity.isFinishing()) {
				continue;
			}
			any = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop && top() != null) {
				e.controller.pause();
				top().controller.restart();
				deliverResult(e);
				top().controller.resume();
			} else {
				deliverResult(e);
			}
			close(e);
		}
		return any;
	}

	private void deliverResult(Entry e) {
		if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
			ShadowActivity finished = shadowOf(e.activity);
			shadowOf(e.caller.activity).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
		}
	}

	private void close(Entry e) {
		try {
			e.controller.close();
		} catch (RuntimeException ex) {
			System.out.println("error: closing " + e.activity.getClass().getName() + ": " + trace(ex));
		}
	}

	/** Runs ms of device time: the main looper's clock moves on, and background threads get the same real time. */
	private void settle(long ms) throws InterruptedException {
		pump();
		for (long done = 0; done < ms; done += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pump();
		}
	}

	// ---- input ----

	private void act(View v, boolean longPress) {
		if (!longPress && !v.isClickable() && clickableInside(v, v.getWidth() / 2f, v.getHeight() / 2f)) {
			finger(v, v.getWidth() / 2f, v.getHeight() / 2f); // what reacts lies inside (a pager's picture): a finger taps its middle
			return;
		}
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (!p.isEnabled()) {
				System.out.println("(disabled)");
				return;
			}
			if (longPress ? p.isLongClickable() : p.isClickable()) {
				if (longPress) {
					p.performLongClick();
				} else {
					p.performClick();
				}
				return;
			}
			if (p.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int at = list.getPositionForView(p);
				if (!longPress) {
					list.performItemClick(p, at, list.getItemIdAtPosition(at));
				} else if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, p, at, list.getItemIdAtPosition(at));
				}
				return;
			}
		}
		System.out.println("(nothing there reacts)");
	}

	/** Whether a shown view inside v, under v's point (x, y), reacts to a tap. */
	private static boolean clickableInside(View v, float x, float y) {
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View c = ((ViewGroup) v).getChildAt(i);
			float cx = x + v.getScrollX() - c.getLeft(), cy = y + v.getScrollY() - c.getTop();
			if (c.getVisibility() == View.VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()
					&& (c.isClickable() || clickableInside(c, cx, cy))) {
				return true;
			}
		}
		return false;
	}

	/** Back: the topmost window gets the BACK key, as a device's back button sends it. */
	private void back() {
		List<View> windows = windows();
		if (windows.isEmpty()) {
			System.out.println("(no window)");
			return;
		}
		View root = windows.get(windows.size() - 1);
		Activity a = top().activity;
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (root == a.getWindow().getDecorView()) {
			if (!a.dispatchKeyEvent(down) | !a.dispatchKeyEvent(up)) {
				a.onBackPressed();
			}
		} else {
			root.dispatchKeyEvent(down);
			root.dispatchKeyEvent(up);
		}
	}

	/** Step counter events whose cumulative value rises by n, ten steps at a time, after the current value. */
	private void steps(int n) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int left = n; ; left -= 10) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepSensor)
					.setValues(new float[] {stepTotal}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), stepSensor);
			shadowOf(Looper.getMainLooper()).idle();
			if (left <= 0) {
				break;
			}
			stepTotal += Math.min(10, left);
		}
	}

	/**
	 * n swings of the accelerometer at a walking pace, two a second of device time: 6 m/s² along x and straight back.
	 * Each of the app's accelerometer counters takes such a swing for one step: a jump of 5 to 8 between two samples
	 * (RunUpService), of over 2 from the running mean (RunStepService), of over 3 in the sum of the axes between two
	 * turns (StepAlgorithmService), and those only over 200 ms after the last (by the wall clock, which settle moves
	 * on with the device's).
	 */
	private void walk(int n) throws InterruptedException {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < n; i++) {
			for (float x : new float[] {6, 0}) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] {x, 0, SensorManager.STANDARD_GRAVITY})
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
			}
			settle(500);
		}
	}

	/**
	 * Answers the waiting gallery or camera request with the picture files, as those apps would: the camera writes the
	 * first where the app asked; a pick from the media store gives its content Uri, whose row holds the file's path;
	 * another pick gives file Uris, several (if the app allows more) as clip data.
	 */
	private void picture(String[] files) throws Exception {
		if (waiting == null || !stack.contains(waiting.caller)) {
			throw new Wrong("no request waits for a picture");
		}
		if (files.length == 0 || files.length > 1 && !waiting.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
			throw new Wrong(files.length == 0 ? "picture <file> [<file>...]" : "the app asks for one picture");
		}
		Intent asked = waiting.intent;
		List<Uri> uris = new ArrayList<>();
		for (String f : files) {
			File file = new File(f).getAbsoluteFile();
			if (!file.isFile()) {
				throw new Wrong("no file " + f);
			}
			Uri uri = Uri.fromFile(file);
			if (asked.getData() != null && MediaStore.AUTHORITY.equals(asked.getData().getAuthority())) {
				Gallery.paths.add(file.getPath());
				uri = ContentUris.withAppendedId(asked.getData(), Gallery.paths.size() - 1);
			}
			uris.add(uri);
		}
		Intent data = new Intent().setData(uris.get(0));
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
			Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			String to = MediaStore.AUTHORITY.equals(out.getAuthority())
					? Gallery.paths.get((int) ContentUris.parseId(out)) : out.getPath();
			Files.copy(new File(files[0]).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			data = null;
		} else if (uris.size() > 1) {
			data.setClipData(ClipData.newRawUri("pictures", uris.get(0)));
			for (Uri uri : uris.subList(1, uris.size())) {
				data.getClipData().addItem(new ClipData.Item(uri));
			}
		}
		Entry w = waiting;
		waiting = null;
		shadowOf(w.caller.activity).receiveResult(asked, Activity.RESULT_OK, data);
	}

	/**
	 * The GPS status, with eight satellites in the fix: Robolectric refuses GpsStatus listeners on SDK 35, as a phone
	 * does only to apps built for SDK 30 or later (this one is built for 22); AMap's location client counts there the
	 * satellites of a fix, which the run screen shows as the signal.
	 */
	@Implements(LocationManager.class)
	public static class Satellites extends ShadowLocationManager {
		final List<GpsStatus.Listener> listeners = new ArrayList<>();

		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return listeners.add(listener);
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			GnssStatus.Builder gnss = new GnssStatus.Builder();
			for (int i = 1; i <= 8; i++) {
				gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, 45 * i, true, true, true, false, 0, false, 0);
			}
			return GpsStatus.create(gnss.build(), 0);
		}
	}

	/**
	 * The media store of the device's pictures: the row of a content Uri holds its file's path (column _data); a file
	 * scanned (as a camera request's file Uri is, for an app built for SDK 29 or earlier) gets a content Uri.
	 */
	public static final class Gallery extends ContentProvider {
		static final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			if (!method.equals("scan_file")) {
				return null;
			}
			paths.add(arg);
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM,
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1));
			return scanned;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {paths.get((int) ContentUris.parseId(uri))});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void shot(String file) throws Exception {
		List<View> windows = windows();
		if (windows.isEmpty()) {
			throw new Wrong("no window to shoot");
		}
		View base = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View w : windows) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			if (w != base && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawARGB((int) (255 * lp.dimAmount), 0, 0, 0);
			}
			int[] at = new int[2];
			w.getLocationOnScreen(at);
			if (w != base && lp.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW) {
				// a dialog: placed by its gravity, as the window manager would (a popup keeps its place by its anchor)
				Rect place = new Rect();
				Gravity.apply(lp.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, place);
				at = new int[] {place.left, place.top};
			}
			canvas.save();
			canvas.translate(at[0], at[1]);
			draw(w, canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	// ---- the screen ----

	/** The windows of the top activity (its own first, then dialogs and popups as they were added): topmost last. */
	private List<View> windows() {
		List<View> out = new ArrayList<>();
		if (top() == null) {
			return out;
		}
		Activity a = top().activity;
		View decor = a.getWindow().peekDecorView();
		try {
			Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
			f.setAccessible(true);
			for (Object o : new ArrayList<>((List<?>) f.get(WindowManagerGlobal.getInstance()))) {
				View root = (View) o;
				if (root.getVisibility() == View.VISIBLE && (root == decor || owner(root.getContext()) == a)) {
					out.add(root);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		out.sort(Comparator.comparingInt(v -> v == decor ? 0 : 1));
		return out;
	}

	private static Activity owner(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	private View find(String key) {
		return find(key, 1);
	}

	/** The n-th (from 1) view of the first pass that finds any: the topmost window's first, each window's in tree order. */
	private View find(String key, int n) {
		List<View> windows = windows();
		for (int pass = 0; pass < 3; pass++) {
			List<View> found = new ArrayList<>();
			for (int i = windows.size() - 1; i >= 0; i--) {
				find(windows.get(i), key, pass, windows.get(i).getWidth(), found);
			}
			if (found.size() >= n && n > 0) {
				return found.get(n - 1);
			} else if (!found.isEmpty()) {
				throw new Wrong(found.size() + " views with id or text \"" + key + "\" on the screen, no #" + n);
			}
		}
		throw new Wrong("no view with id or text \"" + key + "\" on the screen");
	}

	/** pass 0: id name; 1: whole text, hint or description; 2: part of a text. Adds the matches to found (not those inside one). */
	private void find(View v, String key, int pass, int width, List<View> found) {
		if (!onScreen(v, width)) {
			return;
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
		if (pass == 0 ? key.equals(idName(v))
				: pass == 1 ? key.equals(text) || v.getContentDescription() != null && key.equals(v.getContentDescription().toString())
						|| v instanceof EditText && ((EditText) v).getHint() != null && key.equals(((EditText) v).getHint().toString())
				: text.contains(key)) {
			found.add(v);
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), key, pass, width, found);
			}
		}
	}

	/** Shown (or animated, which draws and touches an invisible view too), and not off to the side of its window (a ViewPager's other pages). */
	private static boolean onScreen(View v, int width) {
		if (v.getVisibility() != View.VISIBLE && v.getAnimation() == null) {
			return false;
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return width <= 0 || v.getWidth() <= 0 || at[0] < width && at[0] + v.getWidth() > 0;
	}

	private static String idName(View v) {
		if (v.getId() >>> 24 != 0x7f && v.getId() >>> 24 != 0x01) {
			return null; // no id, or one made at run time: it has no name
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A line of the screen: where it sits, its indent and text. */
	private static final class Item {
		int top, bottom, left, indent;
		String text;
	}

	private void printScreen() {
		StringBuilder out = new StringBuilder();
		if (top() == null) {
			out.append("(no activity: the app is closed; `start <Activity>` opens one)\n");
		}
		for (View root : windows()) {
			out.append(header(root)).append('\n');
			List<Item> items = new ArrayList<>();
			collect(root, items, 2, root.getWidth());
			items.sort(Comparator.<Item>comparingInt(i -> i.top).thenComparingInt(i -> i.left));
			Item line = null;
			float reach = 30 * app.getResources().getDisplayMetrics().density;
			for (Item i : items) {
				if (line != null && (i.top + i.bottom) / 2 < Math.min(line.bottom, line.top + reach)) {
					out.append("  ").append(i.text);
					continue;
				}
				if (line != null) {
					out.append('\n');
				}
				line = i;
				out.append(repeat(i.indent)).append(i.text);
			}
			if (line != null) {
				out.append('\n');
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.append("toast: ").append(toastText(toasts.get(toastsSeen))).append('\n');
		}
		System.out.print(out);
		System.out.flush();
	}

	private String header(View root) {
		Activity a = top().activity;
		if (root == a.getWindow().peekDecorView()) {
			StringBuilder h = new StringBuilder("== ").append(shortName(a.getClass()));
			for (int i = stack.size() - 2; i >= 0; i--) {
				h.append(i == stack.size() - 2 ? "   (back: " : " < ").append(shortName(stack.get(i).activity.getClass()));
			}
			return stack.size() > 1 ? h.append(')').toString() : h.toString();
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
				return "-- dialog " + d.getClass().getSimpleName();
			}
		}
		return root.getClass().getSimpleName().contains("Popup") ? "-- popup" : "-- window";
	}

	/** The views of a window that one can see (width 0: a toast's view, seen whole), with a mark where more scrolls. */
	private static void collect(View v, List<Item> items, int indent, int width) {
		if (!onScreen(v, width) || width > 0 && v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		Page page = v instanceof WebView ? PAGES.get(v) : null;
		boolean list = v instanceof AdapterView || page != null; // its line stands above its rows (a page's lines)
		add(items, describe(v), list ? at[1] - 1 : at[1], list ? at[1] : at[1] + v.getHeight(), at[0], indent);
		for (int i = 0; page != null && i < page.lines.size(); i++) {
			add(items, page.lines.get(i), at[1] + i, at[1] + i, at[0], indent + 2);
		}
		if (v instanceof ViewGroup && !(v instanceof WebView)) {
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
				collect(((ViewGroup) v).getChildAt(c), items, v instanceof AdapterView ? indent + 2 : indent, width);
			}
			if (v.canScrollVertically(1)) {
				String id = idName(v);
				add(items, "(more below" + (id != null ? " in " + id : "") + ")", at[1] + v.getHeight(), at[1] + v.getHeight(), at[0], indent);
			}
		}
	}

	private static void add(List<Item> items, String text, int top, int bottom, int left, int indent) {
		if (text != null) {
			Item i = new Item();
			i.top = top;
			i.bottom = bottom;
			i.left = left;
			i.indent = indent;
			i.text = text;
			items.add(i);
		}
	}

	/**
	 * Draws the top activity's windows, as a device does for its frames: view animations and scrolls (a ViewPager
	 * going to a page) move on only while views are drawn, and Robolectric draws no window by itself.
	 */
	private void frame() {
		if (SystemClock.uptimeMillis() - lastFrame < 50) {
			return; // twenty frames a second are enough to move things on, and drawing is slow here
		}
		lastFrame = SystemClock.uptimeMillis();
		for (View root : windows()) {
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
					frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				}
				draw(root, new Canvas(frame));
			}
		}
	}

	/** root.draw, at the main looper's time (a view animation reads the time from the window, which only a real frame sets). */
	private static void draw(View root, Canvas canvas) {
		try {
			Field info = View.class.getDeclaredField("mAttachInfo");
			info.setAccessible(true);
			Object attachInfo = info.get(root);
			if (attachInfo != null) {
				Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
				time.setAccessible(true);
				time.setLong(attachInfo, SystemClock.uptimeMillis());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		root.draw(canvas);
	}

	/** [id] for what can be tapped or typed in, "text" for visible text; null for views that show neither. */
	private static String describe(View v) {
		String id = idName(v);
		if (v instanceof WebView) {
			return "web" + (id != null ? " [" + id + "]" : "") + ": " + ((WebView) v).getUrl();
		}
		if (v instanceof SeekBar) {
			SeekBar bar = (SeekBar) v;
			return "[" + id + "] seek " + bar.getProgress() + " (" + bar.getMin() + "-" + bar.getMax() + ")";
		}
		if (v instanceof AdapterView && id != null && ((AdapterView<?>) v).getAdapter() != null) {
			return "[" + id + "] list of " + ((AdapterView<?>) v).getCount();
		}
		String text = v instanceof TextView ? quote(((TextView) v).getText()) : "";
		if (v instanceof EditText) {
			CharSequence hint = ((EditText) v).getHint();
			return "[" + id + "] edit " + text + (text.equals("\"\"") && hint != null ? " (" + hint + ")" : "");
		}
		text = text.equals("\"\"") ? "" : text;
		if (v instanceof Checkable && (v.isClickable() || !text.isEmpty())) {
			text += ((Checkable) v).isChecked() ? " (on)" : " (off)";
		}
		if ((v.isClickable() || v.isLongClickable()) && id != null) {
			return "[" + id + "]" + (text.isEmpty() ? "" : " " + text) + (v.isEnabled() ? "" : " (disabled)");
		}
		if (text.isEmpty() && v.getContentDescription() != null && v.isClickable()) {
			return "[" + v.getContentDescription() + "]";
		}
		return text.isEmpty() ? null : text;
	}

	private static String quote(CharSequence s) {
		String t = s == null ? "" : s.toString().trim().replaceAll("\\s*\n\\s*", " / ");
		return "\"" + (t.length() > 80 ? t.substring(0, 79) + "…" : t) + "\"";
	}

	/** A toast's text (ShadowToast keeps it), or the texts of a toast's own view. */
	private static String toastText(Toast t) {
		try {
			Field f = Shadow.extract(t).getClass().getDeclaredField("text");
			f.setAccessible(true);
			if (f.get(Shadow.extract(t)) != null || t.getView() == null) {
				return String.valueOf(f.get(Shadow.extract(t)));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		List<Item> items = new ArrayList<>();
		collect(t.getView(), items, 0, 0);
		StringBuilder s = new StringBuilder();
		for (Item i : items) {
			s.append(s.length() > 0 ? " " : "").append(i.text);
		}
		return s.toString();
	}

	// ---- touch ----

	/** drag <id or text> <up|down|left|right> <dp>: a finger from the view's middle, that far that way. */
	private void drag(String arg) {
		String[] d = arg.split("\\s+(?=(up|down|left|right)\\s+\\S+$)");
		if (d.length < 2) {
			throw new Wrong("drag <id or text> <up|down|left|right> <dp>");
		}
		String[] how = d[1].split("\\s+");
		float px = (float) number(how[1]) * app.getResources().getDisplayMetrics().density;
		float dx = how[0].equals("left") ? -px : how[0].equals("right") ? px : 0;
		float dy = how[0].equals("up") ? -px : how[0].equals("down") ? px : 0;
		View v = find(d[0]);
		finger(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy);
	}

	/** A finger through the gesture lock's points, numbered 1-9 as GestureDrawline lays them out (rows of three, centred square). */
	private void draw(String points) {
		List<GestureDrawline> locks = views(GestureDrawline.class);
		if (locks.isEmpty()) {
			throw new Wrong("no gesture lock on the screen");
		}
		if (!points.matches("[1-9]+")) {
			throw new Wrong("draw <points 1-9>, e.g. draw 14789");
		}
		View lock = locks.get(0);
		float size = Math.min(lock.getWidth(), lock.getHeight());
		float cell = size / 3f;
		float[] path = new float[points.length() * 2];
		for (int i = 0; i < points.length(); i++) {
			int p = points.charAt(i) - '1';
			path[2 * i] = (lock.getWidth() - size) / 2f + cell * (p % 3) + cell / 2f;
			path[2 * i + 1] = (lock.getHeight() - size) / 2f + cell * (p / 3) + cell / 2f;
		}
		finger(lock, path);
	}

	/** A finger on a seek bar's thumb, slid to where the bar reads the value (AbsSeekBar's own reckoning): its listener runs. */
	private void seek(View v, int value) {
		if (!(v instanceof SeekBar)) {
			throw new Wrong(idName(v) + " is no seek bar");
		}
		SeekBar bar = (SeekBar) v;
		float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float range = Math.max(1, bar.getMax() - bar.getMin());
		float from = bar.getPaddingLeft() + track * (bar.getProgress() - bar.getMin()) / range;
		float to = bar.getPaddingLeft() + track * (Math.max(bar.getMin(), Math.min(bar.getMax(), value)) - bar.getMin()) / range;
		finger(bar, from, bar.getHeight() / 2f, to, bar.getHeight() / 2f);
	}

	/**
	 * A finger along the path (x, y pairs in v's own pixels), as real MotionEvents through its window's dispatchTouchEvent
	 * over device time at a hand's pace (500 dp a second, a move each 16 ms); it stays still a moment before lifting,
	 * so that nothing flings and it went just as far as it was told.
	 */
	private void finger(View v, float... path) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		float step = 8 * app.getResources().getDisplayMetrics().density;
		touch(root, down, MotionEvent.ACTION_DOWN, at[0] + path[0], at[1] + path[1]);
		for (int i = 2; i + 1 < path.length; i += 2) {
			float dx = path[i] - path[i - 2], dy = path[i + 1] - path[i - 1];
			int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / step));
			for (int k = 1; k <= n; k++) {
				touch(root, down, MotionEvent.ACTION_MOVE, at[0] + path[i - 2] + dx * k / n, at[1] + path[i - 1] + dy * k / n);
			}
		}
		float x = at[0] + path[path.length - 2], y = at[1] + path[path.length - 1];
		for (int k = 0; k < 16; k++) {
			touch(root, down, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(root, down, MotionEvent.ACTION_UP, x, y);
	}

	/** One touch event at window coordinates, 16 ms after the last (the down at once): an activity's window gets it through the activity. */
	private void touch(View root, long downTime, int action, float x, float y) {
		if (action != MotionEvent.ACTION_DOWN) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			frame();
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		if (top() != null && root == top().activity.getWindow().peekDecorView()) {
			top().activity.dispatchTouchEvent(e);
		} else {
			root.dispatchTouchEvent(e);
		}
		e.recycle();
	}

	/** The views of a class in the top activity's windows, topmost window first. */
	private <T extends View> List<T> views(Class<T> cls) {
		List<T> out = new ArrayList<>();
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			views(windows.get(i), cls, out);
		}
		return out;
	}

	private static <T extends View> void views(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) {
			out.add(cls.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), cls, out);
		}
	}

	// ---- web pages ----

	/** A page as a browser shows it with scripts off: its lines of visible text ("[text]" a link), and its links by text. */
	private static final class Page {
		String url;
		final List<String> lines = new ArrayList<>();
		final Map<String, String> links = new LinkedHashMap<>();
	}

	private static final Map<View, Page> PAGES = new WeakHashMap<>();

	/**
	 * Robolectric's WebView loads nothing: as a phone's browser engine does, request (once) the http(s) address the app
	 * last told each WebView on the screen to load, and tell its clients the page started, its title and that it finished.
	 * Scripts on the page don't run. True if any page was loaded. The app's X5WebView is Tencent's WebView, a FrameLayout
	 * that without the X5 core holds an android.webkit.WebView and hands it its clients wrapped (SystemWebViewClient),
	 * so its pages are found and load here too.
	 */
	private boolean loadPages() {
		boolean any = false;
		for (WebView w : views(WebView.class)) {
			String url = shadowOf(w).getLastLoadedUrl();
			Page old = PAGES.get(w);
			if (url == null || !url.matches("(?i)https?://.+") || old != null && url.equals(old.url)) {
				continue;
			}
			any = true;
			Page page = new Page();
			page.url = url;
			PAGES.put(w, page);
			WebViewClient client = shadowOf(w).getWebViewClient();
			WebChromeClient chrome = shadowOf(w).getWebChromeClient();
			if (client != null) {
				client.onPageStarted(w, url, null);
			}
			String html;
			try {
				html = request(url, w.getSettings().getUserAgentString());
			} catch (IOException e) {
				page.lines.add("(not loaded: " + e + ")");
				if (client != null) {
					client.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
				}
				continue;
			}
			Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title").matcher(html);
			html = html.replaceAll("(?is)<!--.*?-->|<(head|script|style|noscript|template)\\b.*?</\\1\\s*>", " ");
			SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
			URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
			for (int i = links.length - 1; i >= 0; i--) {
				int start = text.getSpanStart(links[i]), end = text.getSpanEnd(links[i]);
				String href = links[i].getURL().trim();
				try {
					href = URI.create(url).resolve(href).toString();
				} catch (IllegalArgumentException e) {
					// not a URI (a space in it): kept as written
				}
				page.links.put(text.subSequence(start, end).toString().trim(), href); // the first of a text last
				text.insert(end, "]").insert(start, "[");
			}
			for (String line : text.toString().replace('\uFFFC', ' ').split("\n")) {
				if (!line.trim().isEmpty()) {
					page.lines.add("\"" + line.trim().replaceAll("\\s+", " ") + "\"");
				}
			}
			if (chrome != null) {
				chrome.onProgressChanged(w, 100);
				chrome.onReceivedTitle(w, title.find() ? Html.fromHtml(title.group(1), 0).toString().trim() : url);
			}
			if (client != null) {
				client.onPageFinished(w, url);
			}
		}
		return any;
	}

	/** The page at the address, as text (an error page too), in the charset its server names (UTF-8 if none). */
	private static String request(String url, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		c.setRequestProperty("User-Agent", userAgent);
		InputStream body = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Matcher charset = Pattern.compile("(?i)charset=\"?([\\w-]+)").matcher(String.valueOf(c.getContentType()));
		try (InputStream in = body) {
			return in == null ? "" : new String(in.readAllBytes(), charset.find() ? charset.group(1) : "UTF-8");
		}
	}

	/**
	 * link <text>: follows the link of a printed page with that text (whole, else a part), as a tap on it does: the page's
	 * WebViewClient may take the address (shouldOverrideUrlLoading); if not, the page loads it; with no client, the
	 * system opens it.
	 */
	private void follow(String text) {
		for (int pass = 0; pass < 2; pass++) {
			for (WebView w : views(WebView.class)) {
				Page page = PAGES.get(w);
				if (page == null) {
					continue;
				}
				for (Map.Entry<String, String> l : page.links.entrySet()) {
					if (pass == 0 ? !l.getKey().equals(text) : !l.getKey().contains(text)) {
						continue;
					}
					WebViewClient client = shadowOf(w).getWebViewClient();
					if (client == null) {
						w.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(l.getValue())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else if (!client.shouldOverrideUrlLoading(w, l.getValue())) {
						w.loadUrl(l.getValue());
					}
					return;
				}
			}
		}
		throw new Wrong("no link \"" + text + "\" on a page on the screen");
	}

	private static String shortName(Class<?> c) {
		return c.getName().startsWith(PKG + ".") ? c.getName().substring(PKG.length() + 1) : c.getName();
	}

	private static String repeat(int n) {
		return new String(new char[n]).replace('\0', ' ');
	}

	/** The exception and where it came from: its first lines, and those of its causes (a wrong command: its message). */
	private static String trace(Throwable e) {
		if (e instanceof Wrong) {
			return e.getMessage();
		}
		StringBuilder s = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			s.append(t == e ? "" : "\n  caused by: ").append(t);
			StackTraceElement[] st = t.getStackTrace();
			for (int i = 0; i < Math.min(4, st.length); i++) {
				s.append("\n    at ").append(st[i]);
			}
		}
		return s.toString();
	}
}
