package eu.torralor.fiemobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the login form, the login against the replacement portal and the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void reset() throws Exception {
		AppSession.reset();
	}

	@Test
	public void loginShowsTheHomeScreenWithTheUsersNameAndTheNews() {
		MainActivity main = AppSession.login("anna.berger@fleet.example", "Anna-2026");

		List<String> texts = visibleTexts(main);
		assertTrue(texts.toString(), texts.contains("Anna Berger"));
		assertTrue(texts.toString(), texts.contains("Welcome to the driver app"));
		assertEquals("anna.berger@fleet.example",
				PreferenceManager.getDefaultSharedPreferences(main).getString("email", null));
	}

	@Test
	public void aRefusedLoginKeepsTheFormAndSaysSo() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.loginEmail)).setText("anna.berger@fleet.example");
		AppSession.click(main, R.id.loginButton);
		assertEquals(main.getString(R.string.login_empty_field), message());

		((EditText) main.findViewById(R.id.loginPassword)).setText("wrong");
		AppSession.click(main, R.id.loginButton);
		AppSession.idleUntil(() -> main.getString(R.string.login_failed).equals(message()));

		assertEquals(View.VISIBLE, main.findViewById(R.id.loginForm).getVisibility());
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("email", null));
	}

	/** The message of the dialog shown last (the loading circle is one too). */
	private static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	/** Lays the screen out at phone size and gathers the texts shown. */
	private static List<String> visibleTexts(MainActivity main) {
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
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
