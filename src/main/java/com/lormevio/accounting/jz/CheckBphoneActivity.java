/*
 * The screen reads a mobile and an SMS code from its fields and hands them to the login flow. The
 * get-code button requests a code for the mobile, also handing over the button and the code field.
 * The bind button binds the mobile to the current user's id. On destroy it dismisses the flow's
 * image-code dialog.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * Binds a mobile to the current user: get an SMS code, then bind with it.
 */
public class CheckBphoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);
        final EditText mobile = (EditText) findViewById(R.id.et_mobile);
        final EditText code = (EditText) findViewById(R.id.et_sms_code);
        final TextView getCode = (TextView) findViewById(R.id.tv_get_code);
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFlow.sendSmsCode(CheckBphoneActivity.this, mobile.getText().toString(), null, getCode, code);
            }
        });
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFlow.bindMobile(CheckBphoneActivity.this, JZApp.getCurrentUserId(), mobile.getText().toString(),
                        code.getText().toString(), null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This runs before super.onDestroy, so a dialog the flow showed on this screen does not
        // outlive it.
        LoginFlow.dismissImgCodeDialog();
        super.onDestroy();
    }
}
