/*
 * Stores a credit card's settings in its own table, keyed by the card account's fund id, and
 * carries them between Android components as a Parcelable. setFundAccount copies the account's
 * fund id into the key, so a key set this way always matches the cfundid reference. The parcel
 * holds the account in full but the remind only as its id. A restored object therefore has a bare
 * Remind that needs a lookup for its other fields.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

/**
 * A credit card's extra data. The id ccardid holds the fund id of its account, which is also the
 * foreign account in cfundid.
 */
@DatabaseTable(tableName = "bk_user_credit", daoClass = JZDao.class)
public class CreditExtra implements Parcelable {

    @DatabaseField(columnName = "ccardid", id = true)
    private String cardId;
    /**
     * Not auto-refreshed, so after a query ORMLite fills only the account's id; its name and
     * parent need a separate refresh.
     */
    @DatabaseField(columnName = "cfundid", foreign = true)
    private FundAccount fundAccount;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Auto-refreshed, so a query loads the whole remind row.
     */
    @DatabaseField(columnName = "cremindid", foreign = true, foreignAutoRefresh = true)
    private Remind remind;
    /** Day of month of the statement. */
    @DatabaseField(columnName = "ibilldate")
    private int billDate;
    /** Day of month the payment is due. */
    @DatabaseField(columnName = "irepaymentdate")
    private int paymentDueDate;
    /** Nonzero when charges on the bill day belong to that day's statement. */
    @DatabaseField(columnName = "ibilldateinbill")
    private int billDateInBill;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    public CreditExtra() {
    }

    public CreditExtra(FundAccount fundAccount, String userId) {
        setFundAccount(fundAccount);
        this.userId = userId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    /**
     * Keeps the key equal to the account's id; a null account throws here.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        this.cardId = fundAccount.getFundId();
    }

    public String getUserId() {
        return userId;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public int getBillDate() {
        return billDate;
    }

    public void setBillDate(int billDate) {
        this.billDate = billDate;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public int getBillDateInBill() {
        return billDateInBill;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be written in exactly the order createFromParcel reads them. A null write time
     * is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userId);
        dest.writeString(remind == null ? null : remind.getRemindId());
        dest.writeInt(billDate);
        dest.writeInt(paymentDueDate);
        dest.writeInt(billDateInBill);
        dest.writeInt(operationType);
        dest.writeLong(version);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    public static final Creator<CreditExtra> CREATOR = new Creator<CreditExtra>() {
        @Override
        public CreditExtra createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the account is read before the user id,
            // matching the write order. Going through the constructor also restores the key from
            // the account.
            CreditExtra extra = new CreditExtra(
                    (FundAccount) in.readParcelable(FundAccount.class.getClassLoader()), in.readString());
            String remindId = in.readString();
            // Only the id survives; the rebuilt Remind has no user, date or version.
            extra.remind = remindId == null ? null : new Remind(remindId);
            extra.billDate = in.readInt();
            extra.paymentDueDate = in.readInt();
            extra.billDateInBill = in.readInt();
            extra.operationType = in.readInt();
            extra.version = in.readLong();
            long time = in.readLong();
            // The -1 written for a missing time turns back into null.
            extra.updateTime = time == -1 ? null : new Date(time);
            return extra;
        }

        @Override
        public CreditExtra[] newArray(int size) {
            return new CreditExtra[size];
        }
    };
}
