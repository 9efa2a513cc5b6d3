/*
 * Maps a bill type row: an id, a display name and whether it is income or expense.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * A bill type; itype 0 is income and 1 expense.
 */
@DatabaseTable(tableName = "bk_bill_type", daoClass = JZDao.class)
public class BillType {

    @DatabaseField(columnName = "cbillid", id = true)
    private String billId;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "itype")
    private int type;

    public BillType() {
    }

    /**
     * DBHelper.onCreate uses this constructor to seed the table.
     */
    public BillType(String billId, String name, int type) {
        this.billId = billId;
        this.name = name;
        this.type = type;
    }
}
