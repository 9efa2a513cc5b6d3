/*
 * A user row mapped by ORMLite to a table keyed by user id. It holds a mobile, two names and a
 * register state, plus an extra-settings object that lives only in memory and that callers attach
 * through its setter.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

@DatabaseTable(tableName = "bk_user", daoClass = JZDao.class)
public class User {

    @DatabaseField(columnName = "cuserid", id = true)
    private String userId;
    @DatabaseField(columnName = "cmobileno")
    private String mobileNo;
    @DatabaseField(columnName = "cnickname")
    private String nickName;
    @DatabaseField(columnName = "crealname")
    private String realName;
    /** 1 once the user has an account on the server; a local guest has 0. */
    @DatabaseField(columnName = "iregister")
    private int registerState;

    /**
     * The field has no column annotation, so ORMLite neither stores nor loads it, and it stays
     * null until setUserExtra is called.
     */
    private transient UserExtra userExtra;

    /**
     * ORMLite needs this no-argument constructor to build users from rows.
     */
    public User() {
    }

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * Only the exact value 1 counts as registered; the default 0 and any other number count as a
     * guest.
     */
    public boolean isUserRegistered() {
        return registerState == 1;
    }

    public void setRegisterState(int registerState) {
        this.registerState = registerState;
    }

    public UserExtra getUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }
}
