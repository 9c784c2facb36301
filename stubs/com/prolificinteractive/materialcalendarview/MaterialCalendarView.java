/*
 * Part of the stubs/ replacement for material-calendarview 2.x (not served): a month grid with
 * the members the trip report calls. A header with previous/next buttons moves between months
 * inside the minimum and maximum dates; the grid shows the month's days, applies the decorators
 * (disabled days, background) and the selection; a tap on an enabled day selects it and calls the
 * date listener, and every change of the shown month calls the month listener.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

/**
 * Draws a header with previous and next buttons over a weekday row and a six-by-seven grid of day
 * cells. Each setter except the listener setters calls refresh to redraw the grid. Months change
 * only through the buttons, setCurrentDate or a committed StateBuilder, and showMonth keeps each
 * move between the minimum's and maximum's months; the library also pages months by swiping.
 * Refresh runs the decorators for each cell, then greys, blanks or circles it from the
 * show-other-dates flags, the range and the selection.
 */
public class MaterialCalendarView extends LinearLayout {

    /**
     * These flags are private here, while the library exposes them as public constants for
     * setShowOtherDates.
     */
    private static final int SHOW_OTHER_MONTHS = 1;
    private static final int SHOW_OUT_OF_RANGE = 2;
    private static final int SHOW_DECORATED_DISABLED = 4;

    private final TextView title;
    private final Button previous;
    private final Button next;
    private final TextView[] cells = new TextView[42];
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();

    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selected;
    private CalendarDay minimum;
    private CalendarDay maximum;
    private int showOtherDates = SHOW_DECORATED_DISABLED;
    private int selectionColor = Color.GRAY;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        previous = new Button(context);
        previous.setText("<");
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        next = new Button(context);
        next.setText(">");
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        addView(header);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(month.minusMonths(1));
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(month.plusMonths(1));
            }
        });

        LinearLayout weekDays = newRow(context);
        for (int i = 0; i < 7; i++) {
            TextView name = newCell(context, weekDays);
            name.setText(firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        }
        for (int r = 0; r < 6; r++) {
            LinearLayout row = newRow(context);
            for (int c = 0; c < 7; c++) {
                final TextView cell = newCell(context, row);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select((CalendarDay) v.getTag());
                    }
                });
                cells[r * 7 + c] = cell;
            }
        }
        refresh();
    }

    private LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell(Context context, LinearLayout row) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        row.addView(cell, new LayoutParams(0, height, 1));
        return cell;
    }

    public State state() {
        return new State();
    }

    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
        refresh();
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        refresh();
    }

    public void setSelectedDate(LocalDate date) {
        selected = CalendarDay.from(date);
        refresh();
    }

    /**
     * The smooth-scroll flag is ignored, so the month switches at once.
     */
    public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
        showMonth(day.getDate().withDayOfMonth(1));
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        refresh();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    private boolean inRange(LocalDate day) {
        return (minimum == null || !day.isBefore(minimum.getDate())) && (maximum == null || !day.isAfter(maximum.getDate()));
    }

    /** Moves to the month that starts on first, kept between the minimum's and maximum's months. */
    private void showMonth(LocalDate first) {
        if (minimum != null && first.isBefore(minimum.getDate().withDayOfMonth(1)))
            first = minimum.getDate().withDayOfMonth(1);
        if (maximum != null && first.isAfter(maximum.getDate()))
            first = maximum.getDate().withDayOfMonth(1);
        boolean changed = !first.equals(month);
        month = first;
        refresh();
        if (changed && monthListener != null)
            monthListener.onMonthChanged(this, CalendarDay.from(month));
    }

    private void select(CalendarDay day) {
        selected = day;
        refresh();
        if (dateListener != null)
            dateListener.onDateSelected(this, day, true);
    }

    private void refresh() {
        title.setText(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
        previous.setEnabled(minimum == null || month.isAfter(minimum.getDate()));
        next.setEnabled(maximum == null || !month.plusMonths(1).isAfter(maximum.getDate()));

        LocalDate day = month.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
        for (TextView cell : cells) {
            CalendarDay calendarDay = CalendarDay.from(day);
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(calendarDay))
                    decorator.decorate(facade);
            }
            boolean inMonth = day.getMonth() == month.getMonth();
            boolean inRange = inRange(day);
            boolean shown = (inMonth || (showOtherDates & SHOW_OTHER_MONTHS) != 0)
                    && (inRange || (showOtherDates & SHOW_OUT_OF_RANGE) != 0)
                    && (!facade.daysDisabled || (showOtherDates & SHOW_DECORATED_DISABLED) != 0);
            boolean enabled = shown && inRange && !facade.daysDisabled;

            cell.setTag(calendarDay);
            cell.setText(shown ? String.valueOf(day.getDayOfMonth()) : "");
            cell.setEnabled(enabled);
            cell.setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
            if (shown && calendarDay.equals(selected)) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(selectionColor);
                cell.setBackground(circle);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackground(shown ? facade.background : null);
            }
            day = day.plusDays(1);
        }
    }

    /** The calendar's settings; edit() starts a change that commit() applies. */
    public class State {

        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {

        private CalendarDay min = minimum;
        private CalendarDay max = maximum;

        public StateBuilder setMinimumDate(LocalDate date) {
            min = CalendarDay.from(date);
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            max = CalendarDay.from(date);
            return this;
        }

        public void commit() {
            minimum = min;
            maximum = max;
            showMonth(month);
        }
    }
}
