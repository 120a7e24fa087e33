// Stand-in for material-calendarview 2.x's OnDateSelectedListener (the 2.x API is not served): told
// of each day the user taps, with whether it is selected now.
package com.prolificinteractive.materialcalendarview;

import androidx.annotation.NonNull;

public interface OnDateSelectedListener {

    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
