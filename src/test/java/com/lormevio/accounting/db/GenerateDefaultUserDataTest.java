/*
 * Runs the V12 fund-account upgrade for the current user and checks that the user ends up with
 * exactly three accounts. It is run first for the guest and then for a newly created user "u1",
 * who is made current before the second call. The upgrade is expected to act on whoever JZApp
 * reports as current, not on a user passed in.
 */
package com.lormevio.accounting.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerateDefaultUserDataTest {

    /**
     * Counts the user's accounts through the fund account service, blocking until the result
     * arrives.
     */
    private int accounts(Context context, String userId) {
        return DataProvider.getInstance().getFundAccountService().getFundAccounts(context, userId).blockingGet().size();
    }

    @Test
    public void givesTheCurrentUserItsDefaultAccountsOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String guest = JZApp.getCurrentUserId();
        GenerateDefaultUserData.upgradeV12FundAccountData(context);
        assertEquals(3, accounts(context, guest));

        User user = new User("u1");
        DBHelper.getInstance(context).getUserDao().create(user);
        // Switching the current user is what points the second upgrade at "u1".
        JZApp.setCurrentUser(user);
        GenerateDefaultUserData.upgradeV12FundAccountData(context);
        assertEquals(3, accounts(context, "u1"));
    }
}
