/*
 * Binds one month row's calendar to its DriveToWorkDataItem. A tap on a day of that month toggles
 * the date in item.days; adding is refused once the shared yearly limit is reached. After a
 * change, saveValues sends the month's whole day list to the server. On success the days are
 * replaced by the server's list, then the calendar and count label are redrawn; on failure the
 * parent reloads. Redrawing clears every day of the month and then marks each stored date.
 */
package eu.torralor.fiemobility.drivetowork;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.Calendar;

/**
 * One month row. Callers set the public fields item and parent before any taps arrive; while item
 * is null, taps are ignored.
 */
public class ViewHolderDriveToWorkMonth extends RecyclerView.ViewHolder implements OnDateSelectedListener {

    private View view;
    private TextView yearLabel;
    private TextView monthLabel;
    private TextView daysLabel;
    private TextView lockLabel;
    private Button closeButton;
    private MaterialCalendarView calendarView;

    public DriveToWorkDataItem item;
    public DriveToWorkOverviewActivity parent;

    public ViewHolderDriveToWorkMonth(View v) {
        super(v);

        view = this.view;

        yearLabel = (TextView) v.findViewById(R.id.driveToWorkYearLabel);
        monthLabel = (TextView) v.findViewById(R.id.driveToWorkMonthLabel);
        daysLabel = (TextView) v.findViewById(R.id.driveToWorkDaysLabel);
        lockLabel = (TextView) v.findViewById(R.id.driveToWorkLockLabel);
        closeButton = (Button) v.findViewById(R.id.driveToWorkCloseButton);
        calendarView = (MaterialCalendarView) v.findViewById(R.id.driveToWorkCalendarView);
    }

    public MaterialCalendarView getCalendarView() {
        return calendarView;
    }

    public TextView getYearLabel() {
        return yearLabel;
    }

    public TextView getMonthLabel() {
        return monthLabel;
    }

    public TextView getDaysLabel() {
        return daysLabel;
    }

    public TextView getLockLabel() {
        return lockLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    @Override
    public void onDateSelected(
            @NonNull MaterialCalendarView materialCalendarView,
            @NonNull CalendarDay calendarDay,
            boolean selected
    ) {
        // Taps on days outside the item's month and year are ignored. The selected flag is not
        // used; the stored list decides whether a tap adds or removes the date.
        if(item != null) {
            Calendar date = convertToCalendar(calendarDay);
            if(item.month.equals(calendarDay.getMonth()) && item.year.equals(calendarDay.getYear())) {
                if(isDateSelected(date)) {
                    item.removeDate(date.getTime());
                    saveValues();
                } else {
                    // The limit is checked only when adding, so removing a day is always possible.
                    // With a limit of 20 and 20 days already recorded in the year, the 21st add is
                    // refused. AppData's drive-to-work data must be non-null here.
                    if(AppData.getInstance().driveToWorkData.hasReachedAnnualLimit(item.year)) {
                        hasReachedLimit();
                        // The calendar has already marked the tapped day, so redrawing from
                        // item.days clears that mark again.
                        refreshDaysInCalendar();
                    } else {
                        item.addDate(date.getTime());
                        saveValues();
                    }
                }
            }
        }
    }

    private void hasReachedLimit()
    {
        parent.hasReachedLimit();
    }

    /**
     * Turns the 1-based CalendarDay month into Calendar's 0-based month. The time of day stays at
     * the current time, which does not matter because callers format only yyyy-MM-dd.
     */
    public Calendar convertToCalendar(
            CalendarDay day
    ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,         day.getYear());
        calendar.set(Calendar.MONTH,        day.getMonth() - 1);
        calendar.set(Calendar.DATE,         day.getDay());
        return calendar;
    }

    /**
     * Compares the formatted date with the stored strings, so both must use the same "yyyy-MM-dd"
     * format. item must be non-null.
     */
    public Boolean isDateSelected(
            Calendar date
    ) {
        String dateString = AppUtil.formatDate(date.getTime(), "yyyy-MM-dd");
        return item.days.contains(dateString);
    }

    /**
     * Sends the full comma-joined list of days for the month, not just the changed day. The count
     * label reads "please wait" until a reply redraws it.
     */
    public void saveValues()
    {
        String daysConcat = item.daysAsConcatString();

        // show a loading label
        getDaysLabel().setText(R.string.please_wait);

        DataManager.getInstance().saveDriveToWork(item.month, item.year, daysConcat, parent.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object res) {
                // On success the lock icon is cleared first; only a DriveToWorkData reply then
                // updates the days, the calendar and the label.
                getLockLabel().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if(res != null && res instanceof DriveToWorkData) {
                    DriveToWorkData driveToWorkData = (DriveToWorkData) res;
                    if(driveToWorkData != null && driveToWorkData.items.size() > 0) {
                        // The first returned item replaces the local days, so the server's list
                        // wins; an empty reply clears them.
                        item.days = driveToWorkData.items.get(0).days;
                    } else {
                        item.days.clear();
                    }
                    refreshDaysInCalendar();
                    refreshDaysLabel();
                }
            }

            @Override
            public void onError(Object res) {
                // The edit was not stored: say so and load the month list from the server again.
                Toast.makeText(parent, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                parent.loadData(true);
            }
        });
    }

    /**
     * Uses the parent's formatter so this row's label matches the one built by
     * generateDataProvider.
     */
    private void refreshDaysLabel() {
        daysLabel.setText(parent.getDaysLabel(item));
    }

    /**
     * Deselects every day of the item's month. The day is set to 1 before the month, so the month
     * cannot roll over. Month 4 deselects days 1 to 30.
     */
    public void resetCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, item.year);
        cal.set(Calendar.MONTH, (item.month - 1));
        Integer lastDay = cal.getActualMaximum(Calendar.DATE);
        for(int i = 1; i <= lastDay; i++) {
            CalendarDay d = CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, i);
            getCalendarView().setDateSelected(d, false);
        }
    }

    /**
     * Resetting first makes a date that was removed lose its mark. Every entry in item.days must
     * parse here, because its date is passed straight to setTime, unlike countDaysInYear, which
     * skips entries that fail.
     */
    public void refreshDaysInCalendar()
    {
        resetCalendar();

        // One Calendar is reused for every stored date; it is overwritten by setTime on each pass.
        Calendar cal = Calendar.getInstance();

        // Inside this loop "it" is the date string.
        for(String it : item.days) {
            cal.setTime(AppUtil.mysqlDateStringToDate(it));
            CalendarDay d = CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
            getCalendarView().setDateSelected(d, true);
        }
    }

}
