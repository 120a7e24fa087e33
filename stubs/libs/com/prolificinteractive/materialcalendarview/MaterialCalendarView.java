// Stand-in for material-calendarview 2.x's MaterialCalendarView (the 2.x API is not served): one
// month as a grid of 7 columns of day cells, starting on the given first day of the week, under an
// optional top bar (month title, arrows to the neighbouring months within the date range) and an
// optional row of weekday names. Days outside the minimum and maximum date are greyed out and do not
// react. Selected days are marked. In the multiple selection mode (the default) a tap on a day
// toggles it and tells the OnDateSelectedListener; in mode none taps do nothing.
// Each day cell is a TextView showing the day number, tagged with its CalendarDay, so a day is
// tapped with findViewWithTag(CalendarDay.from(y, m, d)).performClick().
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MaterialCalendarView extends LinearLayout {

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 2;

    /**
     * Fixed here; the library takes the selection colour from the mcv_selectionColor attribute or
     * else the theme's accent colour.
     */
    private static final int SELECTED_COLOR = Color.rgb(0x2D, 0x58, 0xA3);

    private final LinearLayout topbar;
    private final TextView previousButton;
    private final TextView title;
    private final TextView nextButton;
    private final LinearLayout weekDaysRow;
    private final LinearLayout weeks;

    private CalendarDay minimumDate;
    private CalendarDay maximumDate;
    private DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    private boolean showWeekDays = true;
    /**
     * The library's default mode is SELECTION_MODE_SINGLE, where a tap replaces the selected day;
     * here the default is multiple, and no single or range mode exists.
     */
    private int selectionMode = SELECTION_MODE_MULTIPLE;
    private final Set<CalendarDay> selectedDates = new HashSet<>();
    private OnDateSelectedListener listener;
    /** First day of the month shown. */
    private LocalDate shownMonth = LocalDate.now().withDayOfMonth(1);

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        topbar = new LinearLayout(context);
        previousButton = cell("<");
        title = cell("");
        nextButton = cell(">");
        previousButton.setOnClickListener(v -> showMonth(shownMonth.minusMonths(1)));
        nextButton.setOnClickListener(v -> showMonth(shownMonth.plusMonths(1)));
        topbar.addView(previousButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        topbar.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        topbar.addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(topbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weekDaysRow = new LinearLayout(context);
        addView(weekDaysRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rebuild();
    }

    public StateBuilder newState() {
        return new StateBuilder();
    }

    public void setTopbarVisible(boolean visible) {
        topbar.setVisibility(visible ? VISIBLE : GONE);
    }

    /** SELECTION_MODE_NONE or SELECTION_MODE_MULTIPLE. */
    public void setSelectionMode(int mode) {
        // Only stored here; the library also clears the selection when switching to
        // SELECTION_MODE_NONE.
        selectionMode = mode;
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks or unmarks a day; the listener is not told. */
    public void setDateSelected(CalendarDay day, boolean selected) {
        if (day == null) {
            return;
        }
        if (selected) {
            selectedDates.add(day);
        } else {
            selectedDates.remove(day);
        }
        View cell = weeks.findViewWithTag(day);
        if (cell != null) {
            refreshCell((TextView) cell);
        }
    }

    /** The settings that shape the grid, applied together by commit(). */
    public class StateBuilder {

        private CalendarDay min = minimumDate;
        private CalendarDay max = maximumDate;
        private boolean weekDays = showWeekDays;
        private DayOfWeek firstDay = firstDayOfWeek;

        public StateBuilder setMinimumDate(CalendarDay date) {
            min = date;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay date) {
            max = date;
            return this;
        }

        public StateBuilder setShowWeekDays(boolean show) {
            weekDays = show;
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            if (day != null) {
                firstDay = day;
            }
            return this;
        }

        public void commit() {
            minimumDate = min;
            maximumDate = max;
            showWeekDays = weekDays;
            firstDayOfWeek = firstDay;
            showMonth(shownMonth);
        }
    }

    private boolean inRange(CalendarDay day) {
        return (minimumDate == null || !day.getDate().isBefore(minimumDate.getDate()))
                && (maximumDate == null || !day.getDate().isAfter(maximumDate.getDate()));
    }

    /** Shows the given month, or the nearest one inside the date range. */
    private void showMonth(LocalDate month) {
        month = month.withDayOfMonth(1);
        if (maximumDate != null && month.isAfter(maximumDate.getDate())) {
            month = maximumDate.getDate().withDayOfMonth(1);
        }
        if (minimumDate != null && month.isBefore(minimumDate.getDate().withDayOfMonth(1))) {
            month = minimumDate.getDate().withDayOfMonth(1);
        }
        shownMonth = month;
        rebuild();
    }

    private void rebuild() {
        title.setText(shownMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
        boolean hasPrevious = minimumDate == null || shownMonth.isAfter(minimumDate.getDate());
        boolean hasNext = maximumDate == null || !shownMonth.plusMonths(1).isAfter(maximumDate.getDate());
        // Arrows past the date range are hidden here; the library keeps them in place but disables
        // and fades them.
        previousButton.setVisibility(hasPrevious ? VISIBLE : INVISIBLE);
        nextButton.setVisibility(hasNext ? VISIBLE : INVISIBLE);

        weekDaysRow.removeAllViews();
        for (int i = 0; i < 7; i++) {
            String name = firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault());
            weekDaysRow.addView(cell(name), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        weekDaysRow.setVisibility(showWeekDays ? VISIBLE : GONE);

        weeks.removeAllViews();
        int offset = (shownMonth.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        int length = shownMonth.lengthOfMonth();
        // Only as many week rows as the month needs: offset 2 and 30 days give (2 + 30 + 6) / 7 *
        // 7 = 35 cells, five rows, while the library by default always lays out six weeks.
        int cells = (offset + length + 6) / 7 * 7;
        LinearLayout row = null;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                weeks.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            int day = i - offset + 1;
            TextView cell = cell(day >= 1 && day <= length ? String.valueOf(day) : "");
            if (day >= 1 && day <= length) {
                CalendarDay date = CalendarDay.from(shownMonth.withDayOfMonth(day));
                cell.setTag(date);
                cell.setEnabled(inRange(date));
                cell.setOnClickListener(v -> onDayClicked((CalendarDay) v.getTag()));
                refreshCell(cell);
            }
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private void onDayClicked(CalendarDay day) {
        if (selectionMode == SELECTION_MODE_NONE || !inRange(day)) {
            return;
        }
        boolean selected = !selectedDates.contains(day);
        setDateSelected(day, selected);
        if (listener != null) {
            listener.onDateSelected(this, day, selected);
        }
    }

    private void refreshCell(TextView cell) {
        boolean selected = selectedDates.contains(cell.getTag());
        cell.setSelected(selected);
        if (selected) {
            cell.setBackground(new DayMark());
            cell.setTextColor(Color.WHITE);
        } else {
            cell.setBackground(null);
            cell.setTextColor(cell.isEnabled() ? Color.BLACK : Color.LTGRAY);
        }
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        float density = getResources().getDisplayMetrics().density;
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setMinHeight((int) (28 * density));
        cell.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        return cell;
    }

    /** The mark behind a selected day: a filled circle in the middle of the cell. */
    private static class DayMark extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DayMark() {
            paint.setColor(SELECTED_COLOR);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) * 0.45f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
