package com.lormevio.accounting.net.data;

import com.lormevio.accounting.db.CreditExtra;

import java.util.List;

/**
 * The sync call's answer: the merge version and the rows above the anchor the client sent.
 */
public class SyncData {
    private long version;
    private List<CreditExtra> rows;

    public long getVersion() {
        return version;
    }

    public List<CreditExtra> getRows() {
        return rows;
    }
}
