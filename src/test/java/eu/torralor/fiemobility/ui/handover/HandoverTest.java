/*
 * Drives the handover-protocol screens under Robolectric the way a user would: clicking buttons,
 * tapping list rows, answering dialogs, and taking each newly started screen with AppSession.next.
 * The private helpers build the paths the tests share: logging in and opening the tool, filling a
 * whole protocol page by page, shortening the form through page conditions, picking the car, and
 * taking photos. Each test then adds only its own checks. Tests change shared static state, such
 * as the AppData form pages and draft list and DataManager.server, and they write files under the
 * app's files folder. That is why reset runs before every test.
 */
package eu.torralor.fiemobility.ui.handover;

import static eu.torralor.fiemobility.AppSession.button;
import static eu.torralor.fiemobility.AppSession.click;
import static eu.torralor.fiemobility.AppSession.field;
import static eu.torralor.fiemobility.AppSession.idle;
import static eu.torralor.fiemobility.AppSession.layout;
import static eu.torralor.fiemobility.AppSession.resume;
import static eu.torralor.fiemobility.AppSession.settle;
import static eu.torralor.fiemobility.AppSession.sign;
import static eu.torralor.fiemobility.AppSession.tapRow;
import static eu.torralor.fiemobility.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.HandoverFormController;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The handover module from the home screen's tools: a new protocol through every page to the
 * server, a draft kept on the device and resumed, and the completed protocols with their PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverTest {

	/**
	 * Each test starts from AppSession.reset because earlier tests may have changed the AppData
	 * singleton, DataManager.server or the draft store on the device.
	 */
	@Before
	public void reset() throws Exception {
		AppSession.reset();
	}

	@Test
	public void aNewProtocolGoesThroughEveryPageToTheServer() {
		HandoverProtocolOverviewActivity overview = overview();
		// The completed counter starts at zero, so the count of one at the end shows that this
		// submit, and only this one, reached the server's list.
		assertEquals("Completed (0)", text(overview, R.id.handoverDoneButton));

		Activity finish = fillProtocol(overview);
		click(finish, R.id.handoverProtocolFinishSubmitButton);
		// Submitting shows a ProgressDialog while the upload runs. The wait ends once the latest
		// dialog is something else, whether the upload worked or failed, and the message check
		// below tells which.
		AppSession.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(finish.getString(R.string.Handover_Form_Saved_Note), AppSession.message());
		button(DialogInterface.BUTTON_POSITIVE);

		// Confirming the saved note starts a fresh overview screen, so the counter is read there
		// and not on the first overview.
		HandoverProtocolOverviewActivity again = AppSession.next(finish);
		// settle lets the new overview load its counts before the button text is read.
		settle();
		assertEquals("Completed (1)", text(again, R.id.handoverDoneButton));
	}

	@Test
	public void aDraftSavedOnAPageIsPendingThenResumedAndRemoved() {
		HandoverProtocolOverviewActivity overview = overview();
		click(overview, R.id.handoverNewFormButton);
		Activity list = AppSession.next(overview);
		tapRow(list, R.id.handoverProtocolListViewRecycler, "Pick-up");
		Activity car = AppSession.next(list);
		pickAudi(car);
		click(car, R.id.handover_toolbar_right_button);
		// The toolbar's right button asks whether to save and close; the positive answer saves the
		// draft, and the save runs in the background, hence the wait below.
		button(DialogInterface.BUTTON_POSITIVE);
		AppSession.idleUntil(() -> shadowOf(car).peekNextStartedActivity() != null);

		// the overview reads the drafts from the device's store
		AppData.getInstance().handoverFormsTemp.clear();
		// After the draft is saved, the car page starts the overview.
		HandoverProtocolOverviewActivity again = AppSession.next(car);
		settle();
		assertEquals("Pending (1)", text(again, R.id.handoverPendingButton));
		click(again, R.id.handoverPendingButton);
		Activity pending = AppSession.next(again);
		assertEquals("Pick-up", text(pending, R.id.handoverProtocolPendingTypeLabel));
		// The pending row shows the draft's date as dd.MM.yyyy, which is today because the draft
		// was saved during this test.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(pending, R.id.handoverProtocolPendingDateLabel));

		tapRow(pending, R.id.handoverPendingListView, "Pick-up");
		// The positive answer on a pending row resumes the draft: the kind list opens again, and
		// choosing the same kind brings back the stored pages.
		button(DialogInterface.BUTTON_POSITIVE);
		Activity resumed = AppSession.next(pending);
		tapRow(resumed, R.id.handoverProtocolListViewRecycler, "Pick-up");
		Activity resumedCar = AppSession.next(resumed);
		settle();
		// The registration and the driver come from the draft and are not picked again, so the car
		// page's data and the driver that came with the car survived the save and reload.
		assertEquals("B-FL 2207", text(resumedCar, R.id.handoverProtocolCarRegNoLabel));
		assertEquals("Ben Keller", text(resumedCar, R.id.handoverProtocolCarDriverLabel));

		tapRow(pending, R.id.handoverPendingListView, "Pick-up");
		// The negative answer on the same row deletes the draft, and the row disappears from the
		// pending screen that is still open.
		button(DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertFalse(AppSession.texts(pending.getWindow().getDecorView()).contains("Pick-up"));
		// Reloading the drafts from the device store and finding none shows that the delete also
		// reached the stored file, not just the screen.
		AppData.getInstance().initHandoverProtocolList(pending);
		assertEquals(0, AppData.getInstance().handoverFormsTemp.size());
	}

	@Test
	public void theCompletedListShowsTheProtocolAndOpensItsPdf() throws Exception {
		HandoverProtocolOverviewActivity overview = overview();
		Activity finish = fillProtocol(overview);
		click(finish, R.id.handoverProtocolFinishSubmitButton);
		AppSession.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		// No dialog was confirmed here, so the first overview is still the screen in front, and
		// its completed button is used directly.
		click(overview, R.id.handoverDoneButton);
		Activity completed = AppSession.next(overview);
		settle();
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		assertEquals(today, text(completed, R.id.handoverProtocolDoneTimestampLabel));
		assertEquals("B-FL 2207", text(completed, R.id.handoverProtocolDoneRegNoLabel));
		assertEquals("Driver change", text(completed, R.id.handoverProtocolDoneTypeLabel));
		// The completed row shows each driver as first initial, a dot and last name, while the PDF
		// below carries the full names.
		assertEquals("B. Keller", text(completed, R.id.handoverProtocolDoneUser1Label));
		assertEquals("C. Vogt", text(completed, R.id.handoverProtocolDoneUser2Label));

		tapRow(completed, R.id.handoverCompletedListView, "B-FL 2207");
		// Tapping a row fetches the PDF first and only then starts the viewer, so the test waits
		// for the intent.
		AppSession.idleUntil(() -> shadowOf(completed).peekNextStartedActivity() != null);
		Intent view = shadowOf(completed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The authority equals the app's package, which makes this a content URI from the app's
		// own provider, readable by the viewer only through the grant flag checked next.
		assertEquals("eu.torralor.fiemobility", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String pdf;
		// the FileProvider's "cache" path
		File file = new File(completed.getCacheDir(), view.getData().getPath().substring("/cache/".length()));
		try (PDDocument doc = PDDocument.load(file)) {
			pdf = new PDFTextStripper().getText(doc);
		}
		// The type line pairs the stored key TRANSFER with its label, and the photo and signature
		// counts match the two photos and three signatures that fillProtocol enters.
		for (String line : new String[] {"Status: finished", "Type: TRANSFER (Driver change)", "Car: B-FL 2207 Audi A4 Avant",
				"Driver 1: Ben Keller", "Driver 2: Clara Vogt", "Mileage (km): 48210", "Photos: 2",
				"scratch on the left door", "Signatures: 3"}) {
			// The whole extracted text is the failure message, so a missing line shows what the
			// PDF did contain.
			assertTrue(pdf, pdf.contains(line));
		}
	}

	@Test
	public void aFailedSaveKeepsThePageAndTheBackButtonStepsTheFormBack() throws Exception {
		// Only the car page and the two driver pages stay visible; every other page needs a driver
		// change, which a pick-up never is.
		Activity car = pickUpWithOnly("Car", "Driver_1", "Driver_2");
		HandoverProtocolDriverActivity driver = (HandoverProtocolDriverActivity) audiOn(car);
		// the system back button, then on again: the same page
		driver.onBackPressed();
		// After the driver page is left, the car page has to be put back in the resumed state by
		// hand before its buttons are used again.
		resume(car);
		click(car, R.id.handoverProtocolCarContinueButton);
		HandoverProtocolDriverActivity again = AppSession.next(car);
		settle();
		// Continuing from the car page opens Driver_1 again, so the system back step also moved
		// the form's position back one page.
		assertEquals("Driver_1", again.page.name);

		// A folder now sits where the draft file goes, so the next save of the draft cannot be
		// written.
		File store = blockStore(again);
		closeAndSave(again);
		assertEquals(again.getString(R.string.could_not_save_data), ShadowToast.getTextOfLatestToast());
		// A failed save leaves the user on the page: the toast is shown and no screen is started.
		assertNull(shadowOf(again).peekNextStartedActivity());
		// saved once more a second later (a draft's id is its time to the second): one draft
		assertTrue(store.delete());
		Thread.sleep(1100);
		closeAndSave(again);
		assertNotNull(shadowOf(again).peekNextStartedActivity());
		// Because the two attempts carry different ids, a leftover from the failed save would show
		// up as a second entry, so a size of one shows the failure kept nothing.
		assertEquals(1, AppData.getInstance().handoverFormsTemp.size());
	}

	@Test
	public void thePhotoPageAsksForTheCameraAgainAndStaysWhenTheSaveFails() {
		// All pages but the kind and Photos are hidden, so the first page after the kind is the
		// photo page.
		HandoverProtocolImagesActivity images = (HandoverProtocolImagesActivity) pickUpWithOnly("Photos");
		// the camera request is interrupted: no answer
		images.onRequestPermissionsResult(110, new String[] {Manifest.permission.CAMERA}, new int[0]);
		// denied once: the next tap asks again
		shadowOf(images.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		click(images, R.id.handoverProtocolImagesTakePhoto);
		// The new request reuses code 110, the code the result above was delivered with.
		assertEquals(110, shadowOf(images).getLastRequestedPermission().requestCode);
		// Robolectric records the permission request as a started activity, so it is taken off the
		// queue here; otherwise the check below that nothing was started would see it.
		shadowOf(images).getNextStartedActivity(); // the system's permission dialog

		blockStore(images);
		closeAndSave(images);
		assertEquals(images.getString(R.string.could_not_save_data), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(images).peekNextStartedActivity());
	}

	@Test
	public void aDoubleTapOnTheLastPageAndASubmitAfterAFailedUploadKeepTheProtocolWhole() throws Exception {
		// This form keeps only the car, photo and driver-2 signature pages, so a single signature
		// page leads to the finish.
		Activity images = audiOn(pickUpWithOnly("Car", "Photos", "Signature_Driver_2"));
		takePhotos(images);
		click(images, R.id.handoverProtocolImagesContinueButton);
		Activity signature = AppSession.next(images);
		sign(signature);
		// a quick double tap on the last page before the finish: the finish opens once
		click(signature, R.id.handoverProtocolSignatureContinueButton);
		// The second click comes before anything is idled, which is how a quick double tap reaches
		// the page.
		click(signature, R.id.handoverProtocolSignatureContinueButton);
		HandoverProtocolFinishActivity finish = AppSession.next(signature);
		// The finish screen was already taken by next, so an empty queue means the second tap
		// started nothing.
		assertNull(shadowOf(signature).peekNextStartedActivity());

		File store = blockStore(finish);
		closeAndSave(finish);
		// On the finish page a failed save shows a dialog, unlike the toast on the other pages,
		// and its neutral button closes it.
		assertEquals(finish.getString(R.string.could_not_save_data), AppSession.message());
		button(DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(finish).peekNextStartedActivity());
		// The blocking folder is removed so that the submit below can use the store again.
		assertTrue(store.delete());

		// the connection drops once the first photo is on its way; the user submits again
		String server = DataManager.server;
		click(finish, R.id.handoverProtocolFinishSubmitButton);
		// A positive savedID means the protocol record exists on the server; the photos are sent
		// after that. Switching to port 1 on localhost, where nothing listens, makes the following
		// requests fail mid-upload.
		AppSession.idleUntil(() -> finish.savedID > 0);
		DataManager.server = "https://localhost:1/";
		settle();
		assertEquals(finish.getString(R.string.could_not_save_data), AppSession.message());
		// The server is restored before the error dialog is closed, so the second submit reaches
		// the real server.
		DataManager.server = server;
		button(DialogInterface.BUTTON_NEUTRAL);
		click(finish, R.id.handoverProtocolFinishSubmitButton);
		settle();
		assertEquals(finish.getString(R.string.Handover_Form_Saved_Note), AppSession.message());
		String pdf = pdf(finish, finish.savedID);
		// The portal's PDF for the saved record lists exactly two photos, so the retry after the
		// broken upload neither lost a photo nor added one twice.
		assertTrue(pdf, pdf.contains("Photos: 2"));
	}

	/** From the home screen's tools to the handover overview, as anna. */
	private static HandoverProtocolOverviewActivity overview() {
		// Logs in with a fixture account, then opens the tool whose label AppData builds from the
		// HANDOVERPROTOCOL module key and the app's resources.
		MainActivity main = AppSession.login("anna.berger@fleet.example", "Anna-2026");
		HandoverProtocolOverviewActivity overview = AppSession.tool(main,
				AppData.getInstance().getModuleLabel("HANDOVERPROTOCOL", main.getResources()));
		settle();
		return overview;
	}

	/**
	 * The shared step: a new protocol from the overview's new button page by page to the finish
	 * page, with the mistakes each page refuses: a driver change of the Audi (its driver Ben is
	 * pre-selected to hand over), Clara taking over, a mileage, two commented photos, three
	 * signatures.
	 */
	private static Activity fillProtocol(HandoverProtocolOverviewActivity overview) {
		// Each page is first sent on with its mistake, and the refusal message is checked before
		// the page is filled correctly.
		click(overview, R.id.handoverNewFormButton);
		Activity list = AppSession.next(overview);
		tapRow(list, R.id.handoverProtocolListViewRecycler, "Driver change");

		Activity car = AppSession.next(list);
		click(car, R.id.handoverProtocolCarContinueButton);
		assertEquals(car.getString(R.string.please_select_car), AppSession.message());
		click(car, R.id.handoverProtocolCarEditButton);
		Activity carPicker = AppSession.next(car);
		settle();
		tapRow(carPicker, R.id.handoverProtocolCarPickerRecycler, "B-FL 2207");
		// Tapping a picker row closes the picker by itself, so the car page is resumed by hand to
		// read its labels.
		assertTrue(carPicker.isFinishing());
		resume(car);
		assertEquals("B-FL 2207", text(car, R.id.handoverProtocolCarRegNoLabel));
		click(car, R.id.handoverProtocolCarContinueButton);

		Activity driver1 = AppSession.next(car);
		settle();
		// The first driver page comes prefilled with the car's current driver, so it can be
		// continued without picking anyone.
		assertEquals("Ben", text(driver1, R.id.handoverProtocolDriverFirstNameLabel));
		click(driver1, R.id.handoverProtocolDriverContinueButton);

		Activity driver2 = AppSession.next(driver1);
		settle();
		click(driver2, R.id.handoverProtocolDriverContinueButton);
		// The second driver page starts empty, and continuing from it is refused until someone is
		// picked.
		assertEquals(driver2.getString(R.string.please_select_driver), AppSession.message());
		click(driver2, R.id.handoverProtocolDriverEditButton);
		Activity driverPicker = AppSession.next(driver2);
		settle();
		tapRow(driverPicker, R.id.handoverProtocolDriverPickerRecycler, "Clara Vogt");
		resume(driver2);
		assertEquals("Vogt", text(driver2, R.id.handoverProtocolDriverLastNameLabel));
		click(driver2, R.id.handoverProtocolDriverContinueButton);

		Activity inputs = AppSession.next(driver2);
		// field finds the input by its label text, so the labels here must match the form's labels
		// exactly.
		field(inputs, "Mileage (km)").setText("48210");
		field(inputs, "Date").performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// no day after today can be picked
		assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		// Yesterday is chosen, a day the maximum above still allows.
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the dialog's callback write the chosen date into the field.
		idle();
		// The field stores the date as yyyy-MM-dd, unlike the dd.MM.yyyy that the lists show.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), field(inputs, "Date").getText().toString());
		click(inputs, R.id.handoverProtocolInputsNextButton);

		Activity images = AppSession.next(inputs);
		click(images, R.id.handoverProtocolImagesContinueButton);
		assertEquals("Take at least two photos: front left and rear right.", AppSession.message());
		takePhotos(images);
		// Tapping a taken photo opens a dialog; its positive answer opens a second dialog with a
		// text box, and that dialog's positive answer stores the comment on the photo.
		layout(images).findViewById(R.id.handoverProtocolImageTakenBackgroundView).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		// The comment box is found by searching the dialog's views, because the dialog has no id
		// to look it up by.
		editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("scratch on the left door");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("scratch on the left door", text(images, R.id.handoverProtocolImageCommentTaken));
		click(images, R.id.handoverProtocolImagesContinueButton);

		Activity page = AppSession.next(images);
		// There are three signature pages. Each refuses an unsigned continue, accepts one after
		// sign, and page moves on to the next screen, so after the third pass it holds the finish
		// page.
		for (int i = 0; i < 3; i++) {
			click(page, R.id.handoverProtocolSignatureContinueButton);
			assertEquals(page.getString(R.string.please_sign), AppSession.message());
			sign(page);
			click(page, R.id.handoverProtocolSignatureContinueButton);
			page = AppSession.next(page);
		}
		assertTrue(page instanceof HandoverProtocolFinishActivity);
		return page;
	}

	/** Camera allowed, two photos taken on the photos page. */
	private static void takePhotos(Activity images) {
		// With the camera permission granted, a tap starts the camera intent directly instead of a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		for (int i = 0; i < 2; i++) {
			click(images, R.id.handoverProtocolImagesTakePhoto);
			Intent capture = shadowOf(images).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			// The fake camera result carries a 64 by 48 bitmap in the "data" extra, where
			// ACTION_IMAGE_CAPTURE returns its picture when no output file is given.
			Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			shadowOf(images).receiveResult(capture, Activity.RESULT_OK, photo);
			// idle lets the page handle each result before the next tap, so the second photo is
			// taken after the first.
			idle();
		}
	}

	/**
	 * A pick-up on a form whose pages, but for the kind of handover and the named ones, show only
	 * for a driver change: the first page after the kind.
	 */
	private static Activity pickUpWithOnly(String... names) {
		HandoverProtocolOverviewActivity overview = overview();
		// Every page except index 0 and the named ones gets the condition Handover_Type equal to
		// TRANSFER, which a pick-up never meets. For example, pickUpWithOnly("Photos") leaves page
		// 0 and the photo page. The change lands on the shared AppData form.
		for (FormPage page : AppData.getInstance().handoverForm.pages) {
			if (page.idx > 0 && !Arrays.asList(names).contains(page.name)) {
				page.condition.put("Handover_Type", "TRANSFER");
			}
		}
		click(overview, R.id.handoverNewFormButton);
		Activity list = AppSession.next(overview);
		tapRow(list, R.id.handoverProtocolListViewRecycler, "Pick-up");
		return AppSession.next(list);
	}

	/** The Audi picked on the car page, then on: the next page. */
	private static Activity audiOn(Activity car) {
		pickAudi(car);
		click(car, R.id.handoverProtocolCarContinueButton);
		Activity next = AppSession.next(car);
		settle();
		return next;
	}

	/** The Audi picked in the car page's picker, back on the car page. */
	private static void pickAudi(Activity car) {
		click(car, R.id.handoverProtocolCarEditButton);
		Activity carPicker = AppSession.next(car);
		settle();
		tapRow(carPicker, R.id.handoverProtocolCarPickerRecycler, "B-FL 2207");
		resume(car);
	}

	/** The store on the device cannot be written (a full storage): a folder in the file's place. */
	private static File blockStore(Activity activity) {
		File store = new File(activity.getFilesDir(), HandoverFormController.tempStoreFilename);
		// mkdirs returns true only when it creates the folder, so the test fails here if the file
		// or folder already exists.
		assertTrue(store.mkdirs());
		return store;
	}

	/** The text of the PDF of that record, as the portal serves it. */
	private static String pdf(Activity activity, Long id) throws Exception {
		// A one-element array holds the callback's result, because the anonymous class cannot
		// assign a local variable.
		DocumentModel[] doc = new DocumentModel[1];
		DataManager.getInstance().loadDocument("HANDOVER_PDF", id.toString(), activity, new GenericCallback() {
			@Override
			public void onSuccess(Object result) {
				doc[0] = (DocumentModel) result;
			}
		});
		AppSession.idleUntil(() -> doc[0] != null);
		// The document content arrives Base64-encoded and is decoded into the PDF bytes before
		// PDFBox reads them.
		try (PDDocument pdf = PDDocument.load(Base64.decode(doc[0].getContent(), Base64.DEFAULT))) {
			return new PDFTextStripper().getText(pdf);
		}
	}

	/** Close, save: waits for the save to end. */
	private static void closeAndSave(Activity page) {
		// The right toolbar button asks before closing, the positive answer chooses to save, and
		// settle waits for the save to end.
		click(page, R.id.handover_toolbar_right_button);
		button(DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	// ---- what a user does on a screen

	private static EditText editText(View view) {
		// Searches depth first and returns the first EditText in child order. A non-group view
		// ends the loop at once, and null means the tree has none.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
