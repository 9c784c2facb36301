/*
 * Part of the stubs/ replacement for material-calendarview 2.x (not served): what decorators may
 * change on a day. Decorators run in the order they were added; a later one overrides an earlier.
 */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

public class DayViewFacade {

    boolean daysDisabled;
    Drawable background;

    public void setDaysDisabled(boolean daysDisabled) {
        this.daysDisabled = daysDisabled;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        this.background = drawable;
    }
}
