package com.lormevio.accounting.jz;

/**
 * A screen the app opens; its content is not part of this build.
 */
public class FundAccountTypeActivity extends BaseActivity {
}
