package calvivio.tictactoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.binding.Session;
import com.zaltavan.clay.service.ZaltaVanService;
import com.zaltavan.clay.service.api.methods.ApiClient;
import com.zaltavan.clay.utils.IdleTimeoutHelper;
import com.zaltavan.flock.internal.BackgroundService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric doesn't do by itself, shared by the start command and the
 * tests: a fresh process for each run, each intent started for ZaltaVanService handed to the real
 * service, and Flock's bind answered by the real BackgroundService.
 */
public final class Host {
	private static ServiceController<ZaltaVanService> clayService;
	private static final List<ServiceController<BackgroundService>> flockServices = new ArrayList<ServiceController<BackgroundService>>();
	private static int startId;

	private Host() {
	}

	public static void prepare(Application app) throws Exception {
		// Each run starts as a fresh process would. These statics go back to their initial values,
		// including the count locationRefs set to 0.
		Object[][] statics = { { ZaltaVan.class, "instance", null }, { Session.class, "instance", null },
				{ Session.class, "locationRefs", 0 }, { IdleTimeoutHelper.class, "alarmManager", null } };
		for (Object[] s : statics) {
			Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			f.setAccessible(true);
			// The receiver is null because every listed field is static.
			f.set(null, s[2]);
		}
		clayService = null;
		// The app targets an SDK before runtime permissions: what its manifest asks for is granted.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Services from the previous run are destroyed before the list is emptied, so none of them
		// lives on into the next run.
		for (ServiceController<BackgroundService> s : flockServices) {
			s.destroy();
		}
		flockServices.clear();
		newFlockService(app);
	}

	/** Answers Flock's binds from now on with a new BackgroundService: one per player of a match. */
	public static BackgroundService newFlockService(Application app) {
		Intent flock = new Intent(app.getPackageName() + ".BackgroundService").setPackage(app.getPackageName());
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, flock).create();
		flockServices.add(service);
		// A later call replaces this mapping, so the newest BackgroundService answers the next
		// bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(flock, new ComponentName(app, BackgroundService.class),
				service.get().onBind(flock));
		return service.get();
	}

	/** Hands each started ZaltaVanService intent to the service, creating it when it isn't running. */
	public static void runServices(Application app) {
		// This empties the queue of started services. Intents for any other component are taken
		// off and dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() == null || !ZaltaVanService.class.getName().equals(i.getComponent().getClassName())) {
				continue;
			}
			// A service that called stopSelf is replaced by a new instance, as the system would
			// create one for the next start.
			if (clayService == null || shadowOf(clayService.get()).isStoppedBySelf()) {
				if (clayService != null) {
					clayService.destroy();
				}
				clayService = Robolectric.buildService(ZaltaVanService.class, i).create();
			}
			// startId isn't reset by prepare, so ids keep rising across runs.
			clayService.get().onStartCommand(i, 0, ++startId);
		}
	}

	/** The running ZaltaVanService, or null. */
	public static ZaltaVanService clayService() {
		return clayService == null ? null : clayService.get();
	}

	/** Runs the services and the main looper until the condition holds, for ten seconds at most. */
	public static void await(Application app, BooleanSupplier condition) throws InterruptedException {
		// The limit is wall-clock time. The condition is checked once more after the last pass
		// before the timeout fails.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runServices(app);
			shadowOf(app.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			// The short sleep lets background threads progress between passes.
			Thread.sleep(20);
		}
	}

	/** Lets the API requests under way finish, so that none outlives the run that made it. */
	public static void settle(Application app) throws InterruptedException {
		// This treats every live thread that is an ApiClient as an unfinished request.
		await(app, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ApiClient));
	}

	/** Starts the manifest's launcher activity and lets the splash hand over to the next screen. */
	public static Activity launch(Application app) {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(classOf(launcher), launcher).setup().get();
		// Runs main-looper tasks posted up to two seconds ahead, so that a delayed handover from
		// the splash takes place.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return startNext(splash);
	}

	/** Runs the activity that the given one started last, as the system would. */
	public static Activity startNext(Activity from) {
		// The given activity must have started one. Otherwise next is null and classOf throws
		// NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The intent must name its component, as explicit intents do.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible text views under the view, in layout order. */
	public static void visibleText(View v, StringBuilder out) {
		// A view that is invisible or gone hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Each text is followed by a newline.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				visibleText(g.getChildAt(i), out);
			}
		}
	}
}
