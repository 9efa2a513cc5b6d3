package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * An account was changed; type 0 means it was added.
 */
public class AccountChangedEvent2 {
    public final int type;
    public final FundAccount fundAccount;

    public AccountChangedEvent2(int type, FundAccount fundAccount) {
        this.type = type;
        this.fundAccount = fundAccount;
    }
}
