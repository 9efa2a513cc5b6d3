/*
 * Exercises the credit card repository against the Robolectric database as the current user. It
 * covers saving a card together with its account, reminder and opening-balance charge; refusing a
 * name that a live account already uses; looking cards up by account and by reminder;
 * soft-deleting a card and everything tied to it; and the sync support through version queries,
 * merging and per-user deletion. Cards are built by card() under parent account "3" with bill day
 * 5 and due day 20. Version checks compare against the sync service's maximum version read before
 * the action, so each save or delete is expected to stamp its rows with exactly one new version.
 */
package com.lormevio.accounting.data.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.CreditExtraRepository;
import com.lormevio.accounting.service.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreditExtraRepositoryTest {

    private Context context;
    private DBHelper db;
    private CreditExtraRepository repository;
    private String userId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(context);
        repository = DataProvider.getInstance().getCreditExtraService();
        userId = JZApp.getCurrentUserId();
    }

    /**
     * Builds an unsaved card together with its unsaved fund account. Passing a null reminder gives
     * a card with no reminder.
     */
    private CreditExtra card(String fundId, String name, Remind remind) {
        FundAccount account = new FundAccount(fundId);
        account.setAccountName(name);
        account.setUserId(userId);
        account.setParent(new FundAccount("3"));
        CreditExtra extra = new CreditExtra(account, userId);
        extra.setBillDate(5);
        extra.setPaymentDueDate(20);
        extra.setRemind(remind);
        return extra;
    }

    /**
     * Blocks on the sync service for the highest version among the user's rows; used as the
     * baseline for the version checks.
     */
    private long maxVersion() {
        return DataProvider.getInstance().getSyncService().getMaxVersion(context, userId).blockingGet();
    }

    /**
     * Binds id to the single placeholder and returns the query's one numeric result.
     */
    private long value(String sql, String id) throws Exception {
        return db.getUserChargeDao().queryRawValue(sql, id);
    }

    /**
     * Returns "billId money version" from the first charge row of the fund. Each card here gets
     * one charge, so the first row is that card's charge.
     */
    private String charge(String fundId) throws Exception {
        String[] row = db.getUserChargeDao().queryRaw(
                "select ibillid, imoney, iversion from bk_user_charge where ifunsid = ?", fundId).getFirstResult();
        return row[0] + " " + row[1] + " " + row[2];
    }

    @Test
    public void saveStampsRowsOrdersNewAccountAndWritesBalanceCharge() throws Exception {
        long version = maxVersion();
        Remind remind = new Remind("r1");
        remind.setUserId(userId);
        // A last-remind date is set so the test can see that the save clears it.
        remind.setLastRemindDate(new Date());
        // A successful save returns a positive count. A balance of -120.5 is expected to be
        // written as a bill-28 charge of 120.5.
        assertTrue(repository.saveCreditExtra(context, card("c1", "招行", remind), -120.5, true).blockingGet() > 0);
        FundAccount saved = db.getFundAccountDao().queryForId("c1");
        // The test expects the first new account to get order 4.
        assertEquals(4, saved.getOrder());
        // The account row and the credit row share one new version for the whole save.
        assertEquals(version + 1, value("select iversion from bk_fund_info where cfundid = ?", "c1"));
        assertEquals(version + 1, value("select iversion from bk_user_credit where ccardid = ?", "c1"));
        assertNull(db.getRemindDao().queryForId("r1").getLastRemindDate());
        // The charge is stamped with the same version as the account and credit rows.
        assertEquals("28 120.5 " + (version + 1), charge("c1"));

        // A second save takes the next version. A zero balance is expected to produce a bill-27
        // charge of 0.
        repository.saveCreditExtra(context, card("c2", "建行", null), 0, true).blockingGet();
        assertEquals("27 0 " + (version + 2), charge("c2"));

        // saved again with another reminder: the old one is marked deleted, the order stays
        repository.saveCreditExtra(context, card("c1", "招行", new Remind("r2")), 0, false).blockingGet();
        assertEquals(2, db.getRemindDao().queryForId("r1").getOperationType());
        // Saving an existing card again keeps the order given when it was first saved.
        assertEquals(4, db.getFundAccountDao().queryForId("c1").getOrder());
    }

    @Test
    public void saveRefusesAnotherLiveAccountsName() throws Exception {
        long accounts = db.getFundAccountDao().countOf();
        // The name matches one of the guest's default accounts, so the save returns -1.
        assertEquals(-1, (int) repository.saveCreditExtra(context, card("c1", "现金", null), 10, true).blockingGet());
        // Neither the account count nor the credit count changes, so a refused save writes
        // nothing.
        assertEquals(accounts, db.getFundAccountDao().countOf());
        assertEquals(0, db.getCreditDao().countOf());
    }

    @Test
    public void getsLiveCreditByFundIdAndByRemind() throws Exception {
        // Before any save, the lookup gives an empty result rather than an error.
        assertFalse(repository.getCreditByFundId(context, "c1").blockingGet().isPresent());
        Remind remind = new Remind("r1");
        repository.saveCreditExtra(context, card("c1", "招行", remind), 0, false).blockingGet();
        assertEquals("c1", repository.getCreditByFundId(context, "c1").blockingGet().get().getFundAccount().getFundId());
        assertEquals("c1", repository.getCreditExtraByRemind(context, remind).blockingGet().get().getFundAccount().getFundId());
        // A null reminder gives an empty result instead of failing.
        assertFalse(repository.getCreditExtraByRemind(context, null).blockingGet().isPresent());

        // Raw SQL marks every credit row with operation type 2, after which both lookups skip the
        // card, so they return live rows only.
        db.getCreditDao().updateRaw("update bk_user_credit set operatortype = 2");
        assertFalse(repository.getCreditByFundId(context, "c1").blockingGet().isPresent());
        assertFalse(repository.getCreditExtraByRemind(context, remind).blockingGet().isPresent());
    }

    @Test
    public void deleteMarksEverythingOfTheCardDeletedWithOneVersion() throws Exception {
        // A null card deletes nothing and returns 0.
        assertEquals(0, (int) repository.deleteCreditExtra(context, null).blockingGet());
        CreditExtra extra = card("c1", "招行", new Remind("r1"));
        repository.saveCreditExtra(context, extra, 50, true).blockingGet();
        // Two period configs are inserted directly for the card, one with state 1 and one with
        // state 0; only the first is expected to be touched.
        String config = "insert into bk_charge_period_config (iconfigid, cuserid, ifunsid, istate, operatortype, iversion)"
                + " values (?, ?, 'c1', ?, 0, 0)";
        db.getAutoConfigDao().executeRaw(config, "a1", userId, "1");
        db.getAutoConfigDao().executeRaw(config, "a2", userId, "0");
        // A repayment row for the card, so the delete has one to mark.
        db.getCreditRepaymentDao().create(new CreditRepayment("p1", userId, "c1", 20, new Date(), new Date(), null));
        // The card is listed among the user extra's fund ids next to an unrelated id "x".
        JZApp.getCurrentUser().getUserExtra().setFundIds(Arrays.asList("c1", "x"));
        long version = maxVersion();

        // reminder, account, credit, one active config, one repayment, one charge
        assertEquals(6, (int) repository.deleteCreditExtra(context, extra).blockingGet());
        assertEquals(2, db.getRemindDao().queryForId("r1").getOperationType());
        assertEquals(2, value("select operatortype from bk_fund_info where cfundid = ?", "c1"));
        assertEquals(version + 1, value("select iversion from bk_user_credit where ccardid = ?", "c1"));
        // The config with state 1 gets the delete's version, while the one with state 0 keeps
        // operation type 0.
        assertEquals(version + 1, value("select iversion from bk_charge_period_config where iconfigid = ?", "a1"));
        assertEquals(0, value("select operatortype from bk_charge_period_config where iconfigid = ?", "a2"));
        // The repayment and the charge get the same single version as the credit row.
        assertEquals(version + 1, value("select iversion from bk_credit_repayment where crepaymentid = ?", "p1"));
        assertEquals(2, value("select operatortype from bk_user_charge where ifunsid = ?", "c1"));
        assertEquals(version + 1, value("select iversion from bk_user_charge where ifunsid = ?", "c1"));
        // The list is read back from the database, so the removal of "c1" must have been saved,
        // not only changed in memory.
        assertEquals(Arrays.asList("x"), db.getUserExtraDao().queryForId(userId).getFundIds());
    }

    @Test
    public void findsUpdatedRowsMergesAndDeletesByUser() throws Exception {
        repository.saveCreditExtra(context, card("c1", "招行", null), 0, false).blockingGet();
        // The version the save stamped on the credit row.
        long version = value("select iversion from bk_user_credit where ccardid = ?", "c1");
        User user = JZApp.getCurrentUser();
        // The lookup is strictly greater-than: one below the stamped version finds the card, and
        // the stamped version itself finds nothing.
        assertEquals(1, repository.findCreditExtrasUpdatedAfter(context, user, version - 1).size());
        assertEquals(0, repository.findCreditExtrasUpdatedAfter(context, user, version).size());

        CreditExtra newer = card("c1", "招行", null);
        // An update time a minute ahead makes the incoming row newer than the local one. The
        // changed bill day of 9 shows that it replaced the local row.
        newer.setUpdateTime(new Date(System.currentTimeMillis() + 60000));
        newer.setVersion(3);
        newer.setBillDate(9);
        // "c9" is not in the local database, so the merge should insert it.
        CreditExtra unknown = card("c9", "中行", null);
        unknown.setUpdateTime(new Date());
        // The merge reads an iterator of incoming rows and returns true when they were applied.
        assertTrue(repository.mergeCreditExtras(context, Arrays.asList(newer, unknown).iterator(), version - 1, 100));
        List<CreditExtra> rows = db.getCreditDao().queryBuilder().orderBy("ccardid", true).query();
        assertEquals(9, rows.get(0).getBillDate());
        assertEquals("c9", rows.get(1).getFundAccount().getFundId());
        // A CreditExtra with no fields set makes the merge return false.
        assertFalse(repository.mergeCreditExtras(context, Arrays.asList(new CreditExtra()).iterator(), 0, 100));

        // Removes both "c1" and "c9", so the count is 2 and the table ends up empty.
        assertEquals(2, repository.deleteCreditExtrasByUser(context, user));
        assertEquals(0, db.getCreditDao().countOf());
    }
}
