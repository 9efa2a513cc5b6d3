/*
 * Stores and syncs credit-card details (CreditExtra) together with their linked fund account,
 * reminder, auto-config and charge rows through ORMLite DAOs taken from the shared DBHelper. Every
 * write path first takes the helper's write lock and then opens a transaction, and it releases the
 * lock in a finally block after the transaction has finished. Local saves and deletes stamp every
 * touched row with one more than the user's current max version from VersionProvider. The merge
 * path is used by sync. It moves local changes newer than the anchor past the merged version, then
 * applies incoming rows when their write time is newer. Deletion sets operation type 2 and keeps
 * the row, and the read queries here skip rows with that value.
 */
package com.lormevio.accounting.data.credit;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.CreditExtraRepository;
import com.lormevio.accounting.service.SyncRunner;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.utils.DataResult;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.utils.ErrorLogger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

public class CreditExtraRepositoryImpl implements CreditExtraRepository {

    /**
     * Receives debug messages for failed merges and for duplicate credit rows found by fund id.
     */
    private ErrorLogger logger = new ErrorLogger();
    private SyncRunner syncRunner;

    /**
     * Supplies the user's current max version; saves and deletes stamp their rows with that value
     * plus one.
     */
    private VersionProvider versionProvider;

    public CreditExtraRepositoryImpl(VersionProvider versionProvider, SyncRunner syncRunner) {
        this.versionProvider = versionProvider;
        this.syncRunner = syncRunner;
    }

    @Override
    public List<CreditExtra> findCreditExtrasUpdatedAfter(Context context, User user, long anchorVersion) throws SQLException {
        Dao<CreditExtra, String> dao = DBHelper.getInstance(context).getCreditDao();
        QueryBuilder<CreditExtra, String> builder = dao.queryBuilder();
        builder.where().gt("iversion", anchorVersion)
                .eq("cuserid", user.getUserId())
                .and(2);
        return builder.query();
    }

    /**
     * 该方法线程安全
     *
     * @param context       上下文对象
     * @param extras        数据集合
     * @param anchorVersion 原始版本
     * @param mergeVersion  合并之后的版本
     * @return 合并是否成功
     */
    @Override
    public boolean mergeCreditExtras(Context context, final Iterator<CreditExtra> extras, final long anchorVersion,
                                     final long mergeVersion) {
        // Takes the write lock before opening the transaction, so other writers in this class wait
        // until the whole merge has committed or rolled back.
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        final Lock writeLock = helper.getWriteLock();
        writeLock.lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<CreditExtra, String> creditDao = (JZDao<CreditExtra, String>) helper.getCreditDao();
                    // Moves every local row edited after the anchor past the merged version, so
                    // that, for example, anchor 10 and merge 20 turn a local row at version 12
                    // into 21. This update carries no user filter.
                    UpdateBuilder<CreditExtra, String> updateBuilder = creditDao.updateBuilder();
                    updateBuilder.updateColumnValue("iversion", mergeVersion + 1);
                    updateBuilder.where().gt("iversion", anchorVersion);
                    updateBuilder.update();
                    // A reusable prepared query that loads only ccardid and cwritedate. It is
                    // rebound with each incoming row's fund id, so the rows it returns are used
                    // only for their write time.
                    JZFastQuery<CreditExtra> query = creditDao.fastQuery()
                            .selectColumns("ccardid")
                            .selectColumns("cwritedate")
                            .where()
                            .eq("ccardid", JZWhere.ARG)
                            .build();
                    while (extras.hasNext()) {
                        CreditExtra extra = extras.next();
                        // The incoming row's fund id is bound as the value for ccardid.
                        CreditExtra localCredit = query.bindArgs(extra.getFundAccount().getFundId()).queryForFirst();
                        if (localCredit == null) {
                            creditDao.create(extra);
                        } else if (localCredit.getUpdateTime().getTime() < extra.getUpdateTime().getTime()) {
                            creditDao.update(extra);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            // A failed transaction is rolled back, logged and reported as false. The lock is still
            // released in the finally block.
            logger.d("mergeCreditExtra failed", e);
        } finally {
            writeLock.unlock();
        }
        return false;
    }

    @Override
    public Single<DataResult<CreditExtra>> getCreditByFundId(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        // The query runs only when the Single is subscribed, and it runs again for each
        // subscriber.
        return Single.create(new SingleOnSubscribe<DataResult<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<DataResult<CreditExtra>> e) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();
                    QueryBuilder<CreditExtra, String> queryBuilder = creditDao.queryBuilder();
                    // Excludes rows with operation type 2 and matches on cfundid; and(2) combines
                    // the two clauses.
                    queryBuilder.where()
                            .ne("operatortype", 2)
                            .eq("cfundid", fundId)
                            .and(2);
                    List<CreditExtra> creditExtras = queryBuilder.query();
                    if (creditExtras != null && creditExtras.size() > 0) {
                        // With no ordering, the first row is whichever the database returns first.
                        // Extra rows are only logged.
                        if (creditExtras.size() > 1) {
                            logger.d("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                        }
                        e.onSuccess(DataResult.of(creditExtras.get(0)));
                    } else {
                        // No matching row gives an empty DataResult rather than an error.
                        e.onSuccess(DataResult.empty());
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveCreditExtra(final Context context, final CreditExtra creditExtra,
                                       final double money, final boolean autoCreateConsume) {
        final Context appContext = context.getApplicationContext();
        // The version lookup runs first. The lock and transaction are entered only inside map,
        // once the version is known.
        return versionProvider.getMaxVersion(appContext, creditExtra.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return saveCreditExtraInTransaction(appContext, creditExtra, version, money, autoCreateConsume);
                } catch (SQLException e) {
                    // The SQLException is wrapped so that it reaches the subscriber as an error
                    // from the Single.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Returns -1 if the name clashes with another fund account; otherwise it returns the total
     * number of rows changed across every table written.
     */
    private int saveCreditExtraInTransaction(Context context, final CreditExtra creditExtra,
                                             final long version, final double money, final boolean autoCreateConsume)
            throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int result = 0;
                FundAccount fundAccount = creditExtra.getFundAccount();
                Remind remind = creditExtra.getRemind();

                Dao<FundAccount, String> fundDao = dbHelper.getFundAccountDao();
                QueryBuilder<FundAccount, String> whereBuilder = fundDao.queryBuilder();
                // Looks for another fund account of the same user that has the same name, a
                // different fund id and an operation type other than 2. Any such row makes the
                // save return -1 before anything is written.
                whereBuilder.where().eq("cacctname", fundAccount.getAccountName())
                        .eq("cuserid", creditExtra.getUserId())
                        .ne("cfundid", fundAccount.getFundId())
                        .ne("operatortype", 2)
                        .and(4);
                List<FundAccount> sameList = whereBuilder.query();
                if (sameList.size() > 0) {
                    return -1;
                }
                // The credit row is keyed by its fund account's id, so this lookup finds the
                // stored version of the card being saved.
                CreditExtra dbCredit = dbHelper.getCreditDao().queryForId(creditExtra.getFundAccount().getFundId());
                Date date = new Date();
                if (dbCredit != null) {
                    Remind dbRemind = dbCredit.getRemind();
                    // The old reminder is marked with operation type 2 only when it is still
                    // active and the new save drops it or replaces it with a different id.
                    // Re-saving the same reminder id leaves it to the createOrUpdate below.
                    if (dbRemind != null && dbRemind.getOperationType() != 2
                            && (remind == null || !dbRemind.getRemindId().equals(remind.getRemindId()))) {
                        dbRemind.setOperationType(2);
                        dbRemind.setVersion(version + 1);
                        dbRemind.setUpdateTime(date);
                        result += dbHelper.getRemindDao().update(dbRemind);
                    }
                }
                if (remind != null) {
                    remind.setUpdateTime(date);
                    remind.setVersion(version + 1);
                    remind.setOperationType(1);
                    // The last remind date is cleared each time the reminder is saved.
                    remind.setLastRemindDate(null);
                    result += dbHelper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
                }
                // One Date and one version (max plus one, so 41 becomes 42) are shared by every
                // row written in this transaction.
                creditExtra.setUpdateTime(date);
                creditExtra.setVersion(version + 1);
                creditExtra.setOperationType(1);
                result += dbHelper.getCreditDao().createOrUpdate(creditExtra).getNumLinesChanged();
                FundAccount dbFundAccount = dbHelper.getFundAccountDao().queryForId(fundAccount.getFundId());
                if (dbFundAccount != null) {
                    // An existing account keeps its stored order and ignores the incoming value.
                    fundAccount.setOrder(dbFundAccount.getOrder());
                } else {
                    // A new account goes after the user's others: if the current max iorder is 4,
                    // the new order is 5.
                    int maxOrder = (int) (dbHelper.getFundAccountDao().
                            queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?",
                                    creditExtra.getUserId()) + 1);
                    fundAccount.setOrder(maxOrder);
                }
                fundAccount.setOperationType(1);
                fundAccount.setVersion(version + 1);
                fundAccount.setUpdateTime(date);
                result += dbHelper.getFundAccountDao().createOrUpdate(fundAccount).getNumLinesChanged();
                if (autoCreateConsume) {
                    String chargeBillId;
                    // The sign of money picks one of two fixed bill ids, and zero takes the first.
                    // The amount itself is stored as an absolute value, so -50 is saved as 50 with
                    // bill id "28".
                    if (money >= 0) {
                        chargeBillId = "27";
                    } else {
                        chargeBillId = "28";
                    }
                    // Each auto-created charge gets a fresh random UUID as its id, so repeated
                    // saves add new charges rather than replacing one.
                    UserCharge charge = new UserCharge(UUID.randomUUID().toString());
                    charge.setBillId(chargeBillId);
                    charge.setOperationType(1);
                    charge.setVersion(version + 1);
                    charge.setUserId(fundAccount.getUserId());
                    charge.setDate(date);
                    charge.setType(10);
                    charge.setFundAccount(fundAccount);
                    charge.setMoney(Math.abs(money));
                    charge.setUpdateTime(date);
                    // The detail time keeps only hours and minutes of the same timestamp used for
                    // every other row.
                    charge.setDetailTime(DateUtils.format(date, "HH:mm"));
                    charge.setClientAddDate(date);
                    result += dbHelper.getUserChargeDao().create(charge);
                }
                return result;
            }
        });
    }

    @Override
    public Single<Integer> deleteCreditExtra(Context context, final CreditExtra creditExtra) {
        // A null argument completes at once with 0 and does not touch the database or the version
        // provider.
        if (creditExtra == null) {
            return Single.just(0);
        }
        final Context appContext = context.getApplicationContext();
        return versionProvider.getMaxVersion(appContext, creditExtra.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(appContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int result = 0;
                            Date date = new Date();
                            Remind remind = creditExtra.getRemind();
                            // The reminder is only modified in memory here. It is written after
                            // the account and credit fields are set, and only when one exists.
                            if (remind != null) {
                                remind.setOperationType(2);
                                remind.setUpdateTime(date);
                                remind.setVersion(version + 1);
                            }
                            // Reloads the fund account from the database by id, so the update
                            // below writes the stored row with only its operation type, time and
                            // version changed.
                            FundAccount fundAccount = instance.getFundAccountDao().
                                    queryForId(creditExtra.getFundAccount().getFundId());
                            fundAccount.setOperationType(2);
                            fundAccount.setUpdateTime(date);
                            fundAccount.setVersion(version + 1);
                            creditExtra.setOperationType(2);
                            creditExtra.setUpdateTime(date);
                            creditExtra.setVersion(version + 1);
                            if (remind != null) {
                                result += instance.getRemindDao().update(remind);
                            }
                            result += instance.getFundAccountDao().update(fundAccount);
                            result += instance.getCreditDao().update(creditExtra);
                            UpdateBuilder<AutoConfig, String> configUpdateBuilder =
                                    instance.getAutoConfigDao().updateBuilder();
                            configUpdateBuilder.updateColumnValue("operatortype", 2);
                            configUpdateBuilder.updateColumnValue("iversion", version + 1);
                            configUpdateBuilder.updateColumnValue("cwritedate", date);
                            // Only auto-config rows bound to this fund (column ifunsid) whose
                            // operation type is not 2 and whose istate is not 0 are marked; and(3)
                            // joins the three clauses.
                            configUpdateBuilder.where()
                                    .eq("ifunsid", fundAccount.getFundId())
                                    .ne("operatortype", 2)
                                    .ne("istate", 0)
                                    .and(3);
                            result += configUpdateBuilder.update();
                            // Further rows linked to the account are marked deleted with the same
                            // version, and the count returned is added to the result.
                            result += FundAccountRecordDeleter.markDeleted(instance, version + 1, fundAccount);
                            FundAccountCleaner.clean(instance, fundAccount);
                            // The charge-deletion SQL is kept as a string resource. Its
                            // placeholders are filled, in order, with version plus one, the
                            // formatted timestamp, the fund id and the user id.
                            String deleteFundChargeSql = appContext.getString(R.string.deleteFundAccountCharges);
                            // The timestamp is passed as text with milliseconds, formatted with
                            // the device's default locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                            String dateStr = sdf.format(date);
                            result += instance.getUserChargeDao().updateRaw(deleteFundChargeSql, String.valueOf(version + 1), dateStr,
                                    fundAccount.getFundId(), fundAccount.getUserId());
                            return result;
                        }
                    });
                } catch (Exception e) {
                    // Every failure, including SQLException, is rethrown unchecked so that the
                    // Single signals an error. The transaction has already rolled back by this
                    // point.
                    throw new RuntimeException(e);
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<DataResult<CreditExtra>> getCreditExtraByRemind(Context context, final Remind remind) {
        // A null reminder gives an empty result without building a query.
        if (remind == null) {
            return Single.just(DataResult.empty());
        }
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<DataResult<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<DataResult<CreditExtra>> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();
                    QueryBuilder<CreditExtra, String> creditQuery = creditDao.queryBuilder();
                    creditQuery.where().eq("cremindid", remind.getRemindId())
                            .ne("operatortype", 2)
                            .and(2);
                    // Ordering by cwritedate descending makes queryForFirst return the most
                    // recently written credit row that uses this reminder.
                    creditQuery.orderBy("cwritedate", false);
                    e.onSuccess(DataResult.of(creditQuery.queryForFirst()));
                } catch (SQLException exe) {
                    e.onError(exe);
                }
            }
        });
    }

    @Override
    public int deleteCreditExtrasByUser(Context context, User user) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<CreditExtra, String> dao = dbHelper.getCreditDao();
            DeleteBuilder<CreditExtra, String> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // -1 marks a failed delete, which is different from 0, meaning no rows matched.
        return -1;
    }
}
