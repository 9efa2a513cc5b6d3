package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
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

    /** The card's live repayments in the month of the given date on the given column, oldest applied first. */
    private static QueryBuilder<CreditRepayment, String> monthQuery(Context context, String userId, String fundId,
                                                                    Date date, String column) throws SQLException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        DateUtils.clearTime(calendar);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        QueryBuilder<CreditRepayment, String> builder = DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder();
        builder.orderBy("capplydate", true).where().eq("cuserid", userId).eq("ccardid", fundId)
                .ne("operatortype", 2).between(column, start, calendar.getTime()).and(4);
        return builder;
    }

    /** The repayments of that statement month. */
    public Single<List<CreditRepayment>> getMonthRepayments(final Context context, final String userId,
                                                            final String fundId, final Date month) {
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                return monthQuery(context, userId, fundId, month, "crepaymentmonth").query();
            }
        });
    }

    /** The repayment applied within that month; empty when there is none. */
    public Single<DataResult<CreditRepayment>> getMonthRepayment(final Context context, final String userId,
                                                                 final String fundId, final Date month) {
        return Single.fromCallable(new Callable<DataResult<CreditRepayment>>() {
            @Override
            public DataResult<CreditRepayment> call() throws Exception {
                return DataResult.of(monthQuery(context, userId, fundId, month, "capplydate").queryForFirst());
            }
        });
    }

    /** The live charge of the account that records the repayment. */
    public Single<DataResult<UserCharge>> getRepaymentCharge(final Context context, final String fundId,
                                                             final String repaymentId) {
        return Single.fromCallable(new Callable<DataResult<UserCharge>>() {
            @Override
            public DataResult<UserCharge> call() throws Exception {
                return DataResult.of(DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                        .eq("cid", repaymentId).eq("ifunsid", fundId).ne("operatortype", 2).and(3).queryForFirst());
            }
        });
    }
}
