// Stand-in for Android's service manager under Robolectric (not part of the app): Robolectric neither creates a
// started service nor hands a service's binder to bindService (it calls onServiceConnected(null, null)). This shadow
// of Instrumentation creates each of the app's services (those the manifest declares) once, runs onStartCommand for
// every startService (on the main thread, as a phone does, when another thread asked), hands onBind's binder to
// every bindService, and destroys a service once nothing binds it and it is stopped (unbind here; stopService and
// stopSelf when reap() runs, as ShadowInstrumentation#stopService is package-private). Use it with
// @Config(shadows = ServiceHost.class); ServiceHost.running(Cls.class) reaches a live service.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {

	private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Map<ComponentName, IBinder> binders = new HashMap<>();
	private final Set<ComponentName> started = new HashSet<>();
	private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
	private int startId;

	/** The live instance of the app's service cls, or null when it does not run. */
	public static <T extends Service> T running(Class<T> cls) {
		for (ServiceController<? extends Service> c : host().services.values()) {
			if (cls.isInstance(c.get())) {
				return cls.cast(c.get());
			}
		}
		return null;
	}

	/** Destroys the services that stopService or stopSelf stopped and that nothing binds any longer. */
	public static void reap() {
		ServiceHost host = host();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
			ComponentName name = host.appService(stopped);
			if (name != null && host.started.remove(name)) {
				host.settle(name);
			}
		}
		for (ComponentName name : new ArrayList<>(host.services.keySet())) {
			if (shadowOf(host.services.get(name).get()).isStoppedBySelf() && host.started.remove(name)) {
				host.settle(name);
			}
		}
	}

	private static ServiceHost host() {
		return (ServiceHost) Shadow.extract(ShadowInstrumentation.getInstrumentation());
	}

	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName result = super.startService(intent);
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// a phone creates and starts a service on the app's main thread, whichever thread asked
			new Handler(Looper.getMainLooper()).post(() -> start(intent));
		} else {
			start(intent);
		}
		return result;
	}

	private void start(Intent intent) {
		Service service = create(intent);
		if (service != null) {
			started.add(appService(intent));
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		prepareBind(intent, connection);
		return super.bindService(intent, connection, flags);
	}

	@Override
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		prepareBind(intent, connection);
		return super.bindService(intent, flags, executor, connection);
	}

	@Override
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		ComponentName name = connections.remove(connection);
		if (name != null && services.containsKey(name) && !connections.containsValue(name)) {
			services.get(name).get().onUnbind(new Intent().setComponent(name));
			binders.remove(name);
			settle(name);
		}
	}

	/** Creates the service (once) and registers its binder, so that super.bindService hands it over. */
	private void prepareBind(Intent intent, ServiceConnection connection) {
		Service service = create(intent);
		if (service == null) {
			return;
		}
		ComponentName name = appService(intent);
		if (!binders.containsKey(name)) {
			binders.put(name, service.onBind(intent));
		}
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name,
				binders.get(name));
		connections.put(connection, name);
	}

	/** The running instance of the app's service the intent names, created now if needed; null for others. */
	private Service create(Intent intent) {
		ComponentName name = appService(intent);
		if (name == null) {
			return null;
		}
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				return null;
			}
			services.put(name, c);
			try {
				c.get().onCreate();
			} catch (RuntimeException e) {
				services.remove(name);
				throw e;
			}
		}
		return c.get();
	}

	private void settle(ComponentName name) {
		if (!started.contains(name) && !connections.containsValue(name) && services.containsKey(name)) {
			binders.remove(name);
			services.remove(name).get().onDestroy();
		}
	}

	private ComponentName appService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
			return null;
		}
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}
}
