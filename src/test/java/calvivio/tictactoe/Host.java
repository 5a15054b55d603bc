package calvivio.tictactoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavan.clay.ZaltaVan;
import com.zaltavan.clay.binding.Session;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric doesn't do by itself, shared by the start command and the
 * tests: a fresh process for each run, and Flock's bind to BackgroundService refused cleanly.
 */
public final class Host {
	private Host() {
	}

	public static void prepare(Application app) throws Exception {
		for (Class<?> c : new Class<?>[] { ZaltaVan.class, Session.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		shadowOf(app).declareActionUnbindable(app.getPackageName() + ".BackgroundService");
	}

	/** Starts the manifest's launcher activity and lets the splash hand over to the next screen. */
	public static Activity launch(Application app) {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(classOf(launcher), launcher).setup().get();
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return startNext(splash);
	}

	/** Runs the activity that the given one started last, as the system would. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible text views under the view, in layout order. */
	public static void visibleText(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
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
