/*
 * Writes a user's settings row back to the database inside a Single that runs on subscription.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class UserExtraService {

    /** Saves the settings; the result is the changed row count. */
    public Single<Integer> updateUserExtra(Context context, final UserExtra userExtra) {
        // The callable keeps only the application context, so a pending subscription holds no
        // reference to the caller's own context.
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return DBHelper.getInstance(appContext).getUserExtraDao().update(userExtra);
            }
        });
    }
}
