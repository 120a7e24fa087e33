/*
 * Robolectric tests that drive the car screens the way a user does: log in, open the cars tool,
 * wait on the main looper until server data arrives, then read the views. Each test begins with
 * AppSession.reset(), and some tests then change shared static state such as AppData's car list or
 * DataManager.server. The step helpers reach screens through the tool tab, the pager's details
 * button and the header settings button. The read helpers take results either from the TextViews
 * actually drawn or from the row maps bound to the car detail's RecyclerView adapter.
 */
package eu.torralor.fiemobility.ui.cars;

import static eu.torralor.fiemobility.AppSession.clickText;
import static eu.torralor.fiemobility.AppSession.idle;
import static eu.torralor.fiemobility.AppSession.layout;
import static eu.torralor.fiemobility.AppSession.message;
import static eu.torralor.fiemobility.AppSession.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.data.Entry;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cars module: my cars, the car detail with its charts and cost settings, submitting a mileage.
 * Anna (seed) drives a running Volkswagen (car 1, with image, readings and costs) and an ordered
 * Skoda (car 2); Clara has no car.
 */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

	/**
	 * Any test that adds cars to AppData or points DataManager.server elsewhere does so after this
	 * reset, inside its own body.
	 */
	@Before
	public void reset() throws Exception {
		AppSession.reset();
	}

	@Test
	public void myCarsShowsOnePagePerCarWithItsImageAndTheEmptyPageWithoutCars() throws Exception {
		CarsActivity cars = openCars("anna.berger@fleet.example", "Anna-2026");
		// Polls until two cars are loaded and the second car's imageLoaded flag is set, so both
		// pages have their data before any text or image is read.
		AppSession.idleUntil(() -> AppData.getInstance().cars.size() == 2 && AppData.getInstance().cars.get(1).imageLoaded);
		ViewPager pager = cars.findViewById(R.id.carPager);
		assertEquals(2, pager.getAdapter().getCount());

		List<String> texts = texts(cars);
		// "1/2" and "2/2" are each page's position out of two. texts() collects only shown
		// TextViews, so both pages must be laid out for all of these strings to be found.
		assertTrue(texts.toString(), texts.containsAll(List.of("Volkswagen Golf Variant", "B-FL 1024", "110", "128 g", "5.6 l", "1/2",
				"Skoda Enyaq 85", cars.getString(R.string.ordered), "210", "2/2")));
		// the Volkswagen's picture comes from the server
		BitmapDrawable image = (BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.carImageView)).getDrawable();
		// assertSame checks identity: the ImageView must show the very Bitmap object kept on the
		// first car in AppData. Its width is then asserted as 480.
		assertSame(AppData.getInstance().cars.get(0).image, image.getBitmap());
		assertEquals(480, image.getBitmap().getWidth());

		// A second login in the same test needs a fresh session first. The user without cars then
		// gets exactly one page, the one carrying the no_cars text.
		AppSession.reset();
		CarsActivity empty = openCars("clara.vogt@fleet.example", "Clara-2026");
		AppSession.idleUntil(() -> texts(empty).contains(empty.getString(R.string.no_cars)));
		assertEquals(1, ((ViewPager) empty.findViewById(R.id.carPager)).getAdapter().getCount());
	}

	@Test
	public void carDetailShowsInfoAnalyticsAndCostsByTheChosenPeriodAndCodes() {
		// get() on the controller that openCarDetail already set up, so the info tab is the one
		// showing.
		CarDetailActivity detail = openCarDetail().get();
		List<String> info = texts(detail);
		assertTrue(info.toString(), info.containsAll(List.of("Leasing Company", "LC-2024-0417")));

		AppSession.click(detail, R.id.tabAnalyticsBtn);
		// Polls until the adapter holds a row typed car_cost, which means the analytics rows are
		// bound.
		AppSession.idleUntil(() -> row(detail, "car_cost") != null);
		List<String> analytics = texts(detail);
		// the means of car 1's months and of the company's cars (Anna's country: cars 1 to 3);
		// consumption: yours 5.9 against the stated 5.6 and the company's 5.77
		assertTrue(analytics.toString(), analytics.containsAll(List.of("1.555 km", "1.796 km", "5,9", "5,6", "5,8", "+ 5%")));
		assertEquals(List.of("2026-06-30", "2026-09-30", "2026-11-20"), row(detail, "mileages").get("xValues"));
		assertEquals(8, ((List<?>) row(detail, "consumption_per_month").get("chartData")).size());
		// In the default setting there is one bar per month, each compared to within 0.01.
		assertCost(detail, List.of("2026-09", "2026-10", "2026-11"), 83.3f, 523.6f, 719.95f);

		CostSettingsFragment settings = openCostSettings(detail);
		// The chosen period only takes effect once the top button is pressed and the looper has
		// run.
		tapRow(settings, detail.getString(R.string.quarter));
		settings.getView().findViewById(R.id.topButton).performClick();
		idle();
		// Grouping by quarter puts September's 83.3 alone in Q3, while Q4 adds October and
		// November: 523.6 + 719.95 = 1243.55.
		assertCost(detail, List.of("2026 Q3", "2026 Q4"), 83.3f, 1243.55f);

		settings = openCostSettings(detail);
		// With the total period chosen, the chart collapses to a single bar labelled with the
		// total string.
		tapRow(settings, detail.getString(R.string.total));
		// "All" with every code shown clears them; then two are picked again
		tapRow(settings, detail.getString(R.string.all));
		tapRow(settings, "SERVICE");
		tapRow(settings, "TYRES");
		settings.getView().findViewById(R.id.topButton).performClick();
		idle();
		// Only the two picked codes are summed, giving 1071 in that one bar.
		assertCost(detail, List.of(detail.getString(R.string.total)), 1071f);
	}

	@Test
	public void submitMileageChecksTheValueSavesItAndRefusesASecondWithinSevenDays() {
		ActivityController<CarDetailActivity> controller = openCarDetail();
		CarDetailActivity detail = controller.get();
		AppSession.click(detail, R.id.tabToolsBtn);
		AppSession.idleUntil(() -> row(detail, "tools") != null);
		clickText(detail, detail.getString(R.string.add_mileage));
		SubmitMileageActivity submit = AppSession.next(detail);
		// The form shows the last reading and its date on two lines.
		assertEquals("45210\n20.11.2026", ((TextView) submit.findViewById(R.id.submitMileageLastValue)).getText().toString());

		// Empty, non-numeric, zero and 45209 (one below the last reading of 45210) must each raise
		// invalid_mileage. Each dialog is dismissed before the next value is tried.
		for (String wrong : new String[] {"", "12a", "0", "45209"}) {
			((EditText) submit.findViewById(R.id.submitMileageInput)).setText(wrong);
			AppSession.click(submit, R.id.submitMileageBtn);
			assertEquals(wrong, submit.getString(R.string.invalid_mileage), message());
			ShadowDialog.getLatestDialog().dismiss();
		}
		((EditText) submit.findViewById(R.id.submitMileageInput)).setText("46000");
		AppSession.click(submit, R.id.submitMileageBtn);
		AppSession.idleUntil(() -> submit.getString(R.string.submit_mileage_success).equals(message()));
		// The neutral button of the success dialog finishes the form.
		AppSession.button(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(submit.isFinishing());

		// back on the car detail, which reloads its series
		controller.pause().stop().restart().start().resume();
		AppSession.click(detail, R.id.tabAnalyticsBtn);
		AppSession.idleUntil(() -> row(detail, "mileages") != null);
		List<?> readings = (List<?>) row(detail, "mileages").get("carMileages");
		// The last entry of carMileages carries the submitted value as its y and today's ISO date
		// as its data.
		Entry latest = (Entry) readings.get(readings.size() - 1);
		assertEquals(46000f, latest.getVal(), 0f);
		assertEquals(LocalDate.now().toString(), latest.getData());

		AppSession.click(detail, R.id.tabToolsBtn);
		clickText(detail, detail.getString(R.string.add_mileage));
		// A second add within seven days shows mileage_submitted_recently from the tools tab.
		assertEquals(detail.getString(R.string.mileage_submitted_recently), message());
	}

	@Test
	public void aConsumptionBelowTheStatedShowsAMinusSign() {
		CarDetailActivity detail = openCarDetail().get();
		// the Volkswagen stated at 6.5 l: the driver's 5.9 l lie 9% below
		AppData.getInstance().findCarById(1L).carData.put("Fuel_Consumption", "6.5");
		AppSession.click(detail, R.id.tabAnalyticsBtn);
		AppSession.idleUntil(() -> row(detail, "consumption_comparison") != null);
		List<String> texts = texts(detail);
		assertTrue(texts.toString(), texts.containsAll(List.of("6,5", "5,9", "- 9%")));
	}

	@Test
	public void aRefreshWithFewerCarsShowsItsPagesAndATurnedScreenKeepsWorking() throws Exception {
		// Clara's cars from an earlier load; the refresh finds none
		MainActivity clara = AppSession.login("clara.vogt@fleet.example", "Clara-2026");
		// Two cars holding only their ids are put into AppData before the screen opens. The
		// refresh for this user returns none.
		for (long id = 1; id <= 2; id++) {
			Car car = new Car();
			car.id = id;
			AppData.getInstance().cars.add(car);
		}
		// The screen is resumed but not yet made visible, so the pager can be laid out with the
		// two earlier cars before the refresh answers.
		ActivityController<CarsActivity> screen = carsScreen(clara).create().start().resume();
		CarsActivity cars = screen.get();
		layout(cars); // the pager makes both pages before the refresh answers
		screen.visible();
		AppSession.idleUntil(() -> texts(cars).contains(cars.getString(R.string.no_cars)));
		// After the refresh, the no_cars page shows and the earlier "1/2" counter is gone.
		assertFalse(texts(cars).contains("1/2"));

		AppSession.reset();
		ActivityController<CarsActivity> controller = carsScreen(AppSession.login("anna.berger@fleet.example", "Anna-2026")).setup();
		AppSession.idleUntil(() -> texts(controller.get()).contains("B-FL 1024"));
		CarsActivity turned;
		ViewPager pager;
		// A ServerSocket bound to port 0 takes a free local port that is never accepted or
		// answered, so the HTTPS refresh waits. Closing it when the block ends lets the pending
		// request fail.
		try (ServerSocket silent = new ServerSocket(0)) {
			// the phone is turned while the network hangs; a tap on a restored page opens nothing
			DataManager.server = "https://localhost:" + silent.getLocalPort();
			// recreate() rebuilds the activity as a screen rotation does, while the refresh is
			// still pending.
			controller.recreate();
			turned = controller.get();
			pager = (ViewPager) layout(turned).findViewById(R.id.carPager);
			pager.getChildAt(0).findViewById(R.id.carDetailsBtn).performClick();
			assertNull(shadowOf(turned).getNextStartedActivity());
		}
		// the refresh fails and the pager binds its pages again to the cars loaded before
		AppSession.idleUntil(() -> texts(turned).containsAll(List.of("B-FL 1024", "1/2", "2/2")));
		pager.getChildAt(0).findViewById(R.id.carDetailsBtn).performClick();
		// Once rebound, the first page's details button starts the detail for car 1, passed as the
		// carId extra.
		assertEquals(1L, shadowOf(turned).getNextStartedActivity().getLongExtra("carId", 0));
	}

	@Test
	public void aMileageThatCouldNotBeSentShowsAnErrorAndKeepsTheForm() {
		CarDetailActivity detail = openCarDetail().get();
		AppSession.click(detail, R.id.tabToolsBtn);
		AppSession.idleUntil(() -> row(detail, "tools") != null);
		clickText(detail, detail.getString(R.string.add_mileage));
		SubmitMileageActivity submit = AppSession.next(detail);
		DataManager.server = "https://localhost:1"; // the network is down
		((EditText) submit.findViewById(R.id.submitMileageInput)).setText("46000");
		AppSession.click(submit, R.id.submitMileageBtn);
		AppSession.idleUntil(() -> submit.getString(R.string.could_not_save_data).equals(message()));
		AppSession.button(AlertDialog.BUTTON_NEUTRAL);
		// The form is not finishing after the error dialog's neutral button is pressed.
		assertFalse(submit.isFinishing());
	}

	// ---- steps

	/** The home screen's my cars tool, its screen not yet started. */
	private static ActivityController<CarsActivity> carsScreen(MainActivity main) {
		AppSession.click(main, R.id.tabToolsBtn);
		clickText(main, main.getString(R.string.my_cars));
		// Builds but does not create the activity from the intent MainActivity fired, so the
		// caller controls each lifecycle step.
		return Robolectric.buildActivity(CarsActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Logs in and opens the cars tool from the home screen. Callers wait with idleUntil for the
	 * cars to appear.
	 */
	private static CarsActivity openCars(String email, String password) {
		MainActivity main = AppSession.login(email, password);
		return AppSession.tool(main, main.getString(R.string.my_cars));
	}

	/** Anna's cars, then the Volkswagen's details button; the controller drives its lifecycle. */
	private static ActivityController<CarDetailActivity> openCarDetail() {
		CarsActivity cars = openCars("anna.berger@fleet.example", "Anna-2026");
		AppSession.idleUntil(() -> texts(cars).contains("B-FL 1024"));
		ViewPager pager = cars.findViewById(R.id.carPager);
		pager.getChildAt(0).findViewById(R.id.carDetailsBtn).performClick();
		// setup() runs create, start, postCreate, resume and visible on the intent the first
		// page's details button fired.
		return Robolectric.buildActivity(CarDetailActivity.class, shadowOf(cars).getNextStartedActivity()).setup();
	}

	private static CostSettingsFragment openCostSettings(CarDetailActivity detail) {
		View header = null;
		// The whole window is laid out first so that isShown() reflects the current tab. If
		// several shown buttons match, the last one found is clicked.
		layout(detail.getWindow().getDecorView());
		for (View v : views(detail.getWindow().getDecorView())) {
			if (v.getId() == R.id.headerSettingsBtn && v.isShown()) {
				header = v;
			}
		}
		header.performClick();
		idle();
		// The settings are found by the costSettings tag once the click has been processed.
		return (CostSettingsFragment) detail.getSupportFragmentManager().findFragmentByTag("costSettings");
	}

	/** Taps the dialog's row with that text, through the list's item-click listener. */
	private static void tapRow(CostSettingsFragment settings, String text) {
		View root = settings.getDialog().getWindow().getDecorView();
		layout(root);
		RecyclerView list = root.findViewById(R.id.costSettingsListView);
		for (View v : views(list)) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				// The row's window position is turned into list coordinates, and the touch lands
				// one pixel inside its top-left corner. For example, a row at (40, 300) in a list
				// at (16, 120) is touched at (25, 181). This goes through the list's touch
				// handling rather than a direct click.
				int[] at = new int[2];
				int[] origin = new int[2];
				v.getLocationInWindow(at);
				list.getLocationInWindow(origin);
				AppSession.touch(list, at[0] - origin[0] + 1, at[1] - origin[1] + 1);
				return;
			}
		}
		// Fails the test when no TextView in the list carries exactly that text.
		throw new AssertionError("no row " + text);
	}

	private static void assertCost(CarDetailActivity detail, List<String> periods, float... sums) {
		HashMap<String, Object> cost = row(detail, "car_cost");
		// The period labels must match exactly and in order, and the bar count must equal the
		// number of sums given.
		assertEquals(periods, cost.get("xValues"));
		List<?> bars = (List<?>) cost.get("chartData");
		assertEquals(sums.length, bars.size());
		for (int i = 0; i < sums.length; i++) {
			assertEquals(sums[i], ((Entry) bars.get(i)).getVal(), 0.01f);
		}
	}

	// ---- reading the screen

	/** The rows the car detail shows (what its list binds). */
	private static List<HashMap<String, Object>> rows(CarDetailActivity detail) {
		RecyclerView list = detail.findViewById(R.id.carDetailListView);
		// Reads the adapter's items directly, so a row counts even if it is not on screen.
		return ((DefaultRecyclerViewAdapter) list.getAdapter()).getItems();
	}

	private static HashMap<String, Object> row(CarDetailActivity detail, String type) {
		for (HashMap<String, Object> row : rows(detail)) {
			if (type.equals(row.get("type"))) {
				return row;
			}
		}
		// null means no row of that type is bound yet; callers poll on it in idleUntil.
		return null;
	}

	/** Lays the screen out at phone size, draws it (the charts draw their markers) and gathers its texts. */
	private static List<String> texts(Activity activity) {
		View root = activity.getWindow().getDecorView();
		layout(root);
		// The bitmap is only a drawing target and is dropped after this call.
		root.draw(new Canvas(Bitmap.createBitmap(480, 4000, Bitmap.Config.ARGB_8888)));
		List<String> texts = new ArrayList<>();
		for (View v : views(root)) {
			// isShown() leaves out TextViews that are hidden themselves or inside a hidden parent.
			if (v instanceof TextView && v.isShown()) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

}
