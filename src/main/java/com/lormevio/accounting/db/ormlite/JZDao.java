package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The DAO class of every table: ORMLite's own DAO plus {@link #fastQuery()}.
 */
public class JZDao<T, ID> extends BaseDaoImpl<T, ID> {

    public JZDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public JZFastQuery.Builder<T, ID> fastQuery() {
        return new JZFastQuery.Builder<>(this);
    }
}
