/*
 * Robolectric tests of AppData. The first turns JSON into profiles with Gson and
 * DataManager.readAppProfile, then checks the module flags. The second fills the three car lists
 * with objects sharing ids and checks which object findCarById returns. The third writes unsent
 * handover forms to the device and reads them into a fresh instance.
 */
package eu.torralor.fiemobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.Form;
import eu.torralor.fiemobility.data.dao.FormCompletion;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.retrofit.AppProfileModel;
import eu.torralor.fiemobility.retrofit.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppData's rules as the app applies them: the feature flags of a profile as the portal sends it,
 * the order in which a car is looked up, and the store of unsent forms on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	@Test
	public void profileValuesSwitchTheModules() {
		AppData data = new AppData();
		// Per the asserts below: "0" switches ACCIDENTS off, an empty FAQ value keeps FAQ on, and
		// a null DOCUMENTS value is off.
		data.appProfile = DataManager.readAppProfile(new Gson().fromJson("{\"id\":4,\"settings\":["
				+ "{\"name\":\"ACCIDENTS\",\"value\":\"0\"},{\"name\":\"FAQ\",\"value\":\"\"},"
				+ "{\"name\":\"DOCUMENTS\",\"value\":null},{\"name\":\"FNOL\",\"value\":\"0\"},"
				+ "{\"name\":\"DLC_LOGIC\",\"value\":\"rfid\"}]}", AppProfileModel.class));
		assertFalse(data.canUseAccidents());
		assertTrue(data.canUseFAQ());
		assertFalse(data.canUseDocuments());
		// Cc has no setting in this profile and reads as off.
		assertFalse(data.canUseCc());
		assertTrue(data.canUseFNOL());
		// FNOL is on even at "0", and getFNOL gives that value unchanged.
		assertEquals("0", data.getFNOL());
		// Lowercase "rfid" is not taken as RFID, so the result is "QR". "RFID" in the next profile
		// is kept.
		assertEquals("QR", data.getDLCLogic());

		data.appProfile = DataManager.readAppProfile(new Gson().fromJson("{\"id\":4,\"settings\":["
				+ "{\"name\":\"FNOL\",\"value\":\"\"},{\"name\":\"DLC_LOGIC\",\"value\":\"RFID\"}]}", AppProfileModel.class));
		// An empty FNOL value switches FNOL off, and getFNOL then gives null.
		assertFalse(data.canUseFNOL());
		assertNull(data.getFNOL());
		assertEquals("RFID", data.getDLCLogic());

		// a profile without a positive id is replaced by the default one
		data.appProfile = DataManager.readAppProfile(new Gson().fromJson("{\"id\":0,\"settings\":[]}", AppProfileModel.class));
		// The default profile has FAQ on and DriveToWork and FNOL off.
		assertTrue(data.canUseFAQ());
		assertFalse(data.canUseDriveToWork());
		assertFalse(data.canUseFNOL());
	}

	@Test
	public void aCarIsTakenFromTheDriversOwnListFirst() {
		AppData data = new AppData();
		// own and pool7 share id 7, and single and pool8 share id 8. assertSame checks identity,
		// so the asserts fix the lookup order as cars, then allCarsSingle, then allCars.
		Car own = car(7L), single = car(8L), pool7 = car(7L), pool8 = car(8L), pool9 = car(9L);
		data.cars.add(own);
		data.allCarsSingle.add(single);
		data.allCars.add(pool7);
		data.allCars.add(pool8);
		data.allCars.add(pool9);

		assertSame(own, data.findCarById(7L));
		assertSame(single, data.findCarById(8L));
		assertSame(pool9, data.findCarById(9L));
		// Neither 0 nor null matches any car.
		assertNull(data.findCarById(0L));
		assertNull(data.findCarById(null));
	}

	@Test
	public void savedFormsComeBackWithoutThoseLackingALocalId() {
		Context context = RuntimeEnvironment.getApplication();
		// A fresh singleton keeps forms left by other tests out.
		AppData.setInstance(new AppData());
		FormCompletionPage page = new FormCompletionPage();
		page.params.put("carID", "7");
		FormCompletion completion = new FormCompletion();
		completion.pages.add(page);
		AppData.getInstance().handoverFormsTemp.add(new TempForm("1700000000000", new Form(), completion));
		// A form with an empty local id is saved too but is expected to be missing after the
		// reload.
		AppData.getInstance().handoverFormsTemp.add(new TempForm("", new Form(), new FormCompletion()));
		assertTrue(AppData.getInstance().saveHandoverProtocolsLocally(context));

		// A new instance, so what is read back comes only from what was stored on the device.
		AppData.setInstance(new AppData());
		assertTrue(AppData.getInstance().initHandoverProtocolList(context));
		// A second load still leaves one form, so loading again does not add duplicates.
		assertTrue(AppData.getInstance().initHandoverProtocolList(context));

		assertEquals(1, AppData.getInstance().handoverFormsTemp.size());
		TempForm back = AppData.getInstance().handoverFormsTemp.get(0);
		assertEquals("1700000000000", back.localId);
		// The "carID" text "7" set on the first page comes back as Long 7.
		assertEquals(Long.valueOf(7), back.getCarID());
	}

	private static Car car(Long id) {
		Car car = new Car();
		car.id = id;
		return car;
	}
}
