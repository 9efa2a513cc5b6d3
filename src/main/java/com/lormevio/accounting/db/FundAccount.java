/*
 * Maps one row of the fund account table and carries it between Android components as a
 * Parcelable. Accounts point to a parent, which stands for their type and is stored as a reference
 * by id. Both a database read and a parcel round trip give back a parent that holds only its id.
 * The id-only constructor builds such references, as GenerateDefaultUserData does for types.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

/**
 * A fund account. Its parent holds only the id of its type ("1" cash, "2" savings card, "3"
 * credit card, "16" online credit).
 */
@DatabaseTable(tableName = "bk_fund_info", daoClass = JZDao.class)
public class FundAccount implements Parcelable {

    @DatabaseField(columnName = "cfundid", id = true)
    private String fundId;
    @DatabaseField(columnName = "cacctname")
    private String accountName;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Not auto-refreshed, so ORMLite sets only the parent's id, which is all Account.getTypeId
     * reads.
     */
    @DatabaseField(columnName = "cparent", foreign = true)
    private FundAccount parent;
    /**
     * Display order; the default accounts get 1, 2 and 3.
     */
    @DatabaseField(columnName = "iorder")
    private int order;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    public FundAccount() {
    }

    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    public String getFundId() {
        return fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in exactly the order createFromParcel reads them.
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(userId);
        // The parent goes across as its id only, or as null.
        dest.writeString(parent == null ? null : parent.getFundId());
        dest.writeInt(order);
        dest.writeInt(operationType);
        dest.writeLong(version);
        // -1 stands for a missing write time.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            FundAccount account = new FundAccount(in.readString());
            account.accountName = in.readString();
            account.userId = in.readString();
            String parentId = in.readString();
            // Rebuilt as an id-only reference, the same shape a database read gives.
            account.parent = parentId == null ? null : new FundAccount(parentId);
            account.order = in.readInt();
            account.operationType = in.readInt();
            account.version = in.readLong();
            long time = in.readLong();
            account.updateTime = time == -1 ? null : new Date(time);
            return account;
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };
}
