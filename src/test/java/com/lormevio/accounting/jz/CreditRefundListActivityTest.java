/*
 * Drives the credit card repayment list screen under Robolectric with a fresh card for each test,
 * with bill day 10 and due day 25 under parent account "3". seed() writes spending charges under
 * bill 28 and repayments, and each repayment also gets a bill-27 charge whose cid is the repayment
 * id. start() then opens the screen with the intent from newIntent. The tests wait for the
 * expandable list to fill and build group and child views straight from its adapter to check each
 * statement month's state, icon, total and date. They also check that a tap opens
 * CreditRefundActivity with the right charge id or expands the month, and cover the empty hint,
 * missing extras and closing on an account change.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestUtil;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CreditRefundListActivityTest {

    private DBHelper db;
    private String user;
    private FundAccount card;
    private CreditExtra extra;

    @Before
    public void setUp() throws Exception {
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        user = JZApp.getCurrentUserId();
        card = new FundAccount(UUID.randomUUID().toString());
        card.setUserId(user);
        card.setParent(new FundAccount("3"));
        db.getFundAccountDao().create(card);
        extra = new CreditExtra(card, user);
        extra.setBillDate(10);
        extra.setPaymentDueDate(25);
        db.getCreditDao().create(extra);
    }

    @After
    public void tearDown() {
        // The tap test installs a global RxJava error handler; resetting it keeps the handler from
        // leaking into later tests.
        RxJavaPlugins.reset();
    }

    /** Day of the month monthsFromNow months from the current one. */
    private static Date day(int monthsFromNow, int day) {
        Calendar c = Calendar.getInstance();
        DateUtils.clearTime(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        c.set(Calendar.DAY_OF_MONTH, day);
        // For example, day(-2, 5) is the 5th of the month two months back, at midnight.
        return c.getTime();
    }

    /**
     * cid is null for plain spending. A repayment passes its id, which ties the charge to that
     * repayment.
     */
    private String charge(String bill, double money, Date date, String cid) throws Exception {
        UserCharge c = new UserCharge(UUID.randomUUID().toString());
        c.setUserId(user);
        c.setBillId(bill);
        c.setFundAccount(card);
        c.setMoney(money);
        c.setDate(date);
        c.setCid(cid);
        db.getUserChargeDao().create(c);
        return c.getChargeId();
    }

    /**
     * The repayment belongs to the statement month given by the offset, stored as its 1st day,
     * while applied is the day it was paid. Returns the id of the matching charge, which is what
     * the screen hands on when it opens the repayment.
     */
    private String repay(String id, double money, int month, Date applied, String memo) throws Exception {
        db.getCreditRepaymentDao().create(new CreditRepayment(id, user, card.getFundId(), money, day(month, 1), applied, memo));
        return charge("27", money, applied, id);
    }

    /**
     * Statement months (bill day 10): -6 no repayment, -4 partly repaid twice (inside and after
     * its period), -2 fully repaid once between bill day and due day, +1 unbilled.
     */
    private String[] seed() throws Exception {
        charge("28", 70, day(-6, 5), null);
        charge("28", 1000, day(-4, 5), null);
        // 300 + 200 = 500 repaid against 1000 spent, so this month shows as partly repaid with a
        // total of 500.00.
        String a = repay("a", 300, -4, day(-4, 7), "一");
        String b = repay("b", 200, -4, day(-3, 6), "二");
        charge("28", 400, day(-2, 5), null);
        // Repays the whole 400 spent that month.
        String c = repay("c", 400, -2, day(-2, 20), "全额");
        charge("28", 50, day(1, 5), null);
        // Repayment "d" for month +1 is paid this month and has no charge row; it still makes the
        // unbilled group with a total of 100.00.
        db.getCreditRepaymentDao().create(new CreditRepayment("d", user, card.getFundId(), 100, day(1, 1), day(0, 1), null));
        return new String[]{a, b, c};
    }

    private CreditRefundListActivity start() {
        return Robolectric.buildActivity(CreditRefundListActivity.class,
                CreditRefundListActivity.newIntent(RuntimeEnvironment.getApplication(), extra, card)).setup().get();
    }

    private ExpandableListView loadedList(CreditRefundListActivity activity) throws Exception {
        ExpandableListView list = activity.findViewById(R.id.refund_list);
        // Groups appear only after the background load finishes.
        TestUtil.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    private static View group(ExpandableListView list, int position) {
        // A view is built from the adapter with no view to reuse, so it can be read without any
        // layout pass.
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A field that is not visible reads as null, so the asserts can check both that it is
        // absent and what it says.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertGroup(View row, int month, String state, int icon, String countMemo, String money, String date) {
        // The title is the month as year and month followed by the state text. The icon is
        // compared by the resource id its drawable was created from.
        assertEquals(DateUtils.format(day(month, 1), "yyyy年MM月") + state, text(row, R.id.bill_month));
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.bill_state)).getDrawable()).getCreatedFromResId());
        assertEquals(countMemo, text(row, R.id.bill_count_memo));
        assertEquals(money, text(row, R.id.bill_money));
        assertEquals(date, text(row, R.id.bill_date));
    }

    private static String opened(ShadowActivity shadow) throws Exception {
        Intent[] next = new Intent[1];
        // Polls until a started activity has been recorded; getNextStartedActivity also removes
        // it, so each intent is read only once.
        TestUtil.waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(CreditRefundActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0].getStringExtra(CreditRefundActivity.CHARGE_ID_KEY);
    }

    @Test
    public void onlyMonthsWithRepaymentsShowAGroupWithStateTotalAndDate() throws Exception {
        seed();
        ExpandableListView list = loadedList(start());
        // Month -6 has spending but no repayment, so it has no group. The groups run newest first:
        // +1, -2, -4.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // The unbilled month shows no count memo and labels its date with the day "d" was paid.
        assertGroup(group(list, 0), 1, "未出账单", R.drawable.ic_bill_not_expire, null, "100.00",
                "还款日期： " + DateUtils.toDateString(day(0, 1)));
        // A single repayment shows its own memo instead of a count, plus the date the bill was
        // paid off.
        assertGroup(group(list, 1), -2, "已出账单", R.drawable.ic_bill_all_refund, "全额", "400.00",
                "还清日期： " + DateUtils.toDateString(day(-2, 20)));
        // Two repayments show a record count and no date, because the month was not fully repaid.
        assertGroup(group(list, 2), -4, "已出账单", R.drawable.ic_bill_part_refund, "2条记录", "500.00", null);
    }

    @Test
    public void noRepaymentShowsTheEmptyHint() throws Exception {
        charge("28", 70, day(-2, 5), null);
        CreditRefundListActivity activity = start();
        TestUtil.waitFor(() -> activity.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.refund_list).getVisibility());
    }

    @Test
    public void tapsOpenTheRepaymentOrExpandTheMonth() throws Exception {
        String[] ids = seed();
        CreditRefundListActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        ExpandableListView list = loadedList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // Tapping a month with one repayment opens that repayment directly instead of expanding
        // the month.
        list.performItemClick(group(list, 1), 1, adapter.getGroupId(1));
        assertEquals(ids[2], opened(shadow));

        // A month with two repayments expands instead of opening one.
        list.performItemClick(group(list, 2), 2, adapter.getGroupId(2));
        assertTrue(list.isGroupExpanded(2));
        assertEquals(2, adapter.getChildrenCount(2));
        // Children are ordered newest first, so "b", paid in month -3, comes before "a".
        View newest = adapter.getChildView(2, 0, false, null, list);
        assertEquals(DateUtils.toDateString(day(-3, 6)), text(newest, R.id.bill_date));
        assertEquals("二", text(newest, R.id.bill_memo));
        assertEquals("200.00", text(newest, R.id.bill_money));
        assertEquals("一", text(adapter.getChildView(2, 1, true, null, list), R.id.bill_memo));
        // A child click needs the flat position in the list, not the group and child indexes.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        list.performItemClick(newest, flat, adapter.getChildId(2, 0));
        assertEquals(ids[1], opened(shadow));

        Throwable[] unhandled = new Throwable[1];
        // Records any error that reaches RxJava's global handler while the unbilled month is
        // tapped.
        RxJavaPlugins.setErrorHandler(e -> unhandled[0] = e);
        list.performItemClick(group(list, 0), 0, adapter.getGroupId(0));
        TestUtil.settle();
        // Repayment "d" has no charge, so the tap opens nothing, and no error goes unhandled.
        assertNull(shadow.getNextStartedActivity());
        assertNull(unhandled[0]);
    }

    @Test
    public void missingExtrasToastAndFinish() {
        // The intent carries no card or account extras.
        CreditRefundListActivity activity = Robolectric.buildActivity(CreditRefundListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreditRefundListActivity.class)).setup().get();
        // The screen shows a data-error toast and finishes itself during setup.
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountChangeClosesTheScreen() {
        CreditRefundListActivity activity = start();
        // The account change event is posted on the app's event bus, and the screen is expected to
        // finish before post returns, since the assert does not wait.
        JZApp.getEBus().post(new AccountChangedEvent2(0, card));
        assertTrue(activity.isFinishing());
    }
}
