/*
 * Loads users with their settings attached and writes user changes back. getUserById wraps
 * loadUser in a Single. loadUser can also be called directly from code already running off the
 * main thread.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class UserService {

    /** The user with its settings; a user without settings gets new ones. */
    public Single<User> getUserById(final Context context, final String userId) {
        return Single.fromCallable(new Callable<User>() {
            @Override
            public User call() throws Exception {
                return loadUser(context, userId);
            }
        });
    }

    /** Null when there is no such user. */
    public User loadUser(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // queryForId gives null for an unknown id. The method then returns null without touching
        // the settings table.
        User user = helper.getUserDao().queryForId(userId);
        if (user != null) {
            Dao<UserExtra, String> extraDao = helper.getUserExtraDao();
            UserExtra extra = extraDao.queryForId(userId);
            // A user without a settings row gets one keyed by the same id, created here so that
            // later updates by id find a row.
            if (extra == null) {
                extra = new UserExtra(userId);
                extraDao.create(extra);
            }
            user.setUserExtra(extra);
        }
        return user;
    }

    /** Saves the user; the result is the changed row count. */
    public Single<Long> updateUser(final Context context, final User user) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Dao.update returns an int, and the cast widens it to the Long the Single
                // carries.
                return (long) DBHelper.getInstance(context).getUserDao().update(user);
            }
        });
    }
}
