/*
 * Declares the store of credit card extra data. Sync reads the rows above an anchor version and
 * merges the server's rows back. The other calls load, save or delete one card's extra as a
 * Single, and one deletes a user's rows.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.DataResult;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import io.reactivex.Single;

/**
 * The store of credit cards' extra data.
 */
public interface CreditExtraRepository {

    /**
     * SyncService passes its stored anchor here, then refreshes each returned row's account and
     * sends the rows to the server.
     */
    List<CreditExtra> findCreditExtrasUpdatedAfter(Context context, User user, long anchorVersion) throws SQLException;

    /**
     * SyncService treats false as a failed sync and returns before moving its anchor, so the same
     * rows go out again next time.
     */
    boolean mergeCreditExtras(Context context, Iterator<CreditExtra> extras, long anchorVersion, long mergeVersion);

    Single<DataResult<CreditExtra>> getCreditByFundId(Context context, String fundId);

    Single<Integer> saveCreditExtra(Context context, CreditExtra creditExtra, double money, boolean autoCreateConsume);

    Single<Integer> deleteCreditExtra(Context context, CreditExtra creditExtra);

    Single<DataResult<CreditExtra>> getCreditExtraByRemind(Context context, Remind remind);

    int deleteCreditExtrasByUser(Context context, User user);
}
