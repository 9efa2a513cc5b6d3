/*
 * Keeps a prepared ORMLite select together with its placeholder args, so the same statement can
 * run again with new values. The builder starts a query builder from the DAO, and JZWhere adds
 * conditions and prepares the statement. Each run binds the args, then asks the DAO for the first
 * match.
 */
package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * A select prepared once; each {@link JZWhere#ARG} placeholder is bound per call with
 * {@link #bindArgs(Object...)}.
 */
public class JZFastQuery<T> {

    private final JZDao<T, ?> dao;
    private final PreparedQuery<T> query;
    private final List<SelectArg> args;

    JZFastQuery(JZDao<T, ?> dao, PreparedQuery<T> query, List<SelectArg> args) {
        this.dao = dao;
        this.query = query;
        this.args = args;
    }

    /**
     * Values are bound by position, in the order eq created the placeholders. There must be at
     * least as many values as placeholders, and any extras are ignored.
     */
    public JZFastQuery<T> bindArgs(Object... values) {
        for (int i = 0; i < args.size(); i++) {
            args.get(i).setValue(values[i]);
        }
        return this;
    }

    public T queryForFirst() throws SQLException {
        return dao.queryForFirst(query);
    }

    public static class Builder<T, ID> {
        final JZDao<T, ID> dao;
        final QueryBuilder<T, ID> queryBuilder;

        Builder(JZDao<T, ID> dao) {
            this.dao = dao;
            this.queryBuilder = dao.queryBuilder();
        }

        public Builder<T, ID> selectColumns(String... columns) {
            queryBuilder.selectColumns(columns);
            return this;
        }

        public JZWhere<T, ID> where() {
            return new JZWhere<>(this);
        }
    }
}
