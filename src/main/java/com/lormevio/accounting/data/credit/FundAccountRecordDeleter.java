/*
 * Soft-deletes every live credit repayment of one account in a single UPDATE, stamping it with the
 * given version and the current time.
 */
package com.lormevio.accounting.data.credit;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;

import java.sql.SQLException;
import java.util.Date;

/**
 * Marks the records that hang on an account deleted: its credit repayments.
 */
public class FundAccountRecordDeleter {

    /** Returns how many repayments were marked. */
    public static int markDeleted(DBHelper helper, long version, FundAccount fundAccount) throws SQLException {
        UpdateBuilder<CreditRepayment, String> builder = helper.getCreditRepaymentDao().updateBuilder();
        // Operation type 2 marks a row as deleted; no rows are removed.
        builder.updateColumnValue("operatortype", 2);
        builder.updateColumnValue("iversion", version);
        builder.updateColumnValue("cwritedate", new Date());
        // and(3) joins the three preceding clauses with AND. The ne clause skips rows already
        // marked, so they keep their old version and are not counted.
        builder.where().eq("ccardid", fundAccount.getFundId())
                .eq("cuserid", fundAccount.getUserId())
                .ne("operatortype", 2)
                .and(3);
        return builder.update();
    }
}
