/*
 * Reads the current user's extra settings when created. With no gesture set it finishes at once;
 * otherwise it shows the lock view and checks each drawn pattern against the stored one, finishing
 * on a match.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.ui.LockPwdView;

/**
 * The gesture lock: closes once the user draws the gesture password; a user without one passes.
 */
public class LockPwdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        if (!userExtra.hasGesturePwd()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_lock_pwd);
        ((LockPwdView) findViewById(R.id.lock_view)).setPwdCallback(new LockPwdView.VerifyCallback() {
            @Override
            public boolean verify(int count, String separator, String pwd) {
                boolean right = pwd.equals(userExtra.getGesturePwd());
                if (right) {
                    finish();
                }
                // The return value tells the lock view whether the pattern was right.
                return right;
            }
        });
    }
}
