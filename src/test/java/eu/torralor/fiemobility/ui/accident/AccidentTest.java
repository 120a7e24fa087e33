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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.faq.FAQCategoryActivity;
import eu.torralor.fiemobility.ui.mobileform.MobileFormFinishActivity;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The accident module against the replacement portal: the emergency call, the important info, a
 * new FNOL report through every page of the server's form, local drafts, and a submitted report's
 * PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class AccidentTest {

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
		assertTrue(shows(layout(overview), "Fleet Claims Desk"));

		click(overview, R.id.accEmergencyCall);
		assertEquals("+49 30 5550190", AppSession.message());
		// without the phone permission the call waits for the user's grant
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(overview).getLastRequestedPermission().requestedPermissions[0]);
		drain(overview);

		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		overview.onRequestPermissionsResult(123, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent call = shadowOf(overview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+49 30 5550190", call.getDataString());
	}

	@Test
	public void importantInfoOpensTheAccidentQuestions() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		click(overview, R.id.accImportantBtn);
		FAQCategoryActivity faq = open(overview);

		List<String> texts = AppSession.texts(faq.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("I had an accident. What now?"));
		assertFalse(texts.contains("How do I change my password?"));
	}

	@Test
	public void aNewReportGoesThroughEveryPageAndIsSubmitted() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		overview = submit(report(overview, true));

		View reports = layout(openReports(overview));
		assertTrue(shows(reports, "B-FL 1024"));
		assertTrue(shows(reports, "FNOL"));
		assertFalse(shows(reports, "Not submitted"));
	}

	@Test
	public void aDraftIsKeptThenEditedAndSubmittedOrRemoved() {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		MobileFormFinishActivity finish = report(overview, true);
		click(finish, R.id.mobileFormFinishSaveLocallyButton);
		overview = open(finish);
		assertTrue(shows(layout(openReports(overview)), "Not submitted"));

		// the app is started again
		AppData.setInstance(new AppData());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppSession.idleUntil(AppSession::started);
		overview = openAccidents(main);
		AccidentFNOLCompletedActivity reports = openReports(overview);
		tapRow(reports, R.id.fnolCompletedListView, "Not submitted");
		button(DialogInterface.BUTTON_POSITIVE);
		AccidentFNOLCompletedActivity after = submit(report(reports, false));
		AppSession.idleUntil(() -> shows(layout(after), "B-FL 1024"));
		assertFalse(shows(layout(after), "Not submitted"));

		// a draft saved on the first page is removed
		click(overview, R.id.accFNOLButton);
		Activity first = open(overview);
		click(first, R.id.handover_toolbar_right_button);
		button(DialogInterface.BUTTON_POSITIVE);
		overview = open(first);
		reports = openReports(overview);
		tapRow(reports, R.id.fnolCompletedListView, "Not submitted");
		button(DialogInterface.BUTTON_NEGATIVE);
		overview = open(reports);
		assertFalse(shows(layout(openReports(overview)), "Not submitted"));
		assertTrue(AppData.getInstance().initMobileFormList(main));
		assertTrue(AppData.getInstance().mobileFormsTemp.isEmpty());
	}

	@Test
	public void aSubmittedReportOpensAsPdfShowingWhatWasSent() throws Exception {
		AccidentOverviewActivity overview = openAccidents(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		AccidentFNOLCompletedActivity reports = openReports(submit(report(overview, true)));
		tapRow(reports, R.id.fnolCompletedListView, "B-FL 1024");
		AppSession.idleUntil(() -> shadowOf(reports).peekNextStartedActivity() != null);

		Intent view = shadowOf(reports).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("eu.torralor.fiemobility", view.getData().getAuthority());
		String pdf;
		// the file the app's FileProvider hands to the viewer
		try (PDDocument doc = PDDocument.load(new File(reports.getCacheDir(), view.getData().getLastPathSegment()))) {
			pdf = new PDFTextStripper().getText(doc);
		}
		for (String line : new String[] {"Status: finished", "Car: B-FL 1024 Volkswagen Golf Variant", "Driver 1: Anna Berger",
				"Driver 2: Ben Keller", "What happened?: Collision", "Place: Invalidenstrasse 4, Berlin", "Your phone: " + PHONE,
				"Photos: 1", "Signatures: 3"}) {
			assertTrue(pdf, pdf.contains(line));
		}
	}

	// ---- the report's pages

	/** From the screen that opens the report's first page to its finish page. */
	private static MobileFormFinishActivity report(Activity from, boolean fresh) {
		if (from instanceof AccidentOverviewActivity) {
			click(from, R.id.accFNOLButton);
		}
		Activity page = open(from);
		tapRow(page, R.id.handoverProtocolListViewRecycler, "Collision");

		page = open(page);
		if (fresh) {
			click(page, R.id.handoverProtocolCarEditButton);
			Activity picker = open(page);
			waitFor(picker, "B-FL 1024");
			tapRow(picker, R.id.handoverProtocolCarPickerRecycler, "B-FL 1024");
			resume(page);
		}
		waitFor(page, "B-FL 1024");
		click(page, R.id.handoverProtocolCarContinueButton);

		page = open(page);
		waitFor(page, "Berger");
		// the report's own title, without the app's label beside it
		assertEquals("Damage report", text(page, R.id.handover_toolbar_title));
		assertFalse(shows(layout(page), "FIE Mobility"));
		click(page, R.id.handoverProtocolDriverContinueButton);

		page = open(page);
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
		assertEquals(PHONE, field(page, "Your phone").getText().toString());
		if (fresh) {
			click(page, R.id.handoverProtocolInputsNextButton);
			assertEquals("Invalid input: Please enter the date., Please enter the place., "
					+ "Please describe what happened (20 characters or more)., ", AppSession.message());
			field(page, "Date").performClick();
			button(DialogInterface.BUTTON_POSITIVE);
			field(page, "Place").setText("Invalidenstrasse 4, Berlin");
			((EditText) layout(page).findViewById(R.id.handoverProtocolTextareaInput)).setText("A van reversed into the parked car.");
		}
		click(page, R.id.handoverProtocolInputsNextButton);

		page = open(page);
		if (fresh) {
			click(page, R.id.handoverProtocolImagesContinueButton);
			assertEquals("Take at least one photo of the damage.", AppSession.message());
			shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			click(page, R.id.handoverProtocolImagesTakePhoto);
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
			drain(page);
		}
		click(page, R.id.handoverProtocolImagesContinueButton);

		Activity previous = null;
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
			click(previous, R.id.handoverProtocolSignatureContinueButton);
			page = open(previous);
			assertEquals("Signature - Ben Keller", text(page, R.id.handoverProtocolSignatureLabel));
			click(page, R.id.handoverProtocolSignatureContinueButton);
		}
		return open(page);
	}

	/** Submits the report, closes the note and returns the screen the app goes back to. */
	private static <T extends Activity> T submit(MobileFormFinishActivity finish) {
		click(finish, R.id.mobileFormFinishSubmitButton);
		AppSession.idleUntil(() -> "The form was submitted.".equals(AppSession.message()));
		button(DialogInterface.BUTTON_POSITIVE);
		return open(finish);
	}

	// ---- what a user does on a screen

	private static AccidentOverviewActivity openAccidents(MainActivity main) {
		AppSession.idleUntil(() -> AppData.getInstance().accidentManagementSetting != null);
		drain(main);
		AccidentOverviewActivity overview = AppSession.tool(main, AppData.getInstance().getModuleLabel("ACCIDENTS", main.getResources()));
		drain(main);
		return overview;
	}

	private static AccidentFNOLCompletedActivity openReports(AccidentOverviewActivity overview) {
		click(overview, R.id.accFNOLSubmittedButton);
		AccidentFNOLCompletedActivity reports = open(overview);
		RecyclerView list = reports.findViewById(R.id.fnolCompletedListView);
		AppSession.idleUntil(() -> list.getAdapter().getItemCount() > 1);
		return reports;
	}

	/** Waits until the app starts a screen, and starts it as the system would. */
	private static <T extends Activity> T open(Activity from) {
		AppSession.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		T next = AppSession.next(from);
		drain(from);
		return next;
	}

	/** Forgets the screens started before, so that the next wait is for a new one. */
	private static void drain(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
			continue;
		}
	}

	/** The toolbar's back arrow. */
	private static void navigateUp(Activity activity, int toolbarId) {
		Toolbar toolbar = activity.findViewById(toolbarId);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		idle();
	}

	private static void waitFor(Activity activity, String shown) {
		AppSession.idleUntil(() -> shows(layout(activity), shown));
	}

}
