// Stand-in for the maker's setup screen that follows the licence: the setup here is signing in, so
// it opens the sign-in page for the title and hands its result back.
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdador.aop.accounts.AccountApi;

public class SoftwareSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new AccountApi(this, getIntent().getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID")).login(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }
}
