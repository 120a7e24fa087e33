/*
 * One month of drive-to-work days, kept as "yyyy-MM-dd" strings. addDate removes any equal entry
 * first, so each date is stored at most once. The min and max calendar bounds span the whole
 * month, and month is 1-based, since it is turned into a Calendar month with month - 1.
 */
package eu.torralor.fiemobility.drivetowork;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DriveToWorkDataItem {

    public Integer year = 0;
    public Integer month = 0;
    public String status = "CLOSED";
    public ArrayList<String> days = new ArrayList<>();

    /**
     * Removes every entry equal to the date. It assigns a new list rather than editing in place,
     * so anyone still holding the old list keeps its old contents.
     */
    public void removeDate(
            Date date
    ) {
        ArrayList<String> newDays = new ArrayList<>();

        String dateString = AppUtil.formatDate(date, "yyyy-MM-dd");
        for(String it : days) {
            if(!it.equals(dateString)) {
                newDays.add(it);
            }
        }

        this.days = newDays;
    }

    public void addDate(
            Date date
    ) {
        // Removing first prevents a duplicate when the date is already present.
        removeDate(date);

        this.days.add(AppUtil.formatDate(date, "yyyy-MM-dd"));
    }

    public String daysAsConcatString() {
        return AppUtil.stringArrayListToString(days, ",");
    }

    /**
     * Parses each string and skips entries that fail to parse (null date). Only the year is
     * compared, so all days of this item are counted when the year matches.
     */
    public Integer countDaysInYear(
            Integer year
    ) {
        Integer res = 0;

        for(String it : days) {
            Date date = AppUtil.mysqlDateStringToDate(it);
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                if(Integer.valueOf(calendar.get(Calendar.YEAR)).equals(year)) {
                    res++;
                }
            }
        }

        return res;
    }

    public CalendarDay getMinDateForCalendar() {
        return CalendarDay.from(
                year,
                month,
                1
        );
    }

    /**
     * The day is fixed at 1 so that a current day such as 31 cannot roll a 30-day month over into
     * the next one before getActualMaximum runs. For month 2 in a leap year, this yields day 29.
     */
    public CalendarDay getMaxDateForCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set (Calendar.HOUR,         0);
        calendar.set (Calendar.MINUTE,       0);
        calendar.set (Calendar.MILLISECOND,  0);
        calendar.set (Calendar.SECOND,       0);
        calendar.set (Calendar.MONTH,        month - 1);
        calendar.set (Calendar.DATE,         1);
        calendar.set (Calendar.YEAR,         year);
        return CalendarDay.from(
                year,
                month,
                calendar.getActualMaximum(Calendar.DATE)
        );
    }

}
