package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;

import java.util.ArrayList;

/**
 * The welcome pages of AccountApi.showWelcome: the banner items it was handed (type 0 an icon,
 * type 1 a title and a description), a sign-in button that opens the sign-in page, and a "Later"
 * button only when asked for. Answers RESULT_OK after a sign-in, ACTIVITY_RESULT_CODE_LATER for
 * "Later" and ACTIVITY_RESULT_CODE_BACK on back.
 */
public class WelcomeActivity extends Activity {
    private static final int REQUEST_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aop_welcome_activity);

        LinearLayout pages = (LinearLayout) findViewById(R.id.welcome_banner_items);
        ArrayList<AccountApi.BannerItem> items = (ArrayList<AccountApi.BannerItem>) getIntent()
                .getSerializableExtra("com.galdador.aop.extra.EXTRA_BANNER_ITEMS");
        for (AccountApi.BannerItem item : items) {
            if (item.itemType == 0) {
                ImageView icon = new ImageView(this);
                icon.setImageResource(item.icon_id);
                pages.addView(icon);
            } else {
                TextView title = new TextView(this);
                title.setText(item.title_string_id);
                pages.addView(title);
                TextView description = new TextView(this);
                description.setText(item.description_string_id);
                pages.addView(description);
            }
        }

        findViewById(R.id.welcome_button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountApi(WelcomeActivity.this,
                        getIntent().getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID")).login(REQUEST_SIGN_IN);
            }
        });

        View later = findViewById(R.id.welcome_button_later);
        later.setVisibility(getIntent().getBooleanExtra("com.galdador.aop.extra.EXTRA_HAS_LATER", false)
                ? View.VISIBLE : View.GONE);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(AccountApi.ACTIVITY_RESULT_CODE_LATER);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(AccountApi.ACTIVITY_RESULT_CODE_BACK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in comes back to the welcome pages.
        if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
