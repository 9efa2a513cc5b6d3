package com.lormevio.accounting.data;

/**
 * A statement month's totals; month is "yyyy-MM".
 */
public class MonthTotalData {
    private final String month;
    public double income;
    public double expense;

    public MonthTotalData(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
    }
}
