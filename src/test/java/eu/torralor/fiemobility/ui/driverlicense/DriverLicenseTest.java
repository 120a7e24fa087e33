/*
 * Robolectric tests for the licence check. Each test reaches its scan, reader or upload screen
 * through a login and a tool or drawer entry, feeds it device input, and waits on the main looper
 * for the server round trip. Results are checked both on the screen's own fields (done button text
 * and state, checkmark, red cross) and in the server's list, which licences() loads into
 * AppData.driverlicense. The device helpers do the platform's part: detect() takes the barcode
 * detector's registered processor by reflection and hands it a QR detection, tap() resolves a
 * TECH_DISCOVERED intent against the manifest, and jpeg() encodes a small image with ImageIO.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DriverLicenseModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.util.AppUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence check: the QR scan (Anna), the RFID tag (Ben), the photo upload (Clara, upload only)
 * and the recently scanned list. Camera, barcode detector and NFC are driven as the platform
 * drives them: a detection handed to the screen's processor, JPEG bytes to its picture callback,
 * a TECH_DISCOVERED intent with a tag to the activity the manifest's filter names.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseTest {

	@Before
	public void reset() throws Exception {
		AppSession.reset();
	}

	@Test
	public void qrScanOfAKnownCodeIsCheckedAndUploadedAndAnUnknownOneIsRefused() throws Exception {
		DriverLicense licence = tool(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
		AppSession.click(licence, R.id.scanner);
		DriverLicenseScanView scan = AppSession.next(licence);

		// A code that is not a licence gets the red cross and try_again on the done button.
		detect(scan, "https://example.org/not-a-licence");
		AppSession.idleUntil(() -> scan.redCross.getVisibility() == View.VISIBLE);
		assertEquals(scan.getString(R.string.try_again), scan.done.getText().toString());
		assertEquals(View.GONE, scan.checkmark.getVisibility());
		// The vibrator shadow records the last requested duration, 500 ms here.
		assertEquals(500, shadowOf((Vibrator) scan.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

		AppSession.click(scan, R.id.done);
		// Pressing try_again starts a new scan screen rather than reusing this one.
		DriverLicenseScanView again = AppSession.next(scan);
		detect(again, "DL-DE-B072RRE2I55-BERGER");
		AppSession.idleUntil(() -> again.done.getVisibility() == View.VISIBLE && again.done.isEnabled());
		assertEquals(again.getString(R.string.done), again.done.getText().toString());
		assertEquals(View.VISIBLE, again.checkmark.getVisibility());
		assertEquals(View.GONE, again.redCross.getVisibility());
		assertEquals(again.getString(R.string.driver_license_check_success), again.scanResult.getText().toString());

		// After the accepted scan the server lists two licences; the second is VALID with a .jpg
		// attachment built from the picture callback.
		List<DriverLicenseModel> licences = licences(again);
		assertEquals(2, licences.size());
		assertEquals("VALID", licences.get(1).controlled_status);
		assertTrue(licences.get(1).attachment_filename, licences.get(1).attachment_filename.endsWith(".jpg"));
	}

	@Test
	public void rfidTagOfTheDriverPassesAndIsUploadedAnOtherTagOrNoNfcIsRefused() throws Exception {
		acceptPrivacyPolicy("ben.keller@fleet.example");
		// The NFC feature is reported as present before the reader screen is created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		DriverLicense licence = tool(AppSession.login("ben.keller@fleet.example", "Ben-2026"));
		AppSession.click(licence, R.id.scanner);
		DriverLicenseScanViewRFID reader = AppSession.next(licence);
		assertEquals(View.VISIBLE, reader.scanButton.getVisibility());

		// Each tap() builds a new reader from a dispatched intent. This id yields a VALID licence
		// with a .gif attachment.
		DriverLicenseScanViewRFID known = tap(reader, new byte[] {0x04, (byte) 0xA1, 0x3F, 0x5B, 0x2C, 0x6E, (byte) 0x80});
		AppSession.idleUntil(() -> known.done.getVisibility() == View.VISIBLE && known.done.isEnabled());
		assertEquals(known.getString(R.string.done), known.done.getText().toString());
		assertEquals(View.VISIBLE, known.checkmark.getVisibility());
		List<DriverLicenseModel> licences = licences(known);
		assertEquals(1, licences.size());
		assertEquals("VALID", licences.get(0).controlled_status);
		assertTrue(licences.get(0).attachment_filename.endsWith(".gif"));

		// An unknown id gets the red cross and adds nothing, so the list still holds one licence.
		DriverLicenseScanViewRFID other = tap(reader, new byte[] {0x04, 0x11, 0x22, 0x33});
		AppSession.idleUntil(() -> other.redCross.getVisibility() == View.VISIBLE);
		assertEquals(other.getString(R.string.try_again), other.done.getText().toString());
		assertEquals(View.GONE, other.checkmark.getVisibility());
		assertEquals(1, licences(other).size());

		ShadowNfcAdapter.setNfcHardwareExists(false);
		// finish() in onCreate: the platform never resumes that screen
		DriverLicenseScanViewRFID none = Robolectric.buildActivity(DriverLicenseScanViewRFID.class).create().get();
		assertTrue(none.isFinishing());
		// The toast is the other trace of the refusal, besides the finishing screen.
		assertEquals(none.getString(R.string.nfc_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rfidTagHeldToTheOpenReaderIsChecked() throws Exception {
		acceptPrivacyPolicy("ben.keller@fleet.example");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		DriverLicense licence = tool(AppSession.login("ben.keller@fleet.example", "Ben-2026"));
		AppSession.click(licence, R.id.scanner);
		// The controller is kept so that newIntent can reach the reader already resumed, as
		// foreground dispatch does.
		ActivityController<DriverLicenseScanViewRFID> reader = Robolectric.buildActivity(DriverLicenseScanViewRFID.class,
				shadowOf(licence).getNextStartedActivity()).setup();
		// the screen's foreground dispatch hands it a text/plain NDEF tag
		byte[] id = {0x04, (byte) 0xA1, 0x3F, 0x5B, 0x2C, 0x6E, (byte) 0x80};
		Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
		reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
		AppSession.idleUntil(() -> reader.get().done.getVisibility() == View.VISIBLE && reader.get().done.isEnabled());
		assertEquals(View.VISIBLE, reader.get().checkmark.getVisibility());
		assertEquals("VALID", licences(reader.get()).get(0).controlled_status);
	}

	@Test
	public void cancelAfterAPhotoOpensAFreshUploadScreenInPlaceOfThisOneAndAFailedUploadIsShown() throws Exception {
		DriverLicenseUploadView upload = photoTaken();
		// Cancel finishes this screen and starts a fresh upload screen that reads take_photo
		// again.
		AppSession.click(upload, R.id.cancel);
		assertTrue(upload.isFinishing());
		DriverLicenseUploadView fresh = AppSession.next(upload);
		assertEquals(fresh.getString(R.string.take_photo), fresh.take_photo.getText().toString());

		AppSession.click(fresh, R.id.take_photo);
		// The first click and the picture callback leave a photo ready. The second click uploads
		// it to the dead port.
		fresh.jpegCallback.onPictureTaken(jpeg());
		DataManager.server = "https://localhost:1"; // the network is down
		AppSession.click(fresh, R.id.take_photo);
		AppSession.idleUntil(() -> fresh.getString(R.string.could_not_save_data).equals(AppSession.message()));
		// After the failure the button still reads upload.
		assertEquals(fresh.getString(R.string.upload), fresh.take_photo.getText().toString());
	}

	@Test
	public void photoUploadTakesThePictureUploadsItAndShowsDone() throws Exception {
		DriverLicenseUploadView upload = photoTaken();
		assertEquals(upload.getString(R.string.upload), upload.take_photo.getText().toString());
		assertEquals(View.VISIBLE, upload.cancel.getVisibility());

		AppSession.click(upload, R.id.take_photo);
		// A successful upload turns the button into done, and the server then lists a third
		// licence as PENDING.
		AppSession.idleUntil(() -> upload.getString(R.string.done).equals(upload.take_photo.getText().toString()));
		List<DriverLicenseModel> licences = licences(upload);
		assertEquals(3, licences.size());
		assertEquals("PENDING", licences.get(2).controlled_status);

		// Pressing done starts the DriverLicense screen.
		AppSession.click(upload, R.id.take_photo);
		assertEquals(DriverLicense.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recentlyScannedListsDateAndStatusOfEachLicenceAndATapOpensItsImage() throws Exception {
		MainActivity main = AppSession.login("clara.vogt@fleet.example", "Clara-2026");
		byte[] photo = jpeg();
		boolean[] uploaded = {false};
		// Uploads a photo straight through DataManager, using MIME Base64 encoding, so the list
		// below has a licence dated today.
		DataManager.getInstance().uploadDriverLicense(Base64.getMimeEncoder().encodeToString(photo), main, new GenericCallback() {
			@Override
			public void onSuccess(Object result) {
				uploaded[0] = true;
			}
		});
		AppSession.idleUntil(() -> uploaded[0]);

		DriverLicense licence = drawer(main);
		AppSession.click(licence, R.id.dlScannedRecently);
		RecentlyScanned recent = AppSession.next(licence);
		RecyclerView list = recent.findViewById(R.id.recentlyScannedListView);
		// The seven adapter items hold three licences, each showing a date and a status. Position
		// 0 is a separator.
		AppSession.idleUntil(() -> list.getAdapter().getItemCount() == 7);
		// Today is formatted as dd.MM.yyyy, matching the upload just made.
		String today = AppUtil.formatDate(new Date(), "dd.MM.yyyy");
		assertEquals(List.of("15.09.2025", "Approved", "20.02.2026", "Denied", today, "Pending"), AppSession.texts(list));

		// a separator row loads nothing (a licence row shows the loading circle at once)
		Dialog before = ShadowDialog.getLatestDialog();
		AppSession.tapRow(list, 0);
		// The latest dialog is the same object as before, so the separator tap opened no loading
		// dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		// Row 5 is today's licence. The test polls until an activity start is recorded.
		AppSession.tapRow(list, 5);
		AppSession.idleUntil(() -> shadowOf(recent).peekNextStartedActivity() != null);
		Intent view = shadowOf(recent).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The image is handed over as a content URI under the app's package authority. The cache
		// file named by its last segment must hold exactly the uploaded bytes.
		assertEquals("eu.torralor.fiemobility", view.getData().getAuthority());
		assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(recent.getCacheDir(), view.getData().getLastPathSegment()).toPath())));
	}

	// ---- the user's way in

	private static DriverLicense tool(MainActivity main) {
		return AppSession.tool(main, main.getString(R.string.driver_license_control));
	}

	/** Clara's upload screen with a photo taken, ready to upload. */
	private static DriverLicenseUploadView photoTaken() throws Exception {
		// This user reaches the licence screen from the drawer, whose scanner button opens the
		// upload view.
		DriverLicense licence = drawer(AppSession.login("clara.vogt@fleet.example", "Clara-2026"));
		AppSession.click(licence, R.id.scanner);
		DriverLicenseUploadView upload = AppSession.next(licence);
		AppSession.click(upload, R.id.take_photo);
		upload.jpegCallback.onPictureTaken(jpeg());
		return upload;
	}

	private static DriverLicense drawer(Activity activity) {
		return AppSession.drawer(activity, activity.getString(R.string.driver_license_control));
	}

	/** The portal's privacy-policy-accepted call, as the policy screen makes it. */
	private static void acceptPrivacyPolicy(String email) throws Exception {
		// Posted with a plain OkHttp client to whoIsServer, a different field from
		// DataManager.server. The response is closed unread.
		Request request = new Request.Builder().url(DataManager.whoIsServer + "/api/mobile/driver/privacy-policy-accepted")
				.post(new FormBody.Builder().add("email", email).build()).build();
		new OkHttpClient().newCall(request).execute().close();
	}

	// ---- the devices

	/** The barcode detector hands one QR code to the processor the screen registered; the camera then delivers the picture. */
	@SuppressWarnings("unchecked")
	private static void detect(DriverLicenseScanView scan, String text) throws Exception {
		Detector.Processor<Barcode> processor = null;
		// The processor is a non-public field of Detector; it is found by its type, so the field's
		// name does not matter.
		for (Field f : Detector.class.getDeclaredFields()) {
			if (f.getType() == Detector.Processor.class) {
				f.setAccessible(true);
				processor = (Detector.Processor<Barcode>) f.get(scan.barcodeDetector);
			}
		}
		Barcode code = new Barcode();
		code.format = Barcode.QR_CODE;
		code.rawValue = code.displayValue = text;
		SparseArray<Barcode> items = new SparseArray<>();
		items.put(0, code);
		// The third argument marks the detector as operational.
		processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
		// Idling first runs whatever the processor posted to the main thread, so the picture
		// arrives after the detection has been handled.
		shadowOf(Looper.getMainLooper()).idle();
		scan.jpegCallback.onPictureTaken(jpeg());
	}

	/** A tag held to the phone: NFC dispatches TECH_DISCOVERED to the activity whose manifest filter takes it. */
	private static DriverLicenseScanViewRFID tap(Activity from, byte[] id) throws Exception {
		Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
		// Limiting the intent to the app's package lets queryIntentActivities find the activity
		// whose manifest filter takes TECH_DISCOVERED. Exactly one must match, and its class name
		// is then set explicitly.
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(from.getPackageName())
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
		List<ResolveInfo> found = from.getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(1, found.size());
		intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// setup() runs the full lifecycle, so the reader handles the tag as its launch intent.
		return Robolectric.buildActivity(DriverLicenseScanViewRFID.class, intent).setup().get();
	}

	private static byte[] jpeg() throws Exception {
		// A 64 × 40 RGB image with a filled rectangle, written as JPEG bytes by ImageIO.
		BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(8, 8, 48, 24);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// ---- reading the screen

	/** The user's licences as the server now lists them. */
	private static List<DriverLicenseModel> licences(Activity activity) {
		boolean[] loaded = {false};
		// The callback ignores its result and only flags completion. The list is then read from
		// AppData.getInstance().driverlicense.
		DataManager.getInstance().recentlyScannedDriverLicense(activity, new GenericCallback() {
			@Override
			public void onSuccess(Object result) {
				loaded[0] = true;
			}
		});
		AppSession.idleUntil(() -> loaded[0]);
		return AppData.getInstance().driverlicense;
	}

}
