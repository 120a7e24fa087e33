package eu.torralor.fiemobility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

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
		typeLogin(main, email, password);
		idleUntil(AppSession::started);
		return main;
	}

	/** Types the credentials into the login form and presses login. */
	public static void typeLogin(MainActivity main, String email, String password) {
		((EditText) main.findViewById(R.id.loginEmail)).setText(email);
		((EditText) main.findViewById(R.id.loginPassword)).setText(password);
		main.findViewById(R.id.loginButton).performClick();
		idle();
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

	/** Lays the screen out at phone size and taps the view of that id. */
	public static void click(Activity activity, int id) {
		layout(activity).findViewById(id).performClick();
		idle();
	}

	/** Lays the screen out, taps the shown text (or the nearest view above it that takes taps). */
	public static void clickText(Activity activity, String text) {
		View v = find(layout(activity), text);
		if (v == null) {
			throw new AssertionError("no " + text + " in " + texts(activity.getWindow().getDecorView()));
		}
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	/** Opens the home screen's tools tab and the tool of that label, and starts its screen. */
	public static <T extends Activity> T tool(MainActivity main, String label) {
		click(main, R.id.tabToolsBtn);
		clickText(main, label);
		return next(main);
	}

	/** Taps the drawer entry of that label and starts its screen. */
	public static <T extends Activity> T drawer(Activity from, String label) {
		for (View v : views(from.getWindow().getDecorView())) {
			if (v instanceof TextView && v.hasOnClickListeners() && label.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return next(from);
			}
		}
		throw new AssertionError("no " + label + " in the drawer");
	}

	/** The text of the view of that id, the screen laid out. */
	public static String text(Activity activity, int id) {
		return ((TextView) layout(activity).findViewById(id)).getText().toString();
	}

	/** The input of the row with that label on a form's inputs page. */
	public static EditText field(Activity activity, String label) {
		RecyclerView rv = layout(activity).findViewById(R.id.handoverProtocolInputsViewRecycler);
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView l = rv.getChildAt(i).findViewById(R.id.handoverProtocolFieldLabel);
			if (l != null && l.getText().toString().equals(label)) {
				return rv.getChildAt(i).findViewById(R.id.handoverProtocolFieldInput);
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** Taps the row that shows the text, through the list's touch listener. */
	public static void tapRow(Activity activity, int listId, String shown) {
		RecyclerView rv = layout(activity).findViewById(listId);
		for (int i = 0; i < rv.getChildCount(); i++) {
			if (shows(rv.getChildAt(i), shown)) {
				tap(rv, rv.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	/** Taps the row at that adapter position, through the list's touch listener. */
	public static void tapRow(RecyclerView rows, int position) {
		layout(rows);
		tap(rows, rows.getLayoutManager().findViewByPosition(position));
	}

	private static void tap(RecyclerView rv, View row) {
		touch(rv, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	/** A finger's tap (DOWN, UP) on the view at that point. */
	public static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Signs on the page's signature pane (DOWN, MOVE, UP), the page laid out at phone size. */
	public static void sign(Activity page) {
		View pane = layout(page).findViewById(R.id.handoverProtocolSignaturePane);
		long t = SystemClock.uptimeMillis();
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 30, 0));
	}

	/** Presses a button of the alert dialog shown last (androidx or android.app). */
	public static void button(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View b = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
		b.performClick();
		idle();
	}

	/** Back on a screen after the one above it finished, as the system resumes it; waits for its loads. */
	public static void resume(Activity activity) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		settle();
	}

	/** Waits until no loading circle shows. */
	public static void settle() {
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof ProgressDialog && d.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Runs what the main looper holds now. */
	public static void idle() {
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
		List<String> texts = new ArrayList<>();
		collect(layout(root), texts);
		return texts;
	}

	/** Lays the view out at phone size, tall enough for every row. */
	public static View layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		return root;
	}

	/** Lays the screen out at phone size and returns its root. */
	public static View layout(Activity activity) {
		return layout(activity.getWindow().getDecorView());
	}

	/** Whether the view or one shown below it shows the text. */
	public static boolean shows(View view, String shown) {
		return find(view, shown) != null;
	}

	/** The shown text view of that text, in the view or below it. */
	public static View find(View view, String shown) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(shown)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), shown);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every view from the root down, the root first. */
	public static List<View> views(View view) {
		List<View> all = new ArrayList<>();
		all.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return all;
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
