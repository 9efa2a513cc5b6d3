package com.lormevio.accounting.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.SyncStateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SyncData;
import com.lormevio.accounting.service.CreditExtraRepository;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.service.SyncRunner;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.ErrorLogger;
import com.lormevio.accounting.utils.PrefsUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Syncs the user's credit rows with the server, and hands out the user's max row version.
 * The anchor is the version up to which the server's rows are merged.
 */
public class SyncService implements VersionProvider, SyncRunner {

    private static final long MIN_INTERVAL_MS = 60 * 1000;
    private static final ErrorLogger logger = new ErrorLogger("SyncService");
    private static volatile String syncUserId;

    /** Max iversion of the user's rows, at least the sync anchor; 0 when it has none and no anchor. */
    @Override
    public Single<Long> getMaxVersion(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                String sql = "select max(v) from (";
                String[] tables = {"bk_fund_info", "bk_user_credit", "bk_user_remind", "bk_charge_period_config",
                        "bk_user_charge", "bk_credit_repayment"};
                String[] args = new String[tables.length];
                for (int i = 0; i < tables.length; i++) {
                    sql += (i == 0 ? "" : " union all ") + "select max(iversion) v from " + tables[i] + " where cuserid = ?";
                    args[i] = userId;
                }
                // Never below the anchor: rows at or under it are taken as on the server already.
                return Math.max(DBHelper.getInstance(context).getUserDao().queryRawValue(sql + ")", args),
                        PrefsUtils.getLong(context, "syncAnchor_" + userId));
            }
        });
    }

    /** When the user's last sync finished; empty before any. */
    public Single<DataResult<Date>> getLastSyncTime(final Context context, final String userId) {
        return Single.fromCallable(new Callable<DataResult<Date>>() {
            @Override
            public DataResult<Date> call() throws Exception {
                long time = PrefsUtils.getLong(context, "lastSyncTime_" + userId);
                return time == 0 ? DataResult.<Date>empty() : DataResult.of(new Date(time));
            }
        });
    }

    /**
     * Syncs in the background and posts SyncStateEvent with the outcome. Without force a sync is
     * skipped when the last one finished less than a minute ago.
     */
    public static void startSync(Context context, boolean force, final String userId) {
        final Context appContext = context.getApplicationContext();
        if (!force && System.currentTimeMillis() - PrefsUtils.getLong(appContext, "lastSyncTime_" + userId) < MIN_INTERVAL_MS) {
            return;
        }
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sync(appContext, userId);
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                postState(userId, success);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("sync failed", throwable);
                postState(userId, false);
            }
        });
    }

    /** Makes the user the one whose sync results are posted; a sync still running for another user is not. */
    public static void prepareSync(String userId) {
        syncUserId = userId;
    }

    private static void postState(String userId, boolean success) {
        if (syncUserId == null || syncUserId.equals(userId)) {
            JZApp.getEBus().post(new SyncStateEvent(new User(userId), success));
        }
    }

    private static boolean sync(Context context, String userId) throws Exception {
        String anchorKey = "syncAnchor_" + userId;
        long anchor = PrefsUtils.getLong(context, anchorKey);
        CreditExtraRepository repository = DataProvider.getInstance().getCreditExtraService();
        List<CreditExtra> rows = repository.findCreditExtrasUpdatedAfter(context, new User(userId), anchor);
        Dao<FundAccount, String> fundDao = DBHelper.getInstance(context).getFundAccountDao();
        for (CreditExtra row : rows) {
            fundDao.refresh(row.getFundAccount()); // each row goes out with its account
        }
        ApiResponse<SyncData> response = JZApp.getJzNetApi()
                .syncCredit(userId, anchor, JZApp.getGson().toJson(rows)).blockingGet();
        if (!response.isSuccess()) {
            logger.d("sync refused: " + response.getDesc());
            return false;
        }
        SyncData data = response.getResult();
        if (!repository.mergeCreditExtras(context, data.getRows().iterator(), anchor, data.getVersion())) {
            return false;
        }
        for (CreditExtra row : data.getRows()) {
            fundDao.createIfNotExists(row.getFundAccount()); // a card synced from another install
        }
        // Local rows were moved to version + 1 by the merge and are on the server already.
        PrefsUtils.putLong(context, anchorKey, data.getVersion() + 1);
        PrefsUtils.putLong(context, "lastSyncTime_" + userId, System.currentTimeMillis());
        return true;
    }
}
