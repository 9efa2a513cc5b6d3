/*
 * Reads a credit card's repayment records and the charge that books one. Each repayment query
 * starts from cardRepayments, which filters by user and card, leaves out rows whose operatortype
 * is 2 and orders by apply date. Callers add their own clause and call and(n) to join every
 * pending clause. Each public method wraps its query in a Single that runs when subscribed.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.DateUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class CreditRepaymentService {

    /** The card's live repayments, oldest applied first; the caller ands the three clauses with its own. */
    private static Where<CreditRepayment, String> cardRepayments(Context context, String userId, String fundId)
            throws SQLException {
        // The where() chain leaves three pending clauses. A caller that adds one more needs
        // and(4); a caller with none needs and(3).
        return DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder().orderBy("capplydate", true)
                .where().eq("cuserid", userId).eq("ccardid", fundId).ne("operatortype", 2);
    }

    /** The repayments of that statement month. */
    public Single<List<CreditRepayment>> getMonthRepayments(final Context context, final String userId,
                                                            final String fundId, final Date month) {
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                // The range covers the whole calendar month that month falls in. It runs from
                // midnight on day 1 to one millisecond before the next month's first midnight, so
                // a 31-day month ends at day 31, 23:59:59.999.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(month);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                DateUtils.clearTime(calendar);
                Date start = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                // SQL between includes both ends, which is why the end was moved back one
                // millisecond.
                return cardRepayments(context, userId, fundId).between("crepaymentmonth", start, calendar.getTime()).and(4).query();
            }
        });
    }

    /**
     * The first repayment applied within that statement month, by the close-day rule of
     * StatisticsService; empty when there is none.
     */
    public Single<DataResult<CreditRepayment>> getMonthRepayment(final Context context, final String userId,
                                                                 final String fundId, final Date month) {
        return Single.fromCallable(new Callable<DataResult<CreditRepayment>>() {
            @Override
            public DataResult<CreditRepayment> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                // The card's bill settings feed statementMonth below, which decides the statement
                // each apply date belongs to.
                CreditExtra creditExtra = helper.getCreditDao().queryBuilder().where().eq("cfundid", fundId).queryForFirst();
                // isCredit is true only when the account's parent fund id is "3". It decides
                // whether the bill day itself closes the statement.
                boolean isCredit = "3".equals(helper.getFundAccountDao().queryForId(fundId).getParent().getFundId());
                String statement = DateUtils.format(month, "yyyy-MM");
                // Repayments come oldest applied first, so the earliest one whose apply date maps
                // to the asked statement month wins. For example, with bill day 10 and a
                // day-before close (closeDay 9), an apply date on the 12th maps to the next
                // month's statement.
                for (CreditRepayment repayment : cardRepayments(context, userId, fundId).and(3).query()) {
                    if (statement.equals(StatisticsService.statementMonth(creditExtra, isCredit, repayment.getApplyDate()))) {
                        return DataResult.of(repayment);
                    }
                }
                // No match gives an empty result, not an error.
                return DataResult.of(null);
            }
        });
    }

    /** The live charge of the account that records the repayment. */
    public Single<DataResult<UserCharge>> getRepaymentCharge(final Context context, final String fundId,
                                                             final String repaymentId) {
        return Single.fromCallable(new Callable<DataResult<UserCharge>>() {
            @Override
            public DataResult<UserCharge> call() throws Exception {
                // The charge is found by the repayment's id in cid and must sit on the given
                // account. and(3) joins the id, account and operatortype clauses.
                return DataResult.of(DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                        .eq("cid", repaymentId).eq("ifunsid", fundId).ne("operatortype", 2).and(3).queryForFirst());
            }
        });
    }
}
