/*
 * Opens the app's SQLite database through ORMLite, creates every table on first run and hands out
 * typed DAOs. One helper is kept per application context and is obtained through getInstance,
 * since the constructor is private. Each helper owns one write lock, which callers such as
 * GenerateDefaultUserData hold around multi-step writes.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's database. Writers that span several statements take {@link #getWriteLock()}.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "jz.db";
    private static final int DB_VERSION = 1;
    /**
     * Every table onCreate creates, in this order.
     */
    private static final Class<?>[] TABLES = {User.class, UserExtra.class, FundAccount.class, CreditExtra.class,
            Remind.class, AutoConfig.class, UserCharge.class, CreditRepayment.class, BillType.class};

    private static DBHelper instance;
    private static Context instanceContext;

    /**
     * Belongs to this instance, so a replaced helper brings a new lock, and holders of the old
     * lock do not exclude new writers.
     */
    private final Lock writeLock = new ReentrantLock();

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** One helper per application; a new application (a new start) gets a new one. */
    public static synchronized DBHelper getInstance(Context context) {
        // Application contexts are compared by identity. A different one closes the old helper and
        // clears ORMLite's DAO cache, so no DAO bound to the closed connection is handed out
        // again.
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            if (instance != null) {
                instance.close();
                DaoManager.clearCache();
            }
            instance = new DBHelper(appContext);
            instanceContext = appContext;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
            Dao<BillType, String> billDao = getDao(BillType.class);
            billDao.create(new BillType("27", "余额变更", 0));
            billDao.create(new BillType("28", "余额变更", 1));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Lock getWriteLock() {
        return writeLock;
    }

    /**
     * OrmLite's getDao caches each DAO, so these getters can be called repeatedly.
     */
    public Dao<User, String> getUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        return getDao(UserExtra.class);
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        return getDao(FundAccount.class);
    }

    public Dao<CreditExtra, String> getCreditDao() throws SQLException {
        return getDao(CreditExtra.class);
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        return getDao(Remind.class);
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        return getDao(AutoConfig.class);
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        return getDao(UserCharge.class);
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        return getDao(CreditRepayment.class);
    }
}
