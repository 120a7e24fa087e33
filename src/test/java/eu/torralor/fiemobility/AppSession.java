package eu.torralor.fiemobility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import eu.torralor.fiemobility.server.PortalServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: the replacement portal server and the steps a user takes in the app. Every test
 * calls {@link #reset()} first: the server starts again from its seed on the same port (the app
 * reads the whois address once), and the app's process-wide state starts empty.
 */
public final class AppSession {

	private static PortalServer server;
	private static int port;

	private AppSession() {}

	public static void reset() throws Exception {
		if (server == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			System.setProperty("fiemobility.whois", "https://localhost:" + port);
		} else {
			server.stop();
		}
		server = new PortalServer();
		server.start(port);
		AppData.setInstance(new AppData());
		// FileProvider keeps the cache root it found first in a static map, but every test has
		// another data dir; without this a second test's shared files are refused.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Runs the main looper until the condition holds, for at most 60 seconds (a loaded machine is slow). */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting on the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app, types the credentials into the login form and waits for the home list. */
	public static MainActivity login(String email, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.loginEmail)).setText(email);
		((EditText) main.findViewById(R.id.loginPassword)).setText(password);
		main.findViewById(R.id.loginButton).performClick();
		idleUntil(AppSession::started);
		return main;
	}

	/**
	 * Whether every load of the start has answered. A test that goes on before would have the
	 * start's late answers land in the next test.
	 */
	public static boolean started() {
		AppData data = AppData.getInstance();
		return data.newsLoaded && data.servicesLoaded && data.country != null && data.businessUnit != null
				&& data.accidentManagementSetting != null && (data.handoverForm != null || !data.canUseHandoverProtocol());
	}

	/** Starts the activity that {@code from} asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last (the loading circle is one too). */
	public static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	/** Lays the view out at phone size (tall enough for every row) and gathers the texts shown. */
	public static List<String> texts(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
