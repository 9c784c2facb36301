/*
 * Part of the stubs/ replacement for material-calendarview 2.x (not served): decides which days
 * a decoration applies to and applies it through a DayViewFacade.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
