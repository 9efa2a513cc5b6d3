/*
 * Removes a deleted account's fund id from its owner's saved list of shown accounts and writes the
 * change to the table.
 */
package com.lormevio.accounting.data.credit;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;

import java.sql.SQLException;

/**
 * Drops a deleted account from its user's shown accounts.
 */
public class FundAccountCleaner {

    public static void clean(DBHelper helper, FundAccount fundAccount) throws SQLException {
        User current = JZApp.getCurrentUser();
        // For the signed-in owner, the in-memory extra is edited so the cached user stays in step
        // with the table. Any other owner's row is loaded by user id and may be null.
        UserExtra extra = current != null && fundAccount.getUserId().equals(current.getUserId())
                ? current.getUserExtra() : helper.getUserExtraDao().queryForId(fundAccount.getUserId());
        // Writes only when removeFundId reports a change.
        if (extra != null && extra.removeFundId(fundAccount.getFundId())) {
            helper.getUserExtraDao().update(extra);
        }
    }
}
