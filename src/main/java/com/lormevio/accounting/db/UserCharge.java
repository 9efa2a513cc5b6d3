/*
 * A charge row mapped by ORMLite to a table keyed by charge id. It links a user, a bill, a fund
 * account and an optional owning record id, and carries the amount, the bill date, a detail time,
 * a client add date, an operation type, a version and a write time. Callers fill it through the
 * setters before saving, and only the charge id, bill id, money and date have getters.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

/**
 * One record of money in or out of an account; the bill type tells income from expense.
 */
@DatabaseTable(tableName = "bk_user_charge", daoClass = JZDao.class)
public class UserCharge {

    @DatabaseField(columnName = "ichargeid", id = true)
    private String chargeId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "ibillid")
    private String billId;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * This is a foreign field: the column holds the fund account's id. Unless the account is
     * refreshed, a loaded charge gets an account object with only its id filled.
     */
    @DatabaseField(columnName = "ifunsid", foreign = true)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cbilldate")
    private Date date;
    @DatabaseField(columnName = "cdetaildate")
    private String detailTime;
    /** The id of the record this charge belongs to, such as a credit repayment. */
    @DatabaseField(columnName = "cid")
    private String cid;
    @DatabaseField(columnName = "clientadddate")
    private Date clientAddDate;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    /**
     * ORMLite needs this no-argument constructor to build charges from rows.
     */
    public UserCharge() {
    }

    /**
     * Every other field is left at its default until the setters run.
     */
    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
