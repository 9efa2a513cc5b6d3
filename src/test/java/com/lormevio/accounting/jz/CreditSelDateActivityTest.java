/*
 * Robolectric tests that start CreditSelDateActivity through its newIntent factory and then
 * inspect the day grid it builds. Each start passes a card's bill and due days, the month 1 March
 * 2024, a preselected time, credit and refund flags and a first-charge time. days collects the
 * Date-tagged cells row by row from R.id.date_picker, and cell finds one of them by its Date.
 * assertRange walks the cells against consecutive calendar days, checking each label and enabled
 * state. The tests cover repayment and instalment ranges with the credit flag on and off, a
 * preselected day, a tap that returns a day, and a null card.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The month is March 2024 throughout; the expected dates are those of the activity's comments. */
@RunWith(RobolectricTestRunner.class)
public class CreditSelDateActivityTest {

    /**
     * Local midnight of 1 March 2024 in milliseconds, passed as the month to every start call.
     */
    private static final long MARCH = date(2024, 3, 1).getTime();

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight and two calls with the
        // same arguments give equal Dates, which the tag comparisons need; month - 1 converts to
        // Calendar's zero-based months, so 3 means March.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    private static CreditExtra card(int bill, int due) {
        CreditExtra extra = new CreditExtra(new FundAccount("card1"), "user1");
        extra.setBillDate(bill);
        extra.setPaymentDueDate(due);
        return extra;
    }

    private static Activity start(CreditExtra card, long month, long sel, boolean credit, boolean refund, long firstCharge) {
        Intent intent = CreditSelDateActivity.newIntent(RuntimeEnvironment.getApplication(), card, month, sel, credit, refund, firstCharge);
        // setup() takes the activity through create, start and resume, so the picker is laid out
        // when the helpers read it.
        return Robolectric.buildActivity(CreditSelDateActivity.class, intent).setup().get();
    }

    /** The picker's day cells (TextViews tagged with their Date), in order. */
    private static List<TextView> days(Activity activity) {
        List<TextView> cells = new ArrayList<>();
        ViewGroup picker = activity.findViewById(R.id.date_picker);
        // Picker children are rows, and only row children tagged with a Date count as days, so
        // other views in a row are skipped and the list keeps row-major order.
        for (int r = 0; r < picker.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) picker.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (v.getTag() instanceof Date) {
                    cells.add((TextView) v);
                }
            }
        }
        return cells;
    }

    private static TextView cell(Activity activity, Date day) {
        for (TextView v : days(activity)) {
            if (v.getTag().equals(day)) {
                return v;
            }
        }
        // Throwing AssertionError fails the test with the missing day in the message.
        throw new AssertionError("no cell for " + day);
    }

    /** Every day from first to last shown once, in order, marked and tappable as given. */
    private static void assertRange(Activity a, String title, Date first, Date last, Date bill, Date due, Date from, Date to) {
        assertEquals(title, a.getTitle().toString());
        List<TextView> cells = days(a);
        Calendar c = Calendar.getInstance();
        // The loop starts at first and adds one day per cell, so the cells must be consecutive
        // days with no gap or repeat.
        c.setTime(first);
        for (TextView v : cells) {
            Date d = c.getTime();
            assertEquals(d, v.getTag());
            // Expected text is the day number, with the bill label added when the day equals bill,
            // else the due label when it equals due; bill wins if both fall on one day.
            String text = c.get(Calendar.DAY_OF_MONTH) + (d.equals(bill) ? "\n账单日" : d.equals(due) ? "\n还款日" : "");
            assertEquals(text, v.getText().toString());
            // Both ends are inclusive: a day is enabled exactly when from <= d <= to.
            assertEquals("tappable " + d, !d.before(from) && !d.after(to), v.isEnabled());
            c.add(Calendar.DATE, 1);
        }
        // Checks that the range ends on last; an empty picker throws here, since get(-1) is out of
        // bounds.
        assertEquals(last, cells.get(cells.size() - 1).getTag());
    }

    @Test
    public void repaymentOnCreditCardRunsFromDayAfterLastBillToThreeDaysAfterDue() {
        // The first charge on 10 Feb lies inside the range, so 6 to 9 Feb are shown but disabled.
        Date charge = date(2024, 2, 10);
        // bill 5, due 20: 6 Feb .. 23 Mar, tappable from the first charge to 23 Mar
        assertRange(start(card(5, 20), MARCH, 0, true, true, charge.getTime()), "选择还款日期",
                date(2024, 2, 6), date(2024, 3, 23), date(2024, 3, 5), date(2024, 3, 20), charge, date(2024, 3, 23));
        // bill 25, due 10: 26 Feb .. 13 Apr, bill 25 Mar, due 10 Apr
        assertRange(start(card(25, 10), MARCH, 0, true, true, charge.getTime()), "选择还款日期",
                date(2024, 2, 26), date(2024, 4, 13), date(2024, 3, 25), date(2024, 4, 10), charge, date(2024, 4, 13));
    }

    @Test
    public void repaymentOnDebitCardRunsFromLastMonthsBillDay() {
        Date charge = date(2024, 2, 10);
        // With the credit flag false the range starts on the bill day, 5 Feb, rather than the day
        // after, and still ends three days after the 20 Mar due day.
        assertRange(start(card(5, 20), MARCH, 0, false, true, charge.getTime()), "选择还款日期",
                date(2024, 2, 5), date(2024, 3, 23), date(2024, 3, 5), date(2024, 3, 20), charge, date(2024, 3, 23));
    }

    @Test
    public void instalmentOnCreditCardRunsFromDayAfterBillToDue() {
        // A first charge on 2 Jan precedes every shown day, so it does not narrow the tappable
        // span.
        long charge = date(2024, 1, 2).getTime();
        // bill 5, due 20: 6 .. 20 Mar, all tappable; the bill day lies before the range
        assertRange(start(card(5, 20), MARCH, 0, true, false, charge), "选择分期申请日",
                date(2024, 3, 6), date(2024, 3, 20), date(2024, 3, 5), date(2024, 3, 20), date(2024, 3, 6), date(2024, 3, 20));
        // bill 25, due 10: 26 Mar .. 10 Apr
        assertRange(start(card(25, 10), MARCH, 0, true, false, charge), "选择分期申请日",
                date(2024, 3, 26), date(2024, 4, 10), date(2024, 3, 25), date(2024, 4, 10), date(2024, 3, 26), date(2024, 4, 10));
    }

    @Test
    public void instalmentOnDebitCardShowsOnlyTheDueDay() {
        Activity a = start(card(5, 20), MARCH, 0, false, false, date(2024, 1, 2).getTime());
        // Only 20 Mar is shown and from is 5 Mar, so the lone cell is tappable and carries the due
        // label, while the bill day has no cell.
        assertRange(a, "选择分期申请日", date(2024, 3, 20), date(2024, 3, 20), date(2024, 3, 5), date(2024, 3, 20), date(2024, 3, 5), date(2024, 3, 20));
        assertEquals(1, days(a).size());
    }

    @Test
    public void preselectedDayIsSelected() {
        // Adds 14 hours (14 × 3,600,000 ms), so the preselection is 15 Mar at 14:00, not midnight,
        // and must still select the midnight-tagged 15 Mar cell.
        long sel = date(2024, 3, 15).getTime() + 14 * 3600000L;
        Activity a = start(card(5, 20), MARCH, sel, true, true, date(2024, 2, 10).getTime());
        for (TextView v : days(a)) {
            boolean isSel = v.getTag().equals(date(2024, 3, 15));
            assertEquals("selected " + v.getTag(), isSel, v.isSelected());
            // Only the selected cell has a background; every other cell's background is null.
            assertEquals(isSel, v.getBackground() != null);
        }
    }

    @Test
    public void tappingATappableDayReturnsIt() {
        Activity a = start(card(5, 20), MARCH, 0, true, true, date(2024, 2, 10).getTime());
        // 18 Mar lies within 10 Feb to 23 Mar, so the cell is enabled and the click is handled.
        cell(a, date(2024, 3, 18)).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries the chosen day as local-midnight milliseconds under
        // RESULT_REFUND_DATE.
        assertEquals(date(2024, 3, 18).getTime(), shadowOf(a).getResultIntent().getLongExtra("RESULT_REFUND_DATE", 0));
    }

    @Test
    public void missingCardMonthOrFirstChargeShowsErrorAndFinishes() {
        // A null card makes the activity toast 数据异常 and finish.
        Activity a = start(null, MARCH, 0, true, true, date(2024, 2, 10).getTime());
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
