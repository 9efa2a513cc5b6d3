/*
 * Holds the figures of one credit card's bill line: the statement month, the days until the
 * statement and until the due date, whether it is the current bill, and its expense and income.
 * Only the fund id comes from the wrapped CreditExtra; the caller sets every other value.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;

/**
 * The bill line of a credit card on the fund page.
 */
public class CreditBillInfo {
    private final CreditExtra creditExtra;
    private int month;
    private int dueDays;
    private int billDays;
    private boolean currentBill;
    private double expense;
    private double income;

    public CreditBillInfo(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    /**
     * Reads through the card's account, so the CreditExtra must hold a non-null fund account.
     */
    public String getFundId() {
        return creditExtra.getFundAccount().getFundId();
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDueDays() {
        return dueDays;
    }

    public void setDueDays(int dueDays) {
        this.dueDays = dueDays;
    }

    public int getBillDays() {
        return billDays;
    }

    public void setBillDays(int billDays) {
        this.billDays = billDays;
    }

    public boolean isCurrentBill() {
        return currentBill;
    }

    public void setCurrentBill(boolean currentBill) {
        this.currentBill = currentBill;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }
}
