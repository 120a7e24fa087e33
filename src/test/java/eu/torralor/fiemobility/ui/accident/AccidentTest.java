/*
 * Runs the accident module against the portal after a login: the emergency call, the accident FAQ,
 * a FNOL report walked through each page of the server's form, drafts kept in the controller's
 * local store, the PDF of a submitted report, and network failures caused by pointing
 * DataManager.server at a port where nothing listens. Moving between screens follows Robolectric's
 * record of started activities: open waits for the next started intent, starts that screen through
 * AppSession.next, and drain throws away the rest, so that the next wait only sees a new start.
 * report walks the whole path with fresh set to true, checking validation, permissions and steps
 * back along the way; with false it only steps through the pages of an existing draft.
 */
package eu.torralor.fiemobility.ui.accident;

import static eu.torralor.fiemobility.AppSession.button;
import static eu.torralor.fiemobility.AppSession.click;
import static eu.torralor.fiemobility.AppSession.field;
import static eu.torralor.fiemobility.AppSession.idle;
import static eu.torralor.fiemobility.AppSession.layout;
import static eu.torralor.fiemobility.AppSession.resume;
import static eu.torralor.fiemobility.AppSession.shows;
import static eu.torralor.fiemobility.AppSession.sign;
import static eu.torralor.fiemobility.AppSession.tapRow;
import static eu.torralor.fiemobility.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Form;
import eu.torralor.fiemobility.data.dao.FormCompletion;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.ui.faq.FAQCategoryActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormCarActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormFinishActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormListViewActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The accident module against the replacement portal: the emergency call, the important info, a
 * new FNOL report through every page of the server's form, local drafts, a submitted report's
 * PDF, and a lost network while the form loads or the report is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccidentTest {

	/**
	 * Expected prefilled in the report's phone field, and again in the submitted report's PDF.
	 */
	private static final String PHONE = "+49 170 5550101";

	@Before
	public void reset() throws Exception {
		AppSession.reset();
		// The overview's draft loads end where they start, so no screen reads the list before.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void emergencyCallAsksFirstThenCallsTheAccidentManager() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		// The overview shows the accident manager's contact taken from the settings the portal
		// sent.
		assertTrue(shows(layout(overview), "Fleet Claims Desk"));

		click(overview, R.id.accEmergencyCall);
		// The confirmation dialog shows the number before any call is placed.
		assertEquals("+49 30 5550190", AppSession.message());
		// without the phone permission the call waits for the user's grant
		button(DialogInterface.BUTTON_POSITIVE);
		// The positive button makes the app request CALL_PHONE instead of starting the call.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(overview).getLastRequestedPermission().requestedPermissions[0]);
		// Throws away whatever was started so far, so that the call intent checked below can only
		// come from the grant.
		drain(overview);

		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The permission result is delivered by hand, as the system would deliver it after the
		// user's grant; the call intent is started only after this result.
		overview.onRequestPermissionsResult(123, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent call = shadowOf(overview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The tel: URI carries the number exactly as the dialog showed it, spaces included.
		assertEquals("tel:+49 30 5550190", call.getDataString());
	}

	@Test
	public void importantInfoOpensTheAccidentQuestions() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		click(overview, R.id.accImportantBtn);
		FAQCategoryActivity faq = open(overview);

		List<String> texts = AppSession.texts(faq.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("I had an accident. What now?"));
		// Only the questions of the accident category are listed; a general question does not
		// appear.
		assertFalse(texts.contains("How do I change my password?"));
	}

	@Test
	public void aNewReportGoesThroughEveryPageAndIsSubmitted() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		// After the submit the app goes back to the overview, which submit returns.
		overview = submit(report(overview, true));

		View reports = layout(openReports(overview));
		assertTrue(shows(reports, "B-FL 1024"));
		assertTrue(shows(reports, "FNOL"));
		// The only report is the submitted one; no draft is left in the list.
		assertFalse(shows(reports, "Not submitted"));
	}

	@Test
	public void aDraftIsKeptThenEditedAndSubmittedOrRemoved() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		MobileFormFinishActivity finish = report(overview, true);
		// Saving locally keeps the report as a draft, which the list marks as not submitted.
		click(finish, R.id.mobileFormFinishSaveLocallyButton);
		overview = open(finish);
		assertTrue(shows(layout(openReports(overview)), "Not submitted"));

		// the app is started again
		AppData.setInstance(new AppData());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the new start has logged in by itself with the stored email.
		AppSession.idleUntil(AppSession::started);
		overview = openAccidents(main);
		AccidentFNOLCompletedActivity reports = openReports(overview);
		tapRow(reports, R.id.fnolCompletedListView, "Not submitted");
		// On a draft, the positive button goes on editing it; report is then called with false,
		// since the draft already holds the car, the drivers, the inputs, the photo and the
		// signatures.
		button(DialogInterface.BUTTON_POSITIVE);
		AccidentFNOLCompletedActivity after = submit(report(reports, false));
		AppSession.idleUntil(() -> shows(layout(after), "B-FL 1024"));
		assertFalse(shows(layout(after), "Not submitted"));

		// a draft saved on the first page is removed; a save that fails keeps the page
		click(overview, R.id.accFNOLButton);
		Activity first = open(overview);
		// Putting a directory where the store file is makes the next save fail; the delete must
		// succeed, so the file must already exist from the earlier draft.
		File store = new File(first.getFilesDir(), MobileFormController.tempStoreFilename);
		assertTrue(store.delete() && store.mkdirs());
		// On the first page, the toolbar's right button saves a draft once the positive button
		// confirms it.
		click(first, R.id.handover_toolbar_right_button);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(first.getString(R.string.could_not_save_data), ShadowToast.getTextOfLatestToast());
		// A failed save keeps the user on the page; no other screen is started.
		assertNull(shadowOf(first).peekNextStartedActivity());
		// The directory is empty, so deleting it clears the way for the next save to write the
		// file.
		assertTrue(store.delete());
		click(first, R.id.handover_toolbar_right_button);
		button(DialogInterface.BUTTON_POSITIVE);
		overview = open(first);
		reports = openReports(overview);
		tapRow(reports, R.id.fnolCompletedListView, "Not submitted");
		// The negative button removes the draft instead of opening it.
		button(DialogInterface.BUTTON_NEGATIVE);
		overview = open(reports);
		assertFalse(shows(layout(openReports(overview)), "Not submitted"));
		// Reading the local store back must succeed and find no drafts at all.
		assertTrue(AppData.getInstance().initMobileFormList(main));
		assertTrue(AppData.getInstance().mobileFormsTemp.isEmpty());
	}

	@Test
	public void aSubmittedReportOpensAsPdfShowingWhatWasSent() throws Exception {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		AccidentFNOLCompletedActivity reports = openReports(submit(report(overview, true)));
		tapRow(reports, R.id.fnolCompletedListView, "B-FL 1024");
		String pdf = pdf(reports);
		// Each expected line mirrors a choice made in report: the car, both drivers, the form, the
		// place, the phone, one photo and three signatures.
		for (String line : new String[] {"Status: finished", "Car: B-FL 1024 Volkswagen Golf Variant", "Driver 1: Anna Berger",
				"Driver 2: Ben Keller", "What happened?: Collision", "Place: Invalidenstrasse 4, Berlin", "Your phone: " + PHONE,
				"Photos: 1", "Signatures: 3"}) {
			assertTrue(pdf, pdf.contains(line));
		}
	}

	@Test
	public void aReportWhoseFormCannotBeLoadedSaysSoAndCanBeTriedAgain() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		String portal = DataManager.server;
		// Port 1 on localhost has no server, so loading the form fails with the connection
		// message.
		DataManager.server = "https://localhost:1/";
		click(overview, R.id.accFNOLButton);
		AppSession.idleUntil(() -> "The server could not be reached. Please try again later.".equals(AppSession.message()));
		// The failed load opens no page, and the button works again once the portal address is put
		// back.
		assertNull(shadowOf(overview).getNextStartedActivity());

		DataManager.server = portal;
		click(overview, R.id.accFNOLButton);
		assertTrue(open(overview) instanceof MobileFormListViewActivity);
	}

	@Test
	public void aSubmitAgainAfterAFailedUploadSendsEveryAttachment() throws Exception {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		MobileFormFinishActivity finish = report(overview, true);
		String portal = DataManager.server;
		layout(finish).findViewById(R.id.mobileFormFinishSubmitButton).performClick();
		// the record is made and the first attachment sent; the network goes before the second
		for (int i = 0; finish.savedID == 0 && i < 6000; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(10);
		}
		DataManager.server = "https://localhost:1/";
		AppSession.idleUntil(() -> "Could not save the data.".equals(AppSession.message()));
		// After the neutral button the same finish page is submitted again, below, with the portal
		// address put back.
		button(DialogInterface.BUTTON_NEUTRAL);

		DataManager.server = portal;
		AccidentFNOLCompletedActivity reports = openReports(submit(finish));
		// the second record, below the first
		tapRow((RecyclerView) reports.findViewById(R.id.fnolCompletedListView), 3);
		String pdf = pdf(reports);
		// Both the photo and all three signatures appear in the second record, so the retry sends
		// every attachment again and not only the missing ones.
		assertTrue(pdf, pdf.contains("Photos: 1") && pdf.contains("Signatures: 3"));
	}

	@Test
	public void aDraftSavedTwiceIsStoredOnce() throws Exception {
		// A controller with an empty form and completion is enough for saveLocally to write a
		// draft.
		MobileFormController draft = new MobileFormController();
		draft.form = new Form();
		draft.formCompletion = new FormCompletion();
		assertTrue(draft.saveLocally(RuntimeEnvironment.getApplication()));
		// a draft's id is the second it is saved in
		Thread.sleep(1000);
		// The second save comes in a later second, so it gets a new id; the list must still hold
		// just one draft.
		assertTrue(draft.saveLocally(RuntimeEnvironment.getApplication()));
		assertTrue(AppData.getInstance().initMobileFormList(RuntimeEnvironment.getApplication()));
		assertEquals(1, AppData.getInstance().mobileFormsTemp.size());
	}

	// ---- the report's pages

	/** From the screen that opens the report's first page to its finish page. */
	private static MobileFormFinishActivity report(Activity from, boolean fresh) {
		if (from instanceof AccidentOverviewActivity) {
			// Only the overview needs the FNOL button; from the reports list, the tap on a draft
			// has already started the form's list.
			click(from, R.id.accFNOLButton);
		}
		Activity list = open(from);
		// Each run picks the Collision form from the list of the server's forms.
		tapRow(list, R.id.handoverProtocolListViewRecycler, "Collision");

		Activity page = open(list);
		if (fresh) {
			// the system back steps the report back as the toolbar arrow does
			page.onBackPressed();
			// a second later, so that the next tap is no double tap
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			tapRow(list, R.id.handoverProtocolListViewRecycler, "Collision");
			page = open(list);
			// The first page of a fresh report is the car page, where the car is chosen with the
			// picker.
			assertTrue(page instanceof MobileFormCarActivity);
			click(page, R.id.handoverProtocolCarEditButton);
			Activity picker = open(page);
			waitFor(picker, "B-FL 1024");
			tapRow(picker, R.id.handoverProtocolCarPickerRecycler, "B-FL 1024");
			// Resumed by hand after the picker returns, so that the page shows the car it picked.
			resume(page);
		}
		waitFor(page, "B-FL 1024");
		// the loading circle is gone with its window, not only hidden
		assertFalse(((MobileFormCarActivity) page).progressDialog.getWindow().getDecorView().isAttachedToWindow());
		click(page, R.id.handoverProtocolCarContinueButton);

		page = open(page);
		waitFor(page, "Berger");
		// the report's own title, without the app's label beside it
		assertEquals("Damage report", text(page, R.id.handover_toolbar_title));
		assertFalse(shows(layout(page), "FIE Mobility"));
		click(page, R.id.handoverProtocolDriverContinueButton);

		page = open(page);
		// On a fresh report the second driver is picked here; a draft already holds one.
		if (fresh) {
			click(page, R.id.handoverProtocolDriverEditButton);
			Activity picker = open(page);
			waitFor(picker, "Ben Keller");
			tapRow(picker, R.id.handoverProtocolDriverPickerRecycler, "Ben Keller");
			resume(page);
		}
		waitFor(page, "Keller");
		click(page, R.id.handoverProtocolDriverContinueButton);

		page = open(page);
		// The phone field comes prefilled, both in a fresh report and in a draft.
		assertEquals(PHONE, field(page, "Your phone").getText().toString());
		if (fresh) {
			click(page, R.id.handoverProtocolInputsNextButton);
			// The message lists every missing field, each one followed by ", ", the last one
			// included.
			assertEquals("Invalid input: Please enter the date., Please enter the place., "
					+ "Please describe what happened (20 characters or more)., ", AppSession.message());
			field(page, "Date").performClick();
			// The date picker's positive button takes the date it opens with.
			button(DialogInterface.BUTTON_POSITIVE);
			field(page, "Place").setText("Invalidenstrasse 4, Berlin");
			((EditText) layout(page).findViewById(R.id.handoverProtocolTextareaInput)).setText("A van reversed into the parked car.");
		}
		click(page, R.id.handoverProtocolInputsNextButton);

		page = open(page);
		if (fresh) {
			click(page, R.id.handoverProtocolImagesContinueButton);
			assertEquals("Take at least one photo of the damage.", AppSession.message());
			// asked again after an earlier denial; an interrupted request changes nothing
			shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
			click(page, R.id.handoverProtocolImagesTakePhoto);
			assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
			// Empty arrays stand for a request the user broke off; the app still shows no photo
			// and starts nothing.
			page.onRequestPermissionsResult(110, new String[0], new int[0]);
			shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			click(page, R.id.handoverProtocolImagesTakePhoto);
			// The camera answers through the result of the intent it was started with, carrying a
			// small bitmap in the "data" extra.
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
			drain(page);
		}
		click(page, R.id.handoverProtocolImagesContinueButton);

		Activity previous = null;
		// Three signature pages in this order; previous keeps the page before the current one for
		// the steps back below.
		for (String signer : new String[] {"Anna Berger", "Anna Berger", "Ben Keller"}) {
			previous = page;
			page = open(page);
			assertEquals("Signature - " + signer, text(page, R.id.handoverProtocolSignatureLabel));
			if (fresh) {
				sign(page);
			}
			click(page, R.id.handoverProtocolSignatureContinueButton);
		}
		if (fresh) {
			// back from the finish page and the last signature, then on again from the one before
			navigateUp(open(page), R.id.handoverProtocolFinishViewToolbar);
			navigateUp(page, R.id.handoverProtocolSignatureViewToolbar);
			// Continuing from the page before opens the last signature page again, which confirms
			// where the steps back ended.
			click(previous, R.id.handoverProtocolSignatureContinueButton);
			page = open(previous);
			assertEquals("Signature - Ben Keller", text(page, R.id.handoverProtocolSignatureLabel));
			click(page, R.id.handoverProtocolSignatureContinueButton);
		}
		// After the last signature the finish page opens, and it is returned.
		return open(page);
	}

	/** Submits the report, closes the note and returns the screen the app goes back to. */
	private static <T extends Activity> T submit(MobileFormFinishActivity finish) {
		click(finish, R.id.mobileFormFinishSubmitButton);
		// Submitting waits for the server's confirmation note; its positive button then leads back
		// to the screen that opened the report.
		AppSession.idleUntil(() -> "The form was submitted.".equals(AppSession.message()));
		button(DialogInterface.BUTTON_POSITIVE);
		return open(finish);
	}

	// ---- what a user does on a screen

	private static AccidentOverviewActivity openAccidents(MainActivity main) {
		// The module's entry is looked up only once the accident settings have arrived, since its
		// label comes from them.
		AppSession.idleUntil(() -> AppData.getInstance().accidentManagementSetting != null);
		drain(main);
		// The tool is found by the label getModuleLabel gives for the ACCIDENTS module.
		AccidentOverviewActivity overview = AppSession.tool(main, AppData.getInstance().getModuleLabel("ACCIDENTS", main.getResources()));
		drain(main);
		return overview;
	}

	private static AccidentFNOLCompletedActivity openReports(AccidentOverviewActivity overview) {
		click(overview, R.id.accFNOLSubmittedButton);
		AccidentFNOLCompletedActivity reports = open(overview);
		RecyclerView list = reports.findViewById(R.id.fnolCompletedListView);
		// Tests tap rows only once the adapter holds more than one item.
		AppSession.idleUntil(() -> list.getAdapter().getItemCount() > 1);
		return reports;
	}

	/** The text of the PDF that the list hands to a viewer after a tap on a submitted report. */
	private static String pdf(AccidentFNOLCompletedActivity reports) throws Exception {
		// A tap on a submitted report starts a viewer only after the PDF is ready, so the test
		// waits for the intent.
		AppSession.idleUntil(() -> shadowOf(reports).peekNextStartedActivity() != null);
		Intent view = shadowOf(reports).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("eu.torralor.fiemobility", view.getData().getAuthority());
		// the file the app's FileProvider hands to the viewer
		try (PDDocument doc = PDDocument.load(new File(reports.getCacheDir(), view.getData().getLastPathSegment()))) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/** Waits until the app starts a screen, and starts it as the system would. */
	private static <T extends Activity> T open(Activity from) {
		AppSession.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		// AppSession.next starts the activity that was recorded for from.
		T next = AppSession.next(from);
		drain(from);
		return next;
	}

	/** Forgets the screens started before, so that the next wait is for a new one. */
	private static void drain(Activity activity) {
		// getNextStartedActivity removes each intent it returns, so the loop ends once the record
		// is empty.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			continue;
		}
	}

	/** The toolbar's back arrow. */
	private static void navigateUp(Activity activity, int toolbarId) {
		Toolbar toolbar = activity.findViewById(toolbarId);
		// The navigation button is the toolbar's only ImageButton child, so clicking every one of
		// them presses the back arrow.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		idle();
	}

	private static void waitFor(Activity activity, String shown) {
		// Lays the screen out each round, so that text loaded in the meantime is measured and can
		// be found.
		AppSession.idleUntil(() -> shows(layout(activity), shown));
	}

}
