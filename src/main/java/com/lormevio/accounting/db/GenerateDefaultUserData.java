/*
 * Creates the three starter accounts for the current user unless that user already has an account
 * row. It holds the database write lock across the check and the inserts, so two callers cannot
 * both find none and insert twice.
 */
package com.lormevio.accounting.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.jz.JZApp;

import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

/**
 * Gives the current user the default accounts, once.
 */
public class GenerateDefaultUserData {

    /**
     * Each pair is the type id used as the parent, then the display name.
     */
    private static final String[][] DEFAULT_ACCOUNTS = {{"1", "现金"}, {"2", "储蓄卡"}, {"3", "信用卡"}};

    public static void upgradeV12FundAccountData(Context context) {
        DBHelper helper = DBHelper.getInstance(context);
        String userId = JZApp.getCurrentUserId();
        helper.getWriteLock().lock();
        try {
            Dao<FundAccount, String> dao = helper.getFundAccountDao();
            // Made once: a user that has ever had an account row keeps what it has.
            if (dao.queryBuilder().where().eq("cuserid", userId).countOf() > 0) {
                return;
            }
            Date now = new Date();
            for (int i = 0; i < DEFAULT_ACCOUNTS.length; i++) {
                // Fresh random ids, so each user gets separate rows.
                FundAccount account = new FundAccount(UUID.randomUUID().toString());
                account.setAccountName(DEFAULT_ACCOUNTS[i][1]);
                account.setParent(new FundAccount(DEFAULT_ACCOUNTS[i][0]));
                account.setUserId(userId);
                account.setOrder(i + 1);
                account.setOperationType(0);
                account.setVersion(1);
                account.setUpdateTime(now);
                dao.create(account);
            }
        } catch (SQLException e) {
            // The finally block releases the lock on every path, including the early return.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }
    }
}
