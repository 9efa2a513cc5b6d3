/*
 * Runs the credit sync end to end through the app: a login on the login screen, a saved card,
 * forced syncs, and the SyncStateEvents collected from the bus. The first test uploads a card,
 * then deletes the local card, its fund account and the anchor, and checks that the next sync
 * brings all of them back. The second test syncs with no appId or token and expects a failed sync
 * that records no sync time. waitForSyncs polls the collected events, so each wait depends on the
 * subscription made in setUp.
 */
package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestUtil;
import com.lormevio.accounting.data.account.Account;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.SyncStateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.CreditExtraRepository;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.utils.PrefsUtils;
import com.lormevio.stub.JzStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.disposables.Disposable;

/** Issue 8: credit card sync with the stand-in, signed with the appId and accessToken of a real login. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private JzStubServer stub;
    private Application app;
    private final List<SyncStateEvent> events = new ArrayList<>();
    private Disposable subscription;

    @Before
    public void setUp() throws Exception {
        stub = JzStubServer.start(18080, new File("stubs/accounts.txt"));
        app = RuntimeEnvironment.getApplication();
        // This must subscribe before any sync starts, because a PublishSubject delivers only the
        // events posted after a subscription.
        subscription = JZApp.getEBus().toObservable().ofType(SyncStateEvent.class).subscribe(events::add);
    }

    @After
    public void tearDown() {
        // Without this, the subscription would keep receiving events posted later in the run.
        subscription.dispose();
        stub.stop();
    }

    @Test
    public void syncUploadsTheCardAndAFreshInstallGetsItBack() throws Exception {
        LoginsActivity activity = Robolectric.buildActivity(LoginsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_mobile)).setText("13900139000");
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("abc12345");
        activity.findViewById(R.id.btn_login).performClick();
        TestUtil.waitFor(() -> isMain(shadowOf(app).getNextStartedActivity()));
        String userId = JZApp.getCurrentUserId();
        assertEquals("u-1002", userId);
        // Counts are cumulative over the whole list: 1, 2 and 3 mean the login's sync and then
        // each forced sync.
        waitForSyncs(true, 1); // the sync the login starts

        CreditExtraRepository credits = DataProvider.getInstance().getCreditExtraService();
        CreditExtra card = newCard(userId);
        assertTrue(credits.saveCreditExtra(app, card, 0, false).blockingGet() > 0);
        // force is needed here because the login's sync has just set lastSyncTime, so startSync
        // would otherwise return within the one-minute gap.
        SyncService.startSync(app, true, userId);
        waitForSyncs(true, 2);
        assertTrue(DataProvider.getInstance().getSyncService().getLastSyncTime(app, userId).blockingGet().isPresent());

        // A fresh install: no local card, no card account and no anchor.
        assertEquals(1, credits.deleteCreditExtrasByUser(app, new User(userId)));
        DBHelper.getInstance(app).getFundAccountDao().deleteById(card.getFundAccount().getFundId());
        // With anchor 0 the server sends back every row above 0. The merge restores the card, and
        // createIfNotExists restores the deleted fund account.
        PrefsUtils.putLong(app, "syncAnchor_" + userId, 0);
        SyncService.startSync(app, true, userId);
        waitForSyncs(true, 3);
        CreditExtra restored = credits.getCreditByFundId(app, card.getFundAccount().getFundId()).blockingGet().get();
        assertEquals(25, restored.getBillDate());
        assertEquals(userId, restored.getUserId());
        // The restored card account is expected at index 3 of the list getFundAccounts returns.
        Account account = DataProvider.getInstance().getFundAccountService().getFundAccounts(app, userId).blockingGet().get(3);
        assertEquals(card.getFundAccount().getFundId(), account.getFundId());
        assertEquals("招行信用卡", account.getName());
        assertEquals("3", account.getTypeId());
    }

    @Test
    public void syncWithoutSignatureIsRefused() throws Exception {
        String userId = JZApp.getCurrentUserId();
        // intercept signs only when both the appId and the token are non-null. Otherwise the
        // request goes out unsigned, and this test expects that sync to fail.
        SignatureService.start(app); // nobody logged in: no appId, no token, no signature
        // postState then posts only this user's results.
        SyncService.prepareSync(userId);
        CreditExtra card = newCard(userId);
        DataProvider.getInstance().getCreditExtraService().saveCreditExtra(app, card, 0, false).blockingGet();
        SyncService.startSync(app, true, userId);
        waitForSyncs(false, 1);
        // A failed sync never writes lastSyncTime_, so getLastSyncTime stays empty.
        assertFalse(DataProvider.getInstance().getSyncService().getLastSyncTime(app, userId).blockingGet().isPresent());
    }

    private static CreditExtra newCard(String userId) {
        FundAccount fund = new FundAccount(UUID.randomUUID().toString());
        fund.setAccountName("招行信用卡");
        fund.setUserId(userId);
        fund.setParent(new FundAccount("3"));
        CreditExtra card = new CreditExtra(fund, userId);
        card.setBillDate(25);
        card.setPaymentDueDate(12);
        return card;
    }

    private static boolean isMain(Intent intent) {
        return intent != null && intent.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    /** Waits until count finished syncs with the given outcome have been posted. */
    private void waitForSyncs(boolean success, int count) throws Exception {
        TestUtil.waitFor(() -> {
            int n = 0;
            for (SyncStateEvent e : events) {
                // Successes count for any user, but failures count only when posted for the
                // current user.
                if (e.success == success && (success || e.user.getUserId().equals(JZApp.getCurrentUserId()))) n++;
            }
            // The check is at least, not exactly, because further events may arrive before the
            // poll runs.
            return n >= count;
        });
    }
}
