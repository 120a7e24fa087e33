/*
 * Runs the jobs a driver reaches from the home screen against the server that AppSession logs
 * into, from the first login through the policy screen to news, services, tools, drawer, profile
 * photo, documents, FAQ and settings. Screens are driven through real clicks, and started intents
 * are read from Robolectric's shadows, with AppSession.next taking over the started screen. The
 * helpers at the end find views in the laid-out home list, read the PDF a viewer was handed, pick
 * profile-menu entries, and fetch the profile photo straight from the server. Two tests replace
 * the AppData singleton and build a fresh MainActivity to check what a new start shows.
 */
package eu.torralor.fiemobility.ui.home;

import static eu.torralor.fiemobility.AppSession.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.util.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The portal jobs as a driver reaches them from the home screen: privacy policy, news, services,
 * tools and drawer, profile photo, documents, FAQ and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {

	private static final String ANNA = "anna.berger@fleet.example";

	@Before
	public void reset() throws Exception {
		AppSession.reset();
	}

	@Test
	public void thePolicyComesFirstAndOnlyOnce() {
		// The controller is kept so the intent that comes back from the policy screen can be
		// delivered to this same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// For this account, the first screen started after login is the policy screen.
		AppSession.typeLogin(main, "ben.keller@fleet.example", "Ben-2026");
		AppSession.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity policy = AppSession.next(main);
		assertTrue(AppSession.texts(policy.getWindow().getDecorView()).contains("I have read and accept the privacy policy."));

		policy.findViewById(R.id.privacyCellNextButton).performClick();
		assertEquals(policy.getString(R.string.please_accept_privacy_policy), AppSession.message());
		// Without the switch turned on, continuing is refused and nothing is started.
		assertNull(shadowOf(policy).getNextStartedActivity());

		policy.findViewById(R.id.privacyCellSwitchView).performClick();
		policy.findViewById(R.id.privacyCellNextButton).performClick();
		// the home screen is started once, when the server has the acceptance
		assertNull(shadowOf(policy).getNextStartedActivity());
		// The policy screen finishes only after the server has stored the acceptance; just one
		// intent, back to MainActivity, follows.
		AppSession.idleUntil(policy::isFinishing);
		Intent back = shadowOf(policy).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertNull(shadowOf(policy).getNextStartedActivity());
		// The intent is delivered to the running main screen, and the test waits until AppSession
		// reports the home screen started.
		controller.newIntent(back);
		AppSession.idleUntil(AppSession::started);
		assertTrue(AppSession.texts(main.getWindow().getDecorView()).contains("Ben Keller"));

		// A fresh AppData and a new MainActivity stand for a later start: the policy screen is not
		// started again, and the user's name shows without a typed login.
		AppData.setInstance(new AppData());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppSession.idleUntil(AppSession::started);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(AppSession.texts(again.getWindow().getDecorView()).contains("Ben Keller"));
	}

	@Test
	public void homeShowsNewsServicesAndToolsAndTheDrawerOpensTheSameScreens() throws Exception {
		MainActivity main = AppSession.login(ANNA, "Anna-2026");
		List<String> news = AppSession.texts(list(main));
		// The date shows as separate day, month and year texts, so each is checked as a list entry
		// of its own.
		assertTrue(news.toString(), news.containsAll(Arrays.asList("New fuel cards from January",
				"Every driver gets a new fuel card in the first week of January. The old cards stop working on 31 January.",
				"01", "December", "2026", "Winter tyres")));

		main.findViewById(R.id.newsDocButton).performClick();
		// The bytes are read as ISO-8859-1, which maps each byte to one character, so the "%PDF"
		// header can be compared as text.
		assertTrue(new String(opened(main), "ISO-8859-1").startsWith("%PDF"));
		main.findViewById(R.id.newsLinkButton).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://fleet.example/news/fuel-cards", link.getDataString());

		// a card rebound to a news without a picture while the former picture still loads keeps the default
		ViewHolderNews fuel = news(list(main), "New fuel cards from January"), winter = news(list(main), "Winter tyres");
		// The fuel card is bound to its own news, which starts its picture load, and then at once
		// to the welcome news. Binding the winter card starts a load whose end serves as the
		// signal that the loads are done.
		list(main).getAdapter().onBindViewHolder(fuel, fuel.getAdapterPosition());
		list(main).getAdapter().onBindViewHolder(fuel, news(list(main), "Welcome to the driver app").getAdapterPosition());
		list(main).getAdapter().onBindViewHolder(winter, winter.getAdapterPosition());
		// -1 marks a drawable not created from a resource, that is, a loaded picture. Once the
		// winter card shows one, idle flushes what is left before the fuel card is checked.
		AppSession.idleUntil(() -> shadowOf(winter.getLogo().getDrawable()).getCreatedFromResId() == -1);
		AppSession.idle();
		// The fuel card still shows news_default, so the late picture for its former news was not
		// put on it.
		assertEquals(R.drawable.news_default, shadowOf(fuel.getLogo().getDrawable()).getCreatedFromResId());

		// a contact the portal sends without a text shows its details all the same
		AppData.getInstance().contacts.stream().filter(c -> c.title.equals("Breakdown hotline")).findFirst().get().text = null;
		// The services tab now lists the contact whose text was set to null above.
		AppSession.click(main, R.id.tabServiceBtn);
		// The row texts are joined with "|" so that one contains check can span all rows.
		String services = String.join("|", AppSession.texts(list(main)));
		assertTrue(services, services.contains("Fleet service desk") && services.contains("Hafenstrasse 12")
				&& services.contains("Breakdown hotline") && services.contains("+49 800 5550111"));

		AppSession.click(main, R.id.tabToolsBtn);
		List<String> tools = new ArrayList<>();
		List<String> toolScreens = new ArrayList<>();
		// Each tool card is clicked in list order, and the class of the screen it starts is
		// recorded for the drawer comparison below.
		for (View card : views(list(main), R.id.toolsCardView)) {
			tools.add(((TextView) card.findViewById(R.id.tvToolsTitle)).getText().toString());
			card.performClick();
			toolScreens.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(main.getString(R.string.my_cars), main.getString(R.string.damage_report),
				main.getString(R.string.driver_license_control), main.getString(R.string.HANDOVERPROTOCOL),
				main.getString(R.string.drive_to_work), main.getString(R.string.documents),
				main.getString(R.string.faq), main.getString(R.string.settings)), tools);
		assertEquals(Arrays.asList(".ui.cars.CarsActivity", ".ui.accident.AccidentOverviewActivity",
				".ui.driverlicense.DriverLicense", ".ui.HandoverProtocolOverviewActivity",
				".drivetowork.DriveToWorkOverviewActivity", ".ui.documents.DocumentsActivity",
				".ui.faq.FAQActvity", ".ui.settings.SettingsActivity"), toolScreens);

		// The drawer is the first child of the activity's content view.
		DrawerLayout drawer = (DrawerLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The toolbar's ImageButton is the navigation toggle that opens the drawer.
		views(main.findViewById(R.id.toolbar), View.NO_ID).stream().filter(v -> v instanceof ImageButton).findFirst().get().performClick();
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// The drawer's opening only moves on when the window is drawn, so each pass idles 100 ms
		// and draws into an off-screen 480 by 800 canvas, for at most 20 passes, or two seconds of
		// clock.
		for (int i = 0; i < 20 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			main.getWindow().getDecorView().draw(screen);
		}
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The drawer's second child holds the menu, and its first child holds the item views.
		ViewGroup items = (ViewGroup) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
		List<String> drawerScreens = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			items.getChildAt(i).performClick();
			drawerScreens.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
		}
		// The first drawer item leads back to the home screen; the remaining items start the same
		// screens as the tool cards, in the same order.
		assertEquals(".MainActivity", drawerScreens.remove(0));
		assertEquals(toolScreens, drawerScreens);
	}

	@Test
	public void theProfilePhotoIsRemovedAndAddedOnTheServer() throws Exception {
		// The profile row's photo loads end where they start, so none answers after a later step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The photo loads run on the calling thread from here on, as the comment above requires.
		MainActivity main = AppSession.login(ANNA, "Anna-2026");
		AppSession.idleUntil(() -> AppData.getInstance().profilePhoto != null);
		((RecyclerView) main.findViewById(R.id.homeListView)).setItemAnimator(null);
		AppSession.texts(list(main));
		ImageView photo = main.findViewById(R.id.ivUserBild);
		// -1 means the photo shown is a loaded picture, not a resource, so the server's photo is
		// displayed at the start.
		assertEquals(-1, shadowOf(photo.getDrawable()).getCreatedFromResId());

		photo.performClick();
		// Menu entry 1 removes the photo. The wait ends when the server no longer hands one out,
		// and the row then shows the placeholder icon.
		choose(1);
		AppSession.idleUntil(() -> !download().isPresent());
		AppSession.texts(list(main));
		assertEquals(R.drawable.user_circle_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());

		// With storage permission granted, menu entry 0 starts the gallery pick directly.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		photo.performClick();
		choose(0);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picked URI is backed by an 800 by 600 PNG, so the page can read the image through
		// the content resolver.
		shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		AppSession.idleUntil(() -> AppData.getInstance().profilePhoto != null && download().isPresent());
		// The bytes the server hands out equal the Base64-decoded photo kept in AppData, so the
		// upload is what got stored.
		assertArrayEquals(Base64.decode(AppData.getInstance().profilePhoto, Base64.DEFAULT), download().get());
		AppSession.texts(list(main));
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(-1, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void documentsListTheServersAndOpenOnATap() throws Exception {
		MainActivity main = AppSession.login(ANNA, "Anna-2026");
		Activity documents = AppSession.tool(main, main.getString(R.string.documents));
		RecyclerView rows = documents.findViewById(R.id.documentsListView);
		// The list is filled by a request that returns five documents, so the test waits for that
		// count before reading rows.
		AppSession.idleUntil(() -> rows.getAdapter().getItemCount() == 5);
		assertTrue(AppSession.texts(rows).containsAll(Arrays.asList("Company car policy", "Fuel card terms")));

		// Row 1 opens its document, which the viewer receives as a PDF.
		tapRow(rows, 1);
		assertTrue(new String(opened(documents), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void faqCategoriesItemsDetailAndHotlines() {
		MainActivity main = AppSession.login(ANNA, "Anna-2026");
		Activity faq = AppSession.tool(main, main.getString(R.string.faq));
		AppSession.idleUntil(() -> !AppData.getInstance().faq.isEmpty());

		// The accident category lists only its own questions, so a leasing question must be
		// missing.
		AppSession.click(faq, R.id.accidentBox);
		Activity category = AppSession.next(faq);
		RecyclerView rows = category.findViewById(R.id.faqCategoryListView);
		List<String> items = AppSession.texts(rows);
		assertTrue(items.contains("I had an accident. What now?"));
		assertFalse(items.contains("When does my leasing contract end?"));

		tapRow(rows, 1);
		Activity detail = AppSession.next(category);
		// The detail screen loads its answer and picture, so the test waits for both the answer
		// text and the image cell.
		AppSession.idleUntil(() -> AppSession.texts(detail.findViewById(R.id.faqDetailListView)).contains(
				"Secure the scene, call the police if anyone is hurt, then file a damage report in the app.")
				&& detail.findViewById(R.id.imageCellView) != null);
		ImageView image = detail.findViewById(R.id.imageCellView);
		// The image is not the category's default icon, so a picture for the question was loaded.
		assertNotEquals(R.drawable.faq_category_accident, shadowOf(image.getDrawable()).getCreatedFromResId());

		// The hotline box on the FAQ screen opens a list of the portal's contacts.
		AppSession.click(faq, R.id.hotlineBox);
		Activity hotline = AppSession.next(faq);
		String contacts = String.join("|", AppSession.texts(hotline.findViewById(R.id.faqDetailListView)));
		assertTrue(contacts, contacts.contains("Fleet service desk") && contacts.contains("+49 800 5550111"));
	}

	@Test
	public void settingsShowPersonalDataChangeThePasswordAndOpenTheImprint() {
		MainActivity main = AppSession.login(ANNA, "Anna-2026");
		Activity settings = AppSession.tool(main, main.getString(R.string.settings));
		RecyclerView rows = settings.findViewById(R.id.settingsListView);

		// In the settings list, row 1 opens the personal data, row 5 the imprint and row 3 the
		// password change.
		tapRow(rows, 1);
		Activity personal = AppSession.next(settings);
		assertTrue(AppSession.texts(personal.findViewById(R.id.personalDataListView)).containsAll(
				Arrays.asList("Anna", "Berger", ANNA, "Cost Center", "4100", "+49 170 5550101")));

		tapRow(rows, 5);
		Activity imprint = AppSession.next(settings);
		assertFalse(((TextView) imprint.findViewById(R.id.imprintText)).getText().toString().isEmpty());

		tapRow(rows, 3);
		Activity password = AppSession.next(settings);
		((EditText) password.findViewById(R.id.passwordOld)).setText("Anna-2026");
		((EditText) password.findViewById(R.id.passwordNew)).setText("Anna-2027");
		((EditText) password.findViewById(R.id.passwordRepeat)).setText("Anna-2072");
		AppSession.click(password, R.id.passwordSaveButton);
		// A repeated password that differs from the new one is refused with the mismatch message.
		assertEquals(password.getString(R.string.password_mismatch), AppSession.message());
		((EditText) password.findViewById(R.id.passwordRepeat)).setText("Anna-2027");
		AppSession.click(password, R.id.passwordSaveButton);
		// The change goes to the server, so the test waits for the confirmation message.
		AppSession.idleUntil(() -> password.getString(R.string.password_changed).equals(AppSession.message()));

		// The stored email is removed and AppData replaced, so the new main screen needs a typed
		// login.
		PreferenceManager.getDefaultSharedPreferences(main).edit().remove("email").commit();
		AppData.setInstance(new AppData());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppSession.typeLogin(again, ANNA, "Anna-2026");
		// The old password is now refused, and the new one logs in below.
		AppSession.idleUntil(() -> again.getString(R.string.login_failed).equals(AppSession.message()));
		AppSession.login(ANNA, "Anna-2027");
		assertEquals("Anna", AppData.getInstance().currentUser.firstName);
	}

	/** The home list. */
	private static RecyclerView list(MainActivity main) {
		return main.findViewById(R.id.homeListView);
	}

	/** The news card of that title in the laid-out list. */
	private static ViewHolderNews news(RecyclerView rows, String title) {
		// Only the laid-out views are searched; a title not found among them fails the test.
		for (View v : views(rows, R.id.newsTitle)) {
			if (((TextView) v).getText().toString().equals(title)) {
				return (ViewHolderNews) rows.findContainingViewHolder(v);
			}
		}
		throw new AssertionError("no news " + title);
	}

	/** The views of that id in the laid-out view. */
	private static List<View> views(View root, int id) {
		return AppSession.views(AppSession.layout(root)).stream().filter(v -> v.getId() == id).collect(Collectors.toList());
	}

	/** Waits for the viewer the activity starts and reads the document it is given. */
	private static byte[] opened(Activity activity) throws Exception {
		AppSession.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("eu.torralor.fiemobility", view.getData().getAuthority());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Only the URI's last path segment is used, so the file has to lie directly in the cache
		// folder.
		return Files.readAllBytes(new File(activity.getCacheDir(), view.getData().getLastPathSegment()).toPath());
	}

	/** Picks an entry of the profile photo menu. */
	private static void choose(int which) {
		ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The clicked view comes from the dialog's adapter at the same position, so the menu's
		// listener sees that entry.
		options.performItemClick(options.getAdapter().getView(which, null, options), which, which);
		AppSession.idleUntil(() -> true);
	}

	/** The profile photo the server hands out for the user, if it has one. */
	private static Optional<byte[]> download() {
		// Any IOException, including one from an HTTP error status, gives an empty result, which
		// the tests read as the server having no photo.
		try (InputStream in = new URL(AppUtil.generateProfilPhotoURL()).openStream()) {
			return Optional.of(in.readAllBytes());
		} catch (IOException e) {
			return Optional.empty();
		}
	}
}
