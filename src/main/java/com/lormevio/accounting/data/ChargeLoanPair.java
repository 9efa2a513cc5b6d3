/*
 * Holds a UserCharge together with its paired LoanOwed, both as public mutable fields.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

public class ChargeLoanPair {
    public UserCharge charge;
    public LoanOwed loan;

    public ChargeLoanPair(UserCharge charge, LoanOwed loan) {
        this.charge = charge;
        this.loan = loan;
    }
}
