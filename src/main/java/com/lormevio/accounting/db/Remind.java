/*
 * Maps one row of the reminder table: its id, its owner, its last remind date and the shared sync
 * columns. CreditExtra references it by id and rebuilds an id-only Remind from a parcel. Such an
 * object carries none of the other fields until it is loaded from the table.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

@DatabaseTable(tableName = "bk_user_remind", daoClass = JZDao.class)
public class Remind {

    /**
     * The key that CreditExtra's cremindid column points at.
     */
    @DatabaseField(columnName = "cremindid", id = true)
    private String remindId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Null until setLastRemindDate is called or a loaded row supplies it.
     */
    @DatabaseField(columnName = "clastreminddate")
    private Date lastRemindDate;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    public Remind() {
    }

    public Remind(String remindId) {
        this.remindId = remindId;
    }

    public String getRemindId() {
        return remindId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getLastRemindDate() {
        return lastRemindDate;
    }

    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
    }

    public int getOperationType() {
        return operationType;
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
