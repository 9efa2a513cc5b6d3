package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class StatisticsService {

    /**
     * The statement month "yyyy-MM" of a charge or repayment on that date. A statement closes on
     * the bill day when the card counts that day in the bill (a credit card with billDateInBill
     * set), else the day before it; later dates go to the next month.
     */
    static String statementMonth(CreditExtra creditExtra, boolean isCredit, Date date) {
        int closeDay = isCredit && creditExtra.getBillDateInBill() != 0
                ? creditExtra.getBillDate() : creditExtra.getBillDate() - 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (calendar.get(Calendar.DAY_OF_MONTH) > Math.min(closeDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
        }
        return DateUtils.format(calendar.getTime(), "yyyy-MM");
    }

    /**
     * The card's live charges summed per statement month (see statementMonth), newest month
     * first. The month is not used: every month is given.
     */
    public Single<List<MonthTotalData>> getCreditMonthStatistics(final Context context, final CreditExtra creditExtra,
                                                                 final Date month, final boolean isCredit) {
        return Single.fromCallable(new Callable<List<MonthTotalData>>() {
            @Override
            public List<MonthTotalData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                Map<String, Integer> types = FundAccountService.billTypes(helper);
                Map<String, MonthTotalData> months = new TreeMap<>(Collections.<String>reverseOrder());
                for (UserCharge charge : helper.getUserChargeDao().queryBuilder().where()
                        .eq("ifunsid", creditExtra.getFundAccount().getFundId()).ne("operatortype", 2).and(2).query()) {
                    String key = statementMonth(creditExtra, isCredit, charge.getDate());
                    MonthTotalData data = months.get(key);
                    if (data == null) {
                        data = new MonthTotalData(key);
                        months.put(key, data);
                    }
                    Integer type = types.get(charge.getBillId());
                    if (type != null && type == 0) {
                        data.income += charge.getMoney();
                    } else {
                        data.expense += charge.getMoney();
                    }
                }
                return new ArrayList<>(months.values());
            }
        });
    }
}
