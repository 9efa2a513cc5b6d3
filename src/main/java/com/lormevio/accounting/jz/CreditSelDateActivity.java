/*
 * Lets the user pick either a repayment date or an instalment application date, then returns it to
 * the caller. The caller passes a CreditExtra, a month, an optional current selection, two flags
 * and a first-charge date through newIntent. initViews derives six dates for CreditPayDatePicker
 * from the bill day and the payment-due day. It chooses among five layouts by repayment versus
 * application, by the credit flag and, for credit accounts, by whether the bill day falls on or
 * before the due day. The picked date goes back in milliseconds under RESULT_DATE_KEY with
 * RESULT_OK.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.ui.CreditPayDatePicker;

import java.util.Calendar;
import java.util.Date;

public class CreditSelDateActivity extends BaseActivity {

    /**
     * Extra keys written by newIntent and read by initViews; the two must stay in sync.
     */
    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String MONTH_KEY = "PARAM_MONTH";
    public static final String SEL_DATE_KEY = "PARAM_SEL_DATE";
    public static final String IS_CREDIT_KEY = "PARAM_IS_CREDIT";
    public static final String IS_CREDIT_REFUND_KEY = "PARAM_IS_CREDIT_REFUND";
    public static final String FIRST_CHARGE_DATE_KEY = "PARAM_FIRST_CHARGE_DATE";

    public static final String RESULT_DATE_KEY = "RESULT_REFUND_DATE";

    /**
     * month, selDate and firstChargeDate are epoch milliseconds. If month or firstChargeDate is
     * zero, or creditExtra is null, the screen shows an error and closes. A zero selDate means no
     * preselection.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, long month, long selDate, boolean isCredit, boolean isCreditRefund, long firstChargeDate) {
        Intent intent = new Intent(context, CreditSelDateActivity.class);
        intent.putExtra(CREDIT_EXTRA_KEY, creditExtra);
        intent.putExtra(MONTH_KEY, month);
        intent.putExtra(SEL_DATE_KEY, selDate);
        intent.putExtra(IS_CREDIT_KEY, isCredit);
        intent.putExtra(IS_CREDIT_REFUND_KEY, isCreditRefund);
        intent.putExtra(FIRST_CHARGE_DATE_KEY, firstChargeDate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_sel_date);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The refund flag picks the title here and the branch below.
        boolean isRepayment = getIntent().getBooleanExtra(IS_CREDIT_REFUND_KEY, false);
        if (isRepayment) {
            setTitle("选择还款日期");
        } else {
            setTitle("选择分期申请日");
        }

        CreditPayDatePicker datePicker = (CreditPayDatePicker) findViewById(R.id.date_picker);

        Intent intent = getIntent();
        CreditExtra creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
        long month = intent.getLongExtra(MONTH_KEY, 0);
        boolean isCreditAccount = intent.getBooleanExtra(IS_CREDIT_KEY, false);
        long firstChargeDate = intent.getLongExtra(FIRST_CHARGE_DATE_KEY, 0);

        if (creditExtra != null && month != 0 && firstChargeDate != 0) {
            Date d = new Date(month);
            Date firstChargeD = new Date(firstChargeDate);
            // Both values are days of the month. With the default lenient Calendar, a day past the
            // month's end rolls forward; for example, due day 30 plus 3 in April gives 3 May.
            int bill = creditExtra.getBillDate(), repayment = creditExtra.getPaymentDueDate();
            Calendar billCalendar = Calendar.getInstance(), repaymentCalendar = Calendar.getInstance(), tempCalendar = Calendar.getInstance();
            if (isRepayment) //还款
            {
                if (isCreditAccount)//信用卡
                {
                    // Example with d on 15 Mar, bill day 5 and due day 25: bd is 5 Mar, rpd is 25
                    // Mar, the first argument is 6 Feb, and the second and sixth are 28 Mar. bd
                    // and rpd are captured before the due+3 shift because repaymentCalendar is
                    // reused.
                    if (bill <= repayment) {
                        repaymentCalendar.setTime(d);
                        billCalendar.setTime(repaymentCalendar.getTime());
                        billCalendar.add(Calendar.MONTH, -1);
                        repaymentCalendar.set(Calendar.DATE, bill);
                        Date bd = repaymentCalendar.getTime();
                        repaymentCalendar.set(Calendar.DATE, repayment);
                        Date rpd = repaymentCalendar.getTime();
                        billCalendar.set(Calendar.DATE, bill + 1);
                        repaymentCalendar.set(Calendar.DATE, repayment + 3);
                        datePicker.setDateMsg(billCalendar.getTime(), repaymentCalendar.getTime(), bd, rpd, firstChargeD, repaymentCalendar.getTime());

                    } else {
                        // The bill day falls after the due day, so the due date moves into the
                        // next month. Example with d on 15 Mar, bill day 20 and due day 8: bd is
                        // 20 Mar, rpd is 8 Apr, the first argument is 21 Feb, and the second and
                        // sixth are 11 Apr.
                        tempCalendar.setTime(d);
                        billCalendar.setTime(tempCalendar.getTime());
                        billCalendar.add(Calendar.MONTH, -1);
                        repaymentCalendar.setTime(tempCalendar.getTime());
                        repaymentCalendar.add(Calendar.MONTH, 1);
                        tempCalendar.set(Calendar.DATE, bill);
                        Date bd = tempCalendar.getTime();
                        repaymentCalendar.set(Calendar.DATE, repayment);
                        Date rpd = repaymentCalendar.getTime();
                        billCalendar.set(Calendar.DATE, bill + 1);
                        repaymentCalendar.set(Calendar.DATE, repayment + 3);
                        datePicker.setDateMsg(billCalendar.getTime(), repaymentCalendar.getTime(), bd, rpd, firstChargeD, repaymentCalendar.getTime());
                    }
                } else//储蓄卡
                {
                    // Example with d on 15 Mar, bill day 5 and due day 25: the first argument is 5
                    // Feb, cd is 5 Mar, rpd is 25 Mar, and the second and sixth are 28 Mar.
                    billCalendar.setTime(d);
                    billCalendar.add(Calendar.MONTH, -1);
                    billCalendar.set(Calendar.DATE, bill);
                    repaymentCalendar.setTime(billCalendar.getTime());
                    repaymentCalendar.add(Calendar.MONTH, 1);
                    repaymentCalendar.set(Calendar.DATE, bill);
                    Date cd = repaymentCalendar.getTime();
                    repaymentCalendar.set(Calendar.DATE, repayment);
                    Date rpd = repaymentCalendar.getTime();
                    repaymentCalendar.set(Calendar.DATE, repayment + 3);
                    datePicker.setDateMsg(billCalendar.getTime(), repaymentCalendar.getTime(), cd, rpd, firstChargeD, repaymentCalendar.getTime());
                }
            } else//申请
            {
                if (isCreditAccount)//信用卡
                {
                    // Application case with bill day ≤ due day: bd and rpd fall in d's month, and
                    // es is one day after bd. Example with bill day 5 and due day 25 in March: 5
                    // Mar, 25 Mar and 6 Mar; the second argument is null.
                    if (bill <= repayment) {
                        billCalendar.setTime(d);
                        billCalendar.set(Calendar.DATE, bill);
                        Date bd = billCalendar.getTime();
                        billCalendar.set(Calendar.DATE, repayment);
                        Date rpd = billCalendar.getTime();
                        billCalendar.setTime(bd);
                        billCalendar.add(Calendar.DATE, 1);
                        Date es = billCalendar.getTime();
                        datePicker.setDateMsg(billCalendar.getTime(), null, bd, rpd, es, rpd);
                    } else {
                        // rpd is taken in the month after d. Example with bill day 20 and due day
                        // 8, d in March: bd is 20 Mar, es is 21 Mar, and rpd (also the second
                        // argument) is 8 Apr.
                        billCalendar.setTime(d);
                        billCalendar.set(Calendar.DATE, bill);
                        Date bd = billCalendar.getTime();
                        tempCalendar.setTime(d);
                        tempCalendar.add(Calendar.MONTH, 1);
                        tempCalendar.set(Calendar.DATE, repayment);
                        Date rpd = tempCalendar.getTime();
                        billCalendar.setTime(bd);
                        billCalendar.add(Calendar.DATE, 1);
                        Date es = billCalendar.getTime();
                        datePicker.setDateMsg(billCalendar.getTime(), tempCalendar.getTime(), bd, rpd, es, rpd);
                    }
                } else//储蓄卡
                {
                    // billCalendar is left on the due day, so the first argument equals rpd.
                    billCalendar.setTime(d);
                    billCalendar.set(Calendar.DATE, bill);
                    Date bd = billCalendar.getTime();
                    billCalendar.set(Calendar.DATE, repayment);
                    Date rpd = billCalendar.getTime();
                    // Example with bill day 5 and due day 25, d in March: bd is 5 Mar, and it is
                    // also passed fifth; rpd is 25 Mar, and it is also passed sixth.
                    datePicker.setDateMsg(billCalendar.getTime(), null, bd, rpd, bd, rpd);
                }
            }
            // The caller's previous selection is applied only when non-zero, after setDateMsg has
            // received the dates.
            if (intent.getLongExtra(SEL_DATE_KEY, 0) != 0)
                datePicker.setSelDate(new Date(intent.getLongExtra(SEL_DATE_KEY, 0)));

            // Sends the picked date back as milliseconds and closes the screen; the caller reads
            // it under RESULT_DATE_KEY.
            datePicker.setOnDatePickerListener(new CreditPayDatePicker.OnDatePickerListener() {
                @Override
                public void onDatePicked(Date date) {
                    Intent data = new Intent();
                    data.putExtra(RESULT_DATE_KEY, date.getTime());
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } else {
            // Reached when creditExtra is missing, or when month or firstChargeDate is zero.
            showToast("数据异常");
            finish();
            return;
        }
    }
}
