/*
 * Builds the where clause on the builder's shared query builder. eq turns the ARG marker into a
 * new select arg and records it in order, and build prepares the statement with those args.
 */
package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The where clause of a {@link JZFastQuery}; {@link #ARG} stands for an argument bound later.
 */
public class JZWhere<T, ID> {

    public static final Object ARG = new Object();

    private final JZFastQuery.Builder<T, ID> builder;
    private final Where<T, ID> where;
    private final List<SelectArg> args = new ArrayList<>();

    JZWhere(JZFastQuery.Builder<T, ID> builder) {
        this.builder = builder;
        this.where = builder.queryBuilder.where();
    }

    public JZWhere<T, ID> eq(String column, Object value) throws SQLException {
        // The check compares identity, so only this exact object marks a placeholder. Any other
        // value is used as a literal.
        if (value == ARG) {
            SelectArg arg = new SelectArg();
            args.add(arg);
            value = arg;
        }
        where.eq(column, value);
        return this;
    }

    public JZFastQuery<T> build() throws SQLException {
        return new JZFastQuery<>(builder.dao, builder.queryBuilder.prepare(), args);
    }
}
