/*
 * Builds every service once, eagerly, inside a lazily created process-wide singleton, and returns
 * the same instances from each getter. The single SyncService is passed twice to the credit extra
 * repository's constructor, since it implements both VersionProvider and SyncRunner, and
 * getSyncService returns that same object.
 */
package com.lormevio.accounting.service;

import com.lormevio.accounting.data.credit.CreditExtraRepositoryImpl;
import com.lormevio.accounting.sync.SyncService;

/**
 * Creates each service once and hands it out.
 */
public class DataProvider {

    private static DataProvider instance;

    /**
     * This field must be declared before creditExtraService, because field initializers run in
     * declaration order. A later declaration would pass null to the repository.
     */
    private final SyncService syncService = new SyncService();
    private final CreditExtraRepository creditExtraService = new CreditExtraRepositoryImpl(syncService, syncService);
    private final CreditRepaymentService creditRepaymentService = new CreditRepaymentService();
    private final StatisticsService statisticsService = new StatisticsService();
    private final FundAccountService fundAccountService = new FundAccountService();
    private final UserExtraService userExtraService = new UserExtraService();
    private final LoginService loginService = new LoginService();
    private final UserService userService = new UserService();

    /**
     * synchronized stops two threads from each building an instance on first use. Every later call
     * returns the first instance.
     */
    public static synchronized DataProvider getInstance() {
        if (instance == null) {
            instance = new DataProvider();
        }
        return instance;
    }

    public CreditExtraRepository getCreditExtraService() {
        return creditExtraService;
    }

    public CreditRepaymentService getCreditRepaymentService() {
        return creditRepaymentService;
    }

    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    public FundAccountService getFundAccountService() {
        return fundAccountService;
    }

    public UserExtraService getUserExtraService() {
        return userExtraService;
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public UserService getUserService() {
        return userService;
    }

    public SyncService getSyncService() {
        return syncService;
    }
}
