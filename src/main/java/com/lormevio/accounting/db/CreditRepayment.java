/*
 * Maps one repayment row of a credit card, tying a user and card id to an amount, the statement
 * month it settles and the date it was applied. The seven-argument constructor fills only these
 * fields and leaves operation type 0, version 0 and write time null. FundAccountRecordDeleter
 * later sets all three when it marks rows deleted.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

/**
 * One repayment of a card: the statement month it pays and the day it was applied.
 */
@DatabaseTable(tableName = "bk_credit_repayment", daoClass = JZDao.class)
public class CreditRepayment {

    @DatabaseField(columnName = "crepaymentid", id = true)
    private String repaymentId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Holds the card account's fund id, which FundAccountRecordDeleter matches against.
     */
    @DatabaseField(columnName = "ccardid")
    private String cardId;
    @DatabaseField(columnName = "repaymentmoney")
    private double repaymentMoney;
    /**
     * The statement month being paid, stored as a Date.
     */
    @DatabaseField(columnName = "crepaymentmonth")
    private Date repaymentMonth;
    @DatabaseField(columnName = "capplydate")
    private Date applyDate;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    /**
     * 2 marks the row as deleted.
     */
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    public CreditRepayment() {
    }

    public CreditRepayment(String repaymentId, String userId, String cardId, double repaymentMoney,
                           Date repaymentMonth, Date applyDate, String memo) {
        this.repaymentId = repaymentId;
        this.userId = userId;
        this.cardId = cardId;
        this.repaymentMoney = repaymentMoney;
        this.repaymentMonth = repaymentMonth;
        this.applyDate = applyDate;
        this.memo = memo;
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public double getRepaymentMoney() {
        return repaymentMoney;
    }

    public Date getRepaymentMonth() {
        return repaymentMonth;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public String getMemo() {
        return memo;
    }
}
