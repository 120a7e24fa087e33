/*
 * Drives the login screen of the main activity in a Robolectric runtime through the shared
 * AppSession helper, then checks what the home screen shows and what the app keeps in its default
 * shared preferences. Each test begins with AppSession.reset, so an email stored by an earlier
 * test cannot trigger a login of its own. The last test keeps the stored email but swaps the
 * in-memory AppData for a new instance, which acts as a fresh start of the app.
 */
package eu.torralor.fiemobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

		List<String> texts = AppSession.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Anna Berger"));
		assertTrue(texts.toString(), texts.contains("Welcome to the driver app"));
		assertTrue(texts.toString(), texts.contains("Germany"));
		assertEquals("anna.berger@fleet.example",
				PreferenceManager.getDefaultSharedPreferences(main).getString("email", null));
	}

	@Test
	public void aRefusedLoginKeepsTheFormAndSaysSo() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.loginEmail)).setText("anna.berger@fleet.example");
		// With only the email filled in, the refusal message is checked right after the click,
		// with no idling, so the empty field is rejected before any request is made.
		AppSession.click(main, R.id.loginButton);
		assertEquals(main.getString(R.string.login_empty_field), AppSession.message());

		((EditText) main.findViewById(R.id.loginPassword)).setText("wrong");
		AppSession.click(main, R.id.loginButton);
		// The wrong password has to go to the server, so the failure message appears only after
		// the looper has run until it arrives.
		AppSession.idleUntil(() -> main.getString(R.string.login_failed).equals(AppSession.message()));

		assertEquals(View.VISIBLE, main.findViewById(R.id.loginForm).getVisibility());
		// A refused login must leave no stored email, because a stored email is what makes the
		// next start log in without the form.
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("email", null));
	}

	@Test
	public void theNextStartLogsInAgainWithTheStoredEmailAndNoForm() {
		AppSession.login("anna.berger@fleet.example", "Anna-2026");
		// A new AppData drops the in-memory session while the preferences keep the email, just as
		// a restart would.
		AppData.setInstance(new AppData());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The form is hidden already at setup, before the automatic login has answered, and it
		// stays hidden after that answer.
		assertEquals(View.GONE, main.findViewById(R.id.loginForm).getVisibility());
		AppSession.idleUntil(AppSession::started);

		assertEquals(View.GONE, main.findViewById(R.id.loginForm).getVisibility());
		assertTrue(AppSession.texts(main.getWindow().getDecorView()).contains("Anna Berger"));
		// The home screen is shown in this same activity; no other screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
