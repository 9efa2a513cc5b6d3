/*
 * Works out account balances and per-period income and expense totals from the charge table. Both
 * public methods read through DBHelper inside a Single and skip rows whose operatortype is 2.
 * getFundAccounts sums all of a user's charges per account in one grouped SQL query.
 * getFundStatistics loads one account's charges and classifies each with the map that billTypes
 * builds; StatisticsService uses that map too.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class FundAccountService {

    /** The bill types: 0 income, 1 expense. */
    static Map<String, Integer> billTypes(DBHelper helper) throws Exception {
        Map<String, Integer> types = new HashMap<>();
        // Raw results come back as strings, so itype is parsed. A non-numeric itype throws
        // NumberFormatException and fails the caller's Single. If a cbillid repeats, the map keeps
        // the last row's type.
        GenericRawResults<String[]> rows = helper.getUserChargeDao().queryRaw("select cbillid, itype from bk_bill_type");
        for (String[] row : rows) {
            types.put(row[0], Integer.parseInt(row[1]));
        }
        return types;
    }

    /** The user's live accounts in their order, each with its balance: income adds, expense subtracts. */
    public Single<List<Account>> getFundAccounts(final Context context, final String userId) {
        return Single.fromCallable(new Callable<List<Account>>() {
            @Override
            public List<Account> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                Map<String, Double> balances = new HashMap<>();
                // The SQL signs each amount by bill type: itype 0 adds and any other type
                // subtracts. The inner join drops charges whose bill id is not in bk_bill_type.
                // For example, charges of 100 (type 0) and 30 (type 1) give a balance of 70.
                GenericRawResults<String[]> rows = helper.getUserChargeDao().queryRaw(
                        "select c.ifunsid, sum(case when b.itype = 0 then c.imoney else -c.imoney end)"
                                + " from bk_user_charge c join bk_bill_type b on c.ibillid = b.cbillid"
                                + " where c.cuserid = ? and c.operatortype <> 2 group by c.ifunsid", userId);
                for (String[] row : rows) {
                    balances.put(row[0], Double.parseDouble(row[1]));
                }
                List<FundAccount> fundAccounts = helper.getFundAccountDao().queryBuilder().orderBy("iorder", true)
                        .where().eq("cuserid", userId).ne("operatortype", 2).and(2).query();
                List<Account> accounts = new ArrayList<>();
                for (FundAccount fundAccount : fundAccounts) {
                    // An account with no charges has no entry in balances, so it starts at 0.
                    Double money = balances.get(fundAccount.getFundId());
                    accounts.add(new Account(fundAccount, money == null ? 0 : money));
                }
                return accounts;
            }
        });
    }

    /** The account's live charges from the start of start's day to the end of end's day: expense at index 0, income at 1. */
    public Single<double[]> getFundStatistics(final Context context, final String fundId, final Date start, final Date end) {
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                Map<String, Integer> types = billTypes(helper);
                double[] stats = new double[2];
                // from is midnight at the start of start's day. to is one millisecond before the
                // midnight after end's day, because between includes both ends.
                Calendar from = Calendar.getInstance();
                from.setTime(start);
                DateUtils.clearTime(from);
                Calendar to = Calendar.getInstance();
                to.setTime(end);
                DateUtils.clearTime(to);
                to.add(Calendar.DAY_OF_MONTH, 1);
                to.add(Calendar.MILLISECOND, -1);
                for (UserCharge charge : helper.getUserChargeDao().queryBuilder().where().eq("ifunsid", fundId)
                        .ne("operatortype", 2).between("cbilldate", from.getTime(), to.getTime()).and(3).query()) {
                    Integer type = types.get(charge.getBillId());
                    // Type 0 goes to index 1 as income. Every other type, including a bill id
                    // missing from the map, counts as expense at index 0. For example, charges of
                    // 50 (type 0) and 20 (type 1) give {20, 50}.
                    stats[type != null && type == 0 ? 1 : 0] += charge.getMoney();
                }
                return stats;
            }
        });
    }
}
