package com.lormevio.accounting.jz;

import android.app.Fragment;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The launcher: shows the fragment named by the "fragment" extra, by default the main page.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("fragment");
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, Fragment.instantiate(this, name == null ? MainFragment.class.getName() : name))
                    .commit();
        }
    }
}
