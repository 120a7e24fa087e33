/*
 * Opens Drive to work from the home screen's drawer after a login and checks the RecyclerView it
 * shows: a header row with the intro text and the distance, then one calendar row for each item in
 * AppData's driveToWorkData. The helpers lay the list out tall enough that every row is bound,
 * find a month's row by year and month, find a day's cell by its CalendarDay tag, and pick days
 * that are not marked yet. Picking free days means the tests do not depend on the days already
 * stored for the current month. After each change the tests wait for the server's answer and often
 * reopen the screen, so the checks read what the server stored and not only what the screen shows.
 */
package eu.torralor.fiemobility.drivetowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.AppSession;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drive to work: anna's months from the replacement portal, reached through the drawer of the home
 * screen. The seed lists October 2026 CLOSED with 4 days and November 2026 OPEN; the portal adds
 * the current and the previous month OPEN.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveToWorkTest {

	/**
	 * Follows the system clock, so the current month and its marked days change from run to run;
	 * the tests therefore pick free days instead of fixed dates.
	 */
	private static final YearMonth NOW = YearMonth.now();
	private static final YearMonth OCTOBER = YearMonth.of(2026, 10);

	/**
	 * Replaced by a newly opened screen after a save, so that later checks read the list as it was
	 * reloaded from the server.
	 */
	private DriveToWorkOverviewActivity screen;

	@Before
	public void open() throws Exception {
		AppSession.reset();
		screen = openFrom(AppSession.login("anna.berger@fleet.example", "Anna-2026"));
	}

	@Test
	public void theOverviewShowsTheIntroTheDistanceAndOneCalendarPerMonth() {
		List<RecyclerView.ViewHolder> rows = rows();
		ViewHolderDriveToWorkTop top = (ViewHolderDriveToWorkTop) rows.get(0);
		assertEquals("Tick the days you drove to work with your company car.", top.getTextView().getText().toString());
		assertEquals("23 km", top.getMileageTextView().getText().toString());

		// The header takes the first row, so there is one row more than there are month items.
		assertEquals(AppData.getInstance().driveToWorkData.items.size() + 1, rows.size());
		assertTrue(rows.size() >= 4);
		for (RecyclerView.ViewHolder h : rows.subList(1, rows.size())) {
			ViewHolderDriveToWorkMonth row = (ViewHolderDriveToWorkMonth) h;
			boolean open = row.item.status.equals("OPEN");
			// Index 2 of getCompoundDrawables is the right-hand drawable: a lock icon there marks
			// a closed month, and only open months show the close button.
			assertEquals(open ? View.VISIBLE : View.GONE, row.getCloseButton().getVisibility());
			assertEquals(open, row.getLockLabel().getCompoundDrawables()[2] == null);
		}
		ViewHolderDriveToWorkMonth october = month(OCTOBER);
		assertEquals("October", october.getMonthLabel().getText().toString());
		assertEquals("2026", october.getYearLabel().getText().toString());
		assertEquals("4 days", october.getDaysLabel().getText().toString());
		// The 5th is one of the stored days, so its cell is drawn selected.
		assertTrue(cell(october, OCTOBER.atDay(5).toString()).isSelected());
		assertEquals(View.VISIBLE, month(NOW).getCloseButton().getVisibility());

		// a closed month takes no taps
		cell(october, OCTOBER.atDay(7).toString()).performClick();
		// The ignored tap leaves both the cell and the stored list unchanged, with still 4 days.
		assertFalse(cell(october, OCTOBER.atDay(7).toString()).isSelected());
		assertEquals(4, october.item.days.size());

		// its row, reused for an open month as on scrolling, takes them again
		RecyclerView rv = screen.findViewById(R.id.driveToWorkViewRecycler);
		// Binding the October holder to the current month's position makes it show an open month,
		// as a recycled row does on scrolling; the tap below only works if binding clears the
		// closed month's blocking.
		rv.getAdapter().onBindViewHolder(october, month(NOW).getAdapterPosition());
		String day = freeDays(october, 1).get(0);
		tap(october, day);
		assertTrue(cell(october, day).isSelected());
		assertTrue(october.item.days.contains(day));
	}

	@Test
	public void tappedDaysAreSavedOnTheServerAndATapAgainRemovesThem() {
		ViewHolderDriveToWorkMonth row = month(NOW);
		int before = row.item.days.size();
		String day = freeDays(row, 1).get(0);

		tap(row, day);
		// For example, 3 stored days plus the tap gives the label "4 days".
		assertEquals(daysLabel(before + 1), row.getDaysLabel().getText().toString());

		// Reopening loads the months from the server again, so the checks below prove the day was
		// saved there.
		screen = openFrom(screen);
		row = month(NOW);
		assertTrue(row.item.days.contains(day));
		assertTrue(cell(row, day).isSelected());
		assertEquals(daysLabel(before + 1), row.getDaysLabel().getText().toString());

		// A second tap on a marked day takes it out, and the label drops back to the earlier
		// count.
		tap(row, day);
		assertEquals(daysLabel(before), row.getDaysLabel().getText().toString());
		screen = openFrom(screen);
		assertFalse(month(NOW).item.days.contains(day));
	}

	@Test
	public void aDayTheServerDidNotGetIsReportedAndTheMonthShownAsStored() {
		ViewHolderDriveToWorkMonth row = month(NOW);
		int before = row.item.days.size();
		String day = freeDays(row, 1).get(0);
		// The portal address is kept here so that it can be put back right after the click.
		String server = DataManager.server;
		// the save goes where no server listens; the reload after it reaches the portal again
		DataManager.server = "https://localhost:1";
		// A plain click, not tap, because tap expects the answer to replace the wait label, while
		// here the answer is a failure.
		cell(row, day).performClick();
		DataManager.server = server;
		// First the toast reports the failed save; then the test waits for the reload that follows
		// it to close its progress dialog.
		AppSession.idleUntil(() -> screen.getString(R.string.could_not_save_data).equals(ShadowToast.getTextOfLatestToast()));
		AppSession.idleUntil(() -> !screen.progressDialog.isShowing());

		row = month(NOW);
		// The reloaded month lacks the day, so the failed save left nothing behind, either on the
		// server or on screen.
		assertFalse(row.item.days.contains(day));
		assertFalse(cell(row, day).isSelected());
		assertEquals(daysLabel(before), row.getDaysLabel().getText().toString());
	}

	@Test
	public void aTapPastTheYearlyLimitShowsTheNoticeAndIsUndone() {
		// the portal's own save brings this year's days to the limit
		DriveToWorkData data = AppData.getInstance().driveToWorkData;
		// Counts every stored day of this year across all months, by its "YYYY-" prefix.
		int inYear = 0;
		for (DriveToWorkDataItem item : data.items) {
			for (String d : item.days) inYear += d.startsWith(NOW.getYear() + "-") ? 1 : 0;
		}
		ViewHolderDriveToWorkMonth row = month(NOW);
		// Example: with a limit of 12 and 5 days already used this year, 8 free days are picked;
		// the last 7 are saved directly, bringing the year to 12, and the first one is kept back
		// as the tap that goes past the limit.
		List<String> days = freeDays(row, data.limitYear - inYear + 1);
		List<String> filled = new ArrayList<>(row.item.days);
		filled.addAll(days.subList(1, days.size()));
		boolean[] saved = {false};
		// The save goes straight through DataManager with all of the month's days joined by
		// commas, without using the screen, so that no notice is shown yet.
		DataManager.getInstance().saveDriveToWork(NOW.getMonthValue(), NOW.getYear(), String.join(",", filled),
				screen, new GenericCallback() {
					@Override public void onSuccess(Object res) { saved[0] = true; }
					@Override public void onError(Object res) { }
				});
		AppSession.idleUntil(() -> saved[0]);

		// The screen is reopened so that its rows show the filled month from the server.
		screen = openFrom(screen);
		row = month(NOW);
		assertEquals(filled.size(), row.item.days.size());
		cell(row, days.get(0)).performClick();
		AppSession.idleUntil(() -> screen.getString(R.string.drive_to_work_limit_reached).equals(AppSession.message()));
		// The refused tap is undone on screen, and the label keeps the filled count.
		assertFalse(cell(row, days.get(0)).isSelected());
		assertEquals(daysLabel(filled.size()), row.getDaysLabel().getText().toString());

		screen = openFrom(screen);
		// A reload shows the server still holds the filled count, so the refused day was never
		// stored.
		assertEquals(filled.size(), month(NOW).item.days.size());
	}

	@Test
	public void anEditedDistanceIsSavedAndAnEmptyOrNonNumericOneIgnored() {
		// An empty value sends nothing, so no progress dialog opens; "23" is the distance the
		// dialog was prefilled with.
		editDistance("", "23");
		assertFalse(screen.progressDialog.isShowing());
		// A number is sent, and the test waits for the progress dialog to close before it reads
		// the header.
		editDistance("31", "23");
		AppSession.idleUntil(() -> !screen.progressDialog.isShowing());
		assertEquals("31 km", top().getMileageTextView().getText().toString());

		// The prefill of "31" shows the dialog starts from the distance saved before; "12a" is not
		// numeric, and the reload still shows 31 km.
		editDistance("12a", "31");
		screen = openFrom(screen);
		assertEquals("31 km", top().getMileageTextView().getText().toString());
	}

	@Test
	public void aClosedMonthIsClosedOnTheServerAndLockedOnScreen() {
		// The close button first asks for confirmation, and the positive button confirms it.
		month(NOW).getCloseButton().performClick();
		assertEquals(screen.getString(R.string.confirm_close_month), AppSession.message());
		AppSession.button(DialogInterface.BUTTON_POSITIVE);
		AppSession.idleUntil(() -> !screen.progressDialog.isShowing());

		ViewHolderDriveToWorkMonth row = month(NOW);
		// After the server's answer the row shows the closed state: status CLOSED, no close button
		// and the lock icon.
		assertEquals("CLOSED", row.item.status);
		assertEquals(View.GONE, row.getCloseButton().getVisibility());
		assertNotNull(row.getLockLabel().getCompoundDrawables()[2]);
		String day = freeDays(row, 1).get(0);
		// A day in a month that has just been closed cannot be tapped on, the same as in a month
		// that was closed from the start.
		cell(row, day).performClick();
		assertFalse(cell(row, day).isSelected());
		assertFalse(row.item.days.contains(day));
	}

	/** Opens Drive to work from the drawer and waits for its list from the server. */
	private static DriveToWorkOverviewActivity openFrom(Activity from) {
		DriveToWorkOverviewActivity next = AppSession.drawer(from, from.getString(R.string.drive_to_work));
		// progressDialog is null until the activity creates it, so the wait checks for null before
		// it asks whether the dialog is showing.
		AppSession.idleUntil(() -> next.progressDialog != null && !next.progressDialog.isShowing());
		return next;
	}

	/** The bound rows, laid out at phone width. */
	private List<RecyclerView.ViewHolder> rows() {
		RecyclerView rv = screen.findViewById(R.id.driveToWorkViewRecycler);
		// The 8000-pixel height lets the RecyclerView bind every row at once instead of only those
		// that fit on a phone screen; only children that are laid out can be read back.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 8000);
		List<RecyclerView.ViewHolder> rows = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildViewHolder(rv.getChildAt(i)));
		return rows;
	}

	private ViewHolderDriveToWorkTop top() {
		return (ViewHolderDriveToWorkTop) rows().get(0);
	}

	/**
	 * Fails the test with an AssertionError when no row is bound for the given month.
	 */
	private ViewHolderDriveToWorkMonth month(YearMonth ym) {
		for (RecyclerView.ViewHolder h : rows()) {
			if (h instanceof ViewHolderDriveToWorkMonth && ((ViewHolderDriveToWorkMonth) h).item.year == ym.getYear()
					&& ((ViewHolderDriveToWorkMonth) h).item.month == ym.getMonthValue()) {
				return (ViewHolderDriveToWorkMonth) h;
			}
		}
		throw new AssertionError("no row for " + ym);
	}

	private static View cell(ViewHolderDriveToWorkMonth row, String day) {
		LocalDate d = LocalDate.parse(day);
		// Day cells are found by a CalendarDay tag built from the ISO date string, such as
		// "2026-10-05".
		return row.getCalendarView().findViewWithTag(CalendarDay.from(d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
	}

	/** The first n days of the row's month that are not marked yet. */
	private static List<String> freeDays(ViewHolderDriveToWorkMonth row, int n) {
		List<String> free = new ArrayList<>();
		YearMonth ym = YearMonth.of(row.item.year, row.item.month);
		// Stops at the end of the month or after n days, whichever comes first; the assertion
		// below fails when the month has fewer than n free days.
		for (int d = 1; d <= ym.lengthOfMonth() && free.size() < n; d++) {
			if (!row.item.days.contains(ym.atDay(d).toString())) free.add(ym.atDay(d).toString());
		}
		assertEquals(n, free.size());
		return free;
	}

	/** Taps the day and waits for the server's answer to replace "please wait". */
	private void tap(ViewHolderDriveToWorkMonth row, String day) {
		cell(row, day).performClick();
		// Until the server answers, the days label shows the wait text in place of the count; the
		// test then waits for that text to change.
		assertEquals(screen.getString(R.string.please_wait), row.getDaysLabel().getText().toString());
		AppSession.idleUntil(() -> !screen.getString(R.string.please_wait).equals(row.getDaysLabel().getText().toString()));
	}

	private static String daysLabel(int n) {
		// For example, 1 gives "1 day", while 0 and 4 give "0 days" and "4 days".
		return n == 1 ? "1 day" : n + " days";
	}

	/** Presses the edit button, checks the prefilled distance, types the value and submits. */
	private void editDistance(String value, String shown) {
		top().getMileageEditButton().performClick();
		// The edit button opens an AlertDialog whose view is the EditText itself.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, input.getText().toString());
		input.setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
