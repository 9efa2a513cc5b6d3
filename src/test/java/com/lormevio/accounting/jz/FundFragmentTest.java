/*
 * Robolectric tests of the account list shown in MainActivity, with data written straight through
 * the DBHelper DAOs. setUp loads the current user's fund accounts and charges 1000 to the first
 * and 300 to the third. It also creates a credit record on the third account whose bill and due
 * days are today. start launches MainActivity and waits until the list holds the expected number
 * of rows. Tests then click header views and check texts, icons and the UserExtra row saved for
 * the user. One test instead calls FundFragment.createBillInfoFlowable directly under a mocked
 * Calendar clock.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestUtil;
import com.lormevio.accounting.data.CreditBillInfo;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FundFragmentTest {

    private Application app;
    private DBHelper db;
    /**
     * The current user's fund accounts in service order; indices 0, 1 and 2 are the rows the tests
     * expect as 现金, 储蓄卡 and 信用卡.
     */
    private List<Account> accounts;
    /**
     * Set by start and read by every view helper, so start must run before them.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(app);
        // blockingGet waits for the service's result, so the accounts are known before any charge
        // is written.
        accounts = DataProvider.getInstance().getFundAccountService().getFundAccounts(app, JZApp.getCurrentUserId()).blockingGet();
        // Both charges are dated now, and the totals in the tests follow from them; for instance,
        // the net of 700.00 is 1,000.00 − 300.00.
        charge(accounts.get(0).getFundAccount(), "27", 1000, new Date());
        charge(accounts.get(2).getFundAccount(), "28", 300, new Date());
        // Bill day and due day are today, so today's charges make the current bill.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The credit record belongs to the third account and is stored before any test starts
        // MainActivity.
        CreditExtra card = new CreditExtra(accounts.get(2).getFundAccount(), JZApp.getCurrentUserId());
        card.setBillDate(today);
        card.setPaymentDueDate(today);
        db.getCreditDao().create(card);
    }

    private void charge(FundAccount account, String billId, double money, Date date) throws Exception {
        // The id joins the fund id, billId and amount, so 300 with billId 28 ends in "28300.0";
        // another charge with the same account, billId and amount would reuse that id, while the
        // later 150.5 charge gets its own.
        UserCharge charge = new UserCharge(account.getFundId() + billId + money);
        charge.setUserId(JZApp.getCurrentUserId());
        charge.setFundAccount(account);
        charge.setBillId(billId);
        charge.setMoney(money);
        charge.setDate(date);
        db.getUserChargeDao().create(charge);
    }

    private void start(final int rows) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the list shows exactly rows children and then settles, so the assertions see
        // the finished list.
        TestUtil.waitFor(() -> rows().getChildCount() == rows);
        TestUtil.settle();
    }

    private ViewGroup rows() {
        // The rows sit in the first child of R.id.account_list, not in it directly.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.account_list)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        TestUtil.settle();
    }

    private UserExtra savedExtra() throws Exception {
        return db.getUserExtraDao().queryForId(JZApp.getCurrentUserId());
    }

    private int imageRes(int id) {
        // getCreatedFromResId reports the resource a drawable was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsAccountsWithBalancesTotalsAndCreditBill() throws Exception {
        Calendar earlyOnBillDay = Calendar.getInstance();
        DateUtils.clearTime(earlyOnBillDay);
        earlyOnBillDay.set(Calendar.MINUTE, 5);
        // A charge at 00:05 on the bill day still falls in the current bill. The card then shows
        // −300 − 150.50 = −450.50, the net is 1,000 − 450.50 = 549.50, assets are 1,000.00 and
        // debt is 450.50.
        charge(accounts.get(2).getFundAccount(), "28", 150.5, earlyOnBillDay.getTime());
        start(3);
        // The seven texts are the three name and balance pairs plus the card's bill line.
        TestUtil.waitFor(() -> TestUtil.visibleTexts(rows()).size() == 7);
        List<String> texts = TestUtil.visibleTexts(rows());
        assertEquals(Arrays.asList("现金", "1,000.00", "储蓄卡", "0.00", "信用卡", "-450.50"), texts.subList(0, 6));
        assertTrue(texts.get(6), texts.get(6).endsWith("支出450.50  收入0.00"));
        assertEquals("549.50", text(R.id.head_money));
        assertEquals("1,000.00", text(R.id.tv_means_money));
        assertEquals("450.50", text(R.id.tv_debt_money));
    }

    @Test
    public void inJanuaryABillFromLastDecemberCountsThatDecember() throws Exception {
        // The mocked clock reads noon on 10 Jan 2031; each getInstance call returns a fresh clone,
        // so code that changes its Calendar does not move the clock for later calls.
        Calendar now = new GregorianCalendar(2031, Calendar.JANUARY, 10, 12, 0);
        charge(accounts.get(2).getFundAccount(), "28", 80, new GregorianCalendar(2030, Calendar.DECEMBER, 25).getTime());
        CreditExtra card = new CreditExtra(accounts.get(2).getFundAccount(), JZApp.getCurrentUserId());
        card.setBillDate(20);
        card.setPaymentDueDate(15);
        CreditBillInfo info;
        // CALLS_REAL_METHODS keeps every other Calendar static real. blockingFirst runs inside the
        // try, so the mock is active while the flowable computes. Closing the mock restores the
        // real clock for other tests.
        try (MockedStatic<Calendar> clock = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
            clock.when(Calendar::getInstance).thenAnswer(i -> now.clone());
            info = FundFragment.createBillInfoFlowable(app, card, true).blockingFirst();
        }
        // With bill day 20 and the charge on 25 Dec 2030, the bill must be reported as month 12
        // with the single 80 expense.
        assertEquals(12, info.getMonth());
        assertEquals(80, info.getExpense(), 0.001);
    }

    @Test
    public void eyeHidesAndShowsAmountsAndIsSaved() throws Exception {
        start(3);
        click(R.id.money_on_off);
        // With the eye closed, every amount, the list's included, is masked as six asterisks; the
        // icon switches and isFundEyeOpen false is saved.
        assertEquals("******", text(R.id.head_money));
        assertEquals("******", text(R.id.tv_debt_money));
        assertTrue(TestUtil.visibleTexts(rows()).contains("******"));
        assertEquals(R.drawable.ic_eye_close, imageRes(R.id.money_on_off));
        assertFalse(savedExtra().isFundEyeOpen());
        click(R.id.money_on_off);
        // Reopened, the net shows 700.00, which is 1,000 less the 300 card charge from setUp.
        assertEquals("700.00", text(R.id.head_money));
        assertTrue(savedExtra().isFundEyeOpen());
    }

    @Test
    public void tabsFilterHighlightAndAreSaved() throws Exception {
        start(3);
        // The debt tab leaves only the card row, colours its label text_third and saves fundShow
        // 1. The assets tab saves 2 and shows the other two rows, and the total area shows all
        // three.
        click(R.id.ll_debt);
        assertEquals(Arrays.asList("信用卡"), TestUtil.visibleTexts(rows()).subList(0, 1));
        assertEquals(1, rows().getChildCount());
        assertEquals(app.getColor(R.color.text_third), ((TextView) activity.findViewById(R.id.name_debt)).getCurrentTextColor());
        assertEquals(1, savedExtra().getFundShow());
        click(R.id.ll_means);
        assertEquals(2, rows().getChildCount());
        assertEquals(2, savedExtra().getFundShow());
        click(R.id.rl_left_money);
        assertEquals(3, rows().getChildCount());
    }

    @Test
    public void debtTabWithoutDebtsFallsBackToAll() throws Exception {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // Only the two non-card accounts are chosen while fundShow is 1, and the update is written
        // before start so MainActivity reads it.
        extra.setFundIds(Arrays.asList(accounts.get(0).getFundId(), accounts.get(1).getFundId()));
        extra.setFundShow(1);
        db.getUserExtraDao().update(extra);
        start(2);
        // With no debt account chosen, fundShow 0 is saved and the header sums the two shown
        // accounts: 1,000.00 + 0.00.
        assertEquals(0, savedExtra().getFundShow());
        assertEquals("2个账户:  1,000.00", text(R.id.tv_fund_type));
    }

    @Test
    public void collapseHidesRowsAndIsSaved() throws Exception {
        start(3);
        // Collapsing empties the list, saves isFundExpend false, swaps the icon and shows the
        // count of all three accounts in the header.
        click(R.id.btn_fund_state);
        assertEquals(0, rows().getChildCount());
        assertFalse(savedExtra().isFundExpend());
        assertEquals(R.drawable.ic_fund_state_close, imageRes(R.id.btn_fund_state));
        assertEquals("全部账户(3)", text(R.id.tv_fund_type));
        click(R.id.btn_fund_state);
        assertEquals(3, rows().getChildCount());
        assertEquals(R.drawable.ic_fund_state_open, imageRes(R.id.btn_fund_state));
    }

    @Test
    public void selectionPopupKeepsTheChosenAccounts() throws Exception {
        start(3);
        click(R.id.tv_fund_type);
        // The latest popup is the account chooser opened by the header click.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.fund_list);
        ImageView selAll = popup.getContentView().findViewById(R.id.ic_sel_all);
        assertEquals(R.drawable.ic_book_edit_sel, shadowOf(selAll.getDrawable()).getCreatedFromResId());
        // All accounts start selected; the select-all toggle clears them, and rows 0 and 1 are
        // then picked again.
        popup.getContentView().findViewById(R.id.sel_all).performClick();
        assertEquals(R.drawable.ic_book_edit_nol, shadowOf(selAll.getDrawable()).getCreatedFromResId());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // The selection is checked after dismiss and settle: two rows, the ids saved in list
        // order, and totals without the card's debt.
        popup.dismiss();
        TestUtil.settle();
        assertEquals(Arrays.asList("现金", "1,000.00", "储蓄卡", "0.00"), TestUtil.visibleTexts(rows()));
        assertEquals(Arrays.asList(accounts.get(0).getFundId(), accounts.get(1).getFundId()), savedExtra().getFundIds());
        assertEquals("1,000.00", text(R.id.head_money));
        assertEquals("0.00", text(R.id.tv_debt_money));
    }

    @Test
    public void helpTransferAndAddButtons() throws Exception {
        start(3);
        // The help popup's content view is itself a TextView holding the formula.
        click(R.id.iv_shuoming);
        assertEquals("净资产=资产总额-负债总额",
                ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText().toString());
        click(R.id.btn_transform);
        // getNextStartedActivity removes each intent it returns, so each check sees the screen
        // started by the click just before it.
        assertEquals(AddFundTransferActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.add_account);
        assertEquals(FundAccountTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideShowsOnceToUnregisteredUser() throws Exception {
        start(3);
        // The first start shows the guide dialog and sets mIsFirstIn_1.3 to false; after reset
        // clears the recorded dialog, a second start shows none.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fund_guide));
        assertFalse(PrefsUtils.getBoolean(app, "mIsFirstIn_1.3"));
        ShadowDialog.reset();
        start(3);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newAccountEventAddsItToShownIdsAndList() throws Exception {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // Only the first account is chosen and saved before start, so the list begins with one
        // row.
        extra.setFundIds(Arrays.asList(accounts.get(0).getFundId()));
        db.getUserExtraDao().update(extra);
        start(1);
        FundAccount added = new FundAccount("new");
        added.setAccountName("支付宝");
        added.setUserId(JZApp.getCurrentUserId());
        added.setParent(new FundAccount("2"));
        added.setOrder(9);
        db.getFundAccountDao().create(added);
        // Posting AccountChangedEvent2 with the new account adds its row and appends its id after
        // the chosen one.
        JZApp.getEBus().post(new AccountChangedEvent2(0, added));
        TestUtil.waitFor(() -> rows().getChildCount() == 2);
        assertTrue(TestUtil.visibleTexts(rows()).contains("支付宝"));
        assertEquals(Arrays.asList(accounts.get(0).getFundId(), "new"), savedExtra().getFundIds());

        // With 现金 and 储蓄卡 hidden and more rows than fit, the new account is scrolled into view.
        List<String> chosen = new ArrayList<>(Arrays.asList(accounts.get(2).getFundId()));
        // Eight more accounts, plus the card and the new one, make ten rows, more than fit, so the
        // list has to scroll.
        for (int i = 0; i < 8; i++) {
            chosen.add("more" + i);
            FundAccount more = new FundAccount("more" + i);
            more.setUserId(JZApp.getCurrentUserId());
            more.setParent(new FundAccount("2"));
            more.setOrder(5);
            db.getFundAccountDao().create(more);
        }
        // The ids are set on the current user's UserExtra object, with no DAO update, before the
        // event is posted again.
        extra.setFundIds(chosen);
        JZApp.getEBus().post(new AccountChangedEvent2(0, added));
        TestUtil.waitFor(() -> rows().getChildCount() == 10);
        TestUtil.settle();
        View list = activity.findViewById(R.id.account_list);
        View row = rows().getChildAt(9);
        assertTrue(TestUtil.visibleTexts(row).contains("支付宝"));
        assertTrue(list.getScrollY() > 0);
        // Row 9, the last, holds the new account; the list has scrolled, and the row's top and
        // bottom both lie inside the visible window.
        assertTrue(row.getTop() >= list.getScrollY() && row.getBottom() <= list.getScrollY() + list.getHeight());
    }
}
