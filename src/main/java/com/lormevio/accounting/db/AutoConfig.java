/*
 * Maps one row of the periodic charge table, tied to a user and a fund account, with the same sync
 * columns (operation type, version, write time) as the other tables.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.Date;

/**
 * A periodic charge of an account; istate 0 means switched off.
 */
@DatabaseTable(tableName = "bk_charge_period_config", daoClass = JZDao.class)
public class AutoConfig {

    @DatabaseField(columnName = "iconfigid", id = true)
    private String configId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "ifunsid")
    private String fundId;
    @DatabaseField(columnName = "istate")
    private int state;
    @DatabaseField(columnName = "operatortype")
    private int operationType;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "cwritedate")
    private Date updateTime;

    /**
     * ORMLite needs this no-argument constructor to build objects when reading rows.
     */
    public AutoConfig() {
    }
}
