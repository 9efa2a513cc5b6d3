/*
 * Groups a UserCharge with a CreditRepayment and a remark string, all public fields that the
 * constructor sets and callers may later change.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

public class ChargeRepaymentPair {
    public UserCharge charge;
    public CreditRepayment repayment;
    public String remark;

    public ChargeRepaymentPair(UserCharge charge, CreditRepayment repayment, String remark) {
        this.charge = charge;
        this.repayment = repayment;
        this.remark = remark;
    }
}
