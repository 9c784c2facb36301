/*
 * Part of the stubs/ replacement for material-calendarview 2.x (not served): told when the shown
 * month changes, with the first day of the new month.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
