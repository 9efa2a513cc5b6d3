package com.lormevio.accounting.data.account;

import com.lormevio.accounting.db.FundAccount;

/**
 * An account as the fund page shows it: its row, its type and its balance.
 */
public class Account {
    private final FundAccount fundAccount;
    private final double money;
    private boolean selected;

    public Account(FundAccount fundAccount, double money) {
        this.fundAccount = fundAccount;
        this.money = money;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public String getFundId() {
        return fundAccount.getFundId();
    }

    public String getName() {
        return fundAccount.getAccountName();
    }

    public String getTypeId() {
        return fundAccount.getParent().getFundId();
    }

    public double getMoney() {
        return money;
    }

    /** Credit cards ("3") and online credit ("16") are debts; every other type is an asset. */
    public boolean isAssets() {
        String type = getTypeId();
        return !"3".equals(type) && !"16".equals(type);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
