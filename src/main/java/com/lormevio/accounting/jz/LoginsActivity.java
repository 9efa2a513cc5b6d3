/*
 * Sends the typed password and mobile to the login flow when the button is tapped, with both
 * boolean options off.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;

/**
 * Login with mobile and password.
 */
public class LoginsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        final EditText mobile = (EditText) findViewById(R.id.et_mobile);
        final EditText pwd = (EditText) findViewById(R.id.et_pwd);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password comes before the mobile, and both texts are read at tap time.
                LoginFlow.loginWithPassword(LoginsActivity.this, pwd.getText().toString(), mobile.getText().toString(), false, false);
            }
        });
    }
}
