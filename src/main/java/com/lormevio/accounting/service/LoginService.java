package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.LoginData;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class LoginService {

    /** Saves the user the server logged in as a registered user; true once it is stored. */
    public Single<Boolean> updateOldUserMsg(final Context context, final User user, LoginData data, boolean isModifyPwd) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                user.setRegisterState(1);
                return DBHelper.getInstance(context).getUserDao().createOrUpdate(user).getNumLinesChanged() == 1;
            }
        });
    }
}
