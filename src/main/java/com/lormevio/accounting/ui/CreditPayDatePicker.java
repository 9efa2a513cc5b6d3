/*
 * Builds a calendar grid of day cells as child views and rebuilds it from scratch on every
 * setDateMsg or setSelDate call. Every date is cut to midnight first, so the equality checks
 * against the bill, due and selected days compare whole days. build lays the days from first to
 * last into seven-column rows, padding the first and last rows with blank cells. dayView labels,
 * colours and wires each cell.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar of the days from a first to a last date, a week a row, with the bill day and the due
 * day marked. Only the days from selectableFrom to selectableTo can be tapped; a tap hands the
 * day to the listener.
 */
public class CreditPayDatePicker extends LinearLayout {

    public interface OnDatePickerListener {
        void onDatePicked(Date date);
    }

    private OnDatePickerListener listener;
    /**
     * Every stored date is cut to midnight by day(). selDate stays null until setSelDate is
     * called.
     */
    private Date first, last, billDay, dueDay, selectableFrom, selectableTo, selDate;

    public CreditPayDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** A null last shows the days up to selectableTo. */
    public void setDateMsg(Date first, Date last, Date billDay, Date dueDay, Date selectableFrom, Date selectableTo) {
        this.first = day(first);
        // A null last falls back to selectableTo, so the grid ends at the last tappable day.
        this.last = day(last == null ? selectableTo : last);
        this.billDay = day(billDay);
        this.dueDay = day(dueDay);
        this.selectableFrom = day(selectableFrom);
        this.selectableTo = day(selectableTo);
        build();
    }

    public void setSelDate(Date date) {
        this.selDate = day(date);
        build();
    }

    public void setOnDatePickerListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the time lets two dates from different hours of the same day compare as equal.
     */
    private static Date day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateUtils.clearTime(calendar);
        return calendar.getTime();
    }

    private void build() {
        removeAllViews();
        // setSelDate also calls build, but nothing is drawn until setDateMsg has set first.
        if (first == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(first);
        LinearLayout row = null;
        // DAY_OF_WEEK is 1 for Sunday, so column runs from 0 for Sunday to 6 for Saturday. A first
        // that falls on Wednesday leaves three blank cells before it.
        int column = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // after(last) is false on last itself, so the last day is included.
        while (!calendar.getTime().after(last)) {
            if (row == null) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                for (int i = 0; i < column; i++) {
                    // Blank cells take the same weight-1 width, so the day cells line up under
                    // their week columns.
                    row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
                }
            }
            row.addView(dayView(calendar.getTime()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            calendar.add(Calendar.DATE, 1);
            // After the seventh cell the row is closed, and the next day opens a new row.
            if (++column == 7) {
                column = 0;
                row = null;
            }
        }
        // A partly filled last row is padded to seven cells. For example, a final row of 3 days
        // starts at column 3 and gets 4 blanks. When the days fill the last row exactly, row is
        // already null and nothing is added.
        while (row != null && column++ < 7) {
            row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        }
    }

    private TextView dayView(final Date date) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        view.setTag(date);
        // getDate returns the day of the month.
        String text = String.valueOf(date.getDate());
        // A day that is both the bill day and the due day gets only the billDay label.
        if (date.equals(billDay)) {
            text += "\n账单日";
        } else if (date.equals(dueDay)) {
            text += "\n还款日";
        }
        view.setText(text);
        // Both ends of the selectable range are inclusive.
        boolean selectable = !date.before(selectableFrom) && !date.after(selectableTo);
        view.setEnabled(selectable);
        view.setTextColor(ContextCompat.getColor(getContext(), selectable ? R.color.text_primary : R.color.text_disabled));
        // Only the selected day gets the selected state and background; other cells keep the
        // default look.
        if (date.equals(selDate)) {
            view.setSelected(true);
            view.setBackgroundResource(R.drawable.bg_date_sel);
        }
        // Cells outside the range get no click listener. A tap before a listener is set does
        // nothing.
        if (selectable) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDatePicked(date);
                    }
                }
            });
        }
        return view;
    }
}
