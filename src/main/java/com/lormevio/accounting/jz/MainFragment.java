/*
 * Uses the main layout, and on first creation places a fund fragment in its content.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * The main page; it holds the fund page.
 */
public class MainFragment extends BaseStateFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    void initView(View view, Bundle savedInstanceState) {
        // This is skipped on restore, because the child manager recreates the saved fragment
        // itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.main_content, new FundFragment()).commit();
        }
    }
}
