package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;

/**
 * The repayment screen of a card, opened on a repayment's charge; its content is not part of
 * this build.
 */
public class CreditRefundActivity extends BaseActivity {

    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";
    public static final String CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount account, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(CREDIT_EXTRA_KEY, creditExtra);
        intent.putExtra(ACCOUNT_KEY, account);
        intent.putExtra(CHARGE_ID_KEY, chargeId);
        return intent;
    }
}
