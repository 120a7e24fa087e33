package eu.torralor.fiemobility.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.torralor.fiemobility.server.PortalServer;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The portal's replacement server through the app's own FleetNowApiInterface and models, built as
 * DataManager builds its Retrofit (under Robolectric, so Retrofit finds android.os.Build working).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalServerTest {

	private static final String ANNA = "anna.berger@fleet.example";

	private PortalServer server;
	private int port;
	private FleetNowApiInterface api;

	@Before
	public void start() throws Exception {
		server = new PortalServer();
		port = server.start(0);
		api = new Retrofit.Builder()
				.baseUrl("https://localhost:" + port)
				.addConverterFactory(GsonConverterFactory.create())
				.build().create(FleetNowApiInterface.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static JsonElement json(retrofit2.Response<okhttp3.ResponseBody> response) throws Exception {
		return new JsonParser().parse(response.body().string());
	}

	@Test
	public void loginChecksThePasswordAndChangepwReplacesIt() throws Exception {
		assertEquals("localhost:" + port, api.getWhoisServer(ANNA).execute().body().getLoginServer());
		assertEquals("0", api.doAutoLogin(ANNA, "device-1", "token").execute().body().getStatus());
		assertEquals("0", api.doLogin(ANNA, "wrong", "device-1", "token").execute().body().getStatus());
		assertEquals("1", api.doLogin(ANNA, "Anna-2026", "device-1", "token").execute().body().getStatus());
		assertEquals("1", api.doAutoLogin(ANNA, "device-1", "token").execute().body().getStatus());
		assertEquals("0", api.doAutoLogin(ANNA, "device-2", "token").execute().body().getStatus());

		assertEquals("0", api.changePassword(ANNA, "wrong", "New-Pass-1").execute().body().getStatus());
		assertEquals("1", api.changePassword(ANNA, "Anna-2026", "New-Pass-1").execute().body().getStatus());
		assertEquals("0", api.doLogin(ANNA, "Anna-2026", "device-1", "token").execute().body().getStatus());
		assertEquals("1", api.doLogin(ANNA, "New-Pass-1", "device-1", "token").execute().body().getStatus());
	}

	@Test
	public void addedMileageIsListedWithTodaysDate() throws Exception {
		int before = api.loadMileages(ANNA, "1").execute().body().size();
		api.saveMileage(ANNA, "1", "46120").execute();

		List<MileageModel> mileages = api.loadMileages(ANNA, "1").execute().body();
		MileageModel added = mileages.get(mileages.size() - 1);
		assertEquals(before + 1, mileages.size());
		assertEquals(Integer.valueOf(46120), added.mileage);
		assertEquals(LocalDate.now().toString(), added.informationDate);
		assertEquals("DRIVER_APP", added.metaSourceType);
	}

	@Test
	public void savedDriveToWorkDaysAreListedUntilTheMonthIsClosed() throws Exception {
		YearMonth now = YearMonth.now();
		String month = String.valueOf(now.getMonthValue()), year = String.valueOf(now.getYear());
		String days = now.atDay(1) + "," + now.atDay(2);

		JsonObject saved = json(api.saveDriveToWork(ANNA, month, year, days).execute()).getAsJsonObject();
		assertEquals("[\"" + now.atDay(1) + "\",\"" + now.atDay(2) + "\"]", saved.getAsJsonArray("items").get(0).getAsJsonObject().get("days").toString());
		JsonObject listed = thisMonth(now);
		assertEquals(2, listed.getAsJsonArray("days").size());
		assertEquals("OPEN", listed.get("status").getAsString());

		api.closeDriveToWork(ANNA, month, year).execute();
		api.saveDriveToWork(ANNA, month, year, days + "," + now.atDay(3)).execute();
		listed = thisMonth(now);
		assertEquals("CLOSED", listed.get("status").getAsString());
		assertEquals(2, listed.getAsJsonArray("days").size());
	}

	private JsonObject thisMonth(YearMonth now) throws Exception {
		for (JsonElement item : json(api.loadDriveToWorkList(ANNA, "en").execute()).getAsJsonObject().getAsJsonArray("items")) {
			JsonObject o = item.getAsJsonObject();
			if (o.get("year").getAsInt() == now.getYear() && o.get("month").getAsInt() == now.getMonthValue()) {
				return o;
			}
		}
		throw new AssertionError("month not listed");
	}

	@Test
	public void savedHandoverIsListedWithCarAndDriversAndItsPdfShowsIt() throws Exception {
		String form = api.loadAllHandoverForms(ANNA).execute().body().string();
		String content = "{\"pages\":[{\"pageIndex\":0,\"params\":{\"Handover_Type\":\"TRANSFER\"}},"
				+ "{\"pageIndex\":1,\"params\":{\"carID\":\"1\",\"driverPreSelection\":\"101\"}},"
				+ "{\"pageIndex\":2,\"params\":{\"driverID\":\"101\"},\"user\":{\"User_ID\":101}},"
				+ "{\"pageIndex\":3,\"params\":{\"driverID\":\"102\"},\"user\":{\"User_ID\":102}},"
				+ "{\"pageIndex\":4,\"params\":{\"Mileage\":\"45500\",\"Clean\":\"Y\"}}]}";

		JsonObject saved = json(api.submitHandoverForm(ANNA, form, content).execute()).getAsJsonObject();
		assertEquals("1", saved.get("status").getAsString());
		String id = saved.get("id").getAsString();
		api.saveHandoverFormAttachment(ANNA, id, "{\"type\":\"Photos_1\",\"filename\":\"Image-1.jpg\",\"desc\":\"Scratch on the rear door\"}").execute();
		api.finishHandoverForm(ANNA, id).execute();

		JsonArray completed = json(api.loadAllHandoverForms(ANNA, "").execute()).getAsJsonArray();
		JsonObject row = completed.get(0).getAsJsonObject();
		assertEquals(1, completed.size());
		assertEquals(id, row.get("id").getAsString());
		assertEquals("TRANSFER B-FL 1024 Volkswagen Anna Berger Ben Keller", row.get("type").getAsString() + " " + row.get("Reg_No").getAsString()
				+ " " + row.get("Make").getAsString() + " " + row.get("User_1_First_Name").getAsString() + " " + row.get("User_1_Last_Name").getAsString()
				+ " " + row.get("User_2_First_Name").getAsString() + " " + row.get("User_2_Last_Name").getAsString());
		assertEquals("{\"cnt\":1}", api.loadAllHandoverFormsCount("ben.keller@fleet.example", "").execute().body().string());

		byte[] pdf = Base64.getDecoder().decode(api.loadDocument(ANNA, "HANDOVER_PDF", id).execute().body().getContent());
		try (PDDocument doc = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			for (String shown : new String[] {"Driver change", "B-FL 1024", "Driver 2: Ben Keller", "Mileage (km): 45500", "Photos: 1", "Scratch on the rear door"}) {
				assertTrue(shown + " in " + text, text.contains(shown));
			}
		}
	}

}
