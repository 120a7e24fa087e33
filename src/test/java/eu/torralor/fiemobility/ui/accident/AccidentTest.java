package eu.torralor.fiemobility.ui.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowDialog;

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
		AppSession.idleUntil(() -> AppData.getInstance().servicesLoaded && !AppData.getInstance().mobileFormsTemp.isEmpty());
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
			AppSession.click(page, R.id.handoverProtocolSignatureContinueButton);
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
		click(main, R.id.tabToolsBtn);
		View tool = find(layout(main), AppData.getInstance().getModuleLabel("ACCIDENTS", main.getResources()));
		while (!tool.hasOnClickListeners()) {
			tool = (View) tool.getParent();
		}
		tool.performClick();
		return open(main);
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

	private static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		return root;
	}

	private static void click(Activity activity, int id) {
		layout(activity).findViewById(id).performClick();
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) layout(activity).findViewById(id)).getText().toString();
	}

	private static void waitFor(Activity activity, String shown) {
		AppSession.idleUntil(() -> shows(layout(activity), shown));
	}

	/** The input of the row with that label on an inputs page. */
	private static EditText field(Activity activity, String label) {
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
	private static void tapRow(Activity activity, int listId, String shown) {
		RecyclerView rv = layout(activity).findViewById(listId);
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			if (shows(row, shown)) {
				float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
				long t = SystemClock.uptimeMillis();
				rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	private static boolean shows(View view, String shown) {
		return find(view, shown) != null;
	}

	private static View find(View view, String shown) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(shown)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), shown);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Signs on the pane laid out at phone size (its bitmap is the pane's size). */
	private static void sign(Activity page) {
		View root = page.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View pane = root.findViewById(R.id.handoverProtocolSignaturePane);
		long t = SystemClock.uptimeMillis();
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 30, 0));
	}

	/** Back on a screen after the one above it finished, as the system resumes it. */
	private static void resume(Activity activity) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		idle();
	}

	private static void button(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View b = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
		b.performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
