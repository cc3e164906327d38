/*
 * Shows the license text from a raw resource, with agree and decline buttons. Agree forwards the
 * launching intent to SoftwareSetupActivity and waits for it to return, then reports RESULT_OK and
 * finishes. Decline finishes without setting a result. displayEULA runs in onStart, so the text is
 * reloaded each time the activity becomes visible.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

import java.io.IOException;
import java.io.InputStream;

public class SoftwareLicenseActivity extends Activity {
    private static final int REQUEST_CODE_LICENSE = 1;

    private View.OnClickListener mAgreeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reusing the launching intent carries all of its extras to the setup screen; only the
            // target class is changed.
            Intent intent = getIntent();
            intent.setClass(SoftwareLicenseActivity.this, SoftwareSetupActivity.class);
            intent.putExtra(
                    "com.galdador.aop.extra.EXTRA_APP_TITLE_ID",
                    getIntent().getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID"));
            SoftwareLicenseActivity.this.startActivityForResult(intent, REQUEST_CODE_LICENSE);
        }
    };

    private View.OnClickListener mDeclineOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private Button mAgreeButton = null;
    private Button mDeclineButton = null;

    private void displayEULA() {
        byte[] buffer = null;
        InputStream inputStream = getResources().openRawResource(R.raw.eula);
        TextView textView = (TextView) findViewById(R.id.update_eula);
        try {
            // The buffer is sized from available(), and the stream is read in a single call. The
            // bytes are decoded with the platform default charset, and the stream is closed in the
            // finally block.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        textView.setText(new String(buffer));
        // Turns web URLs in the license text into clickable links.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked. Any result code from the setup screen, including a
        // cancel, leads to RESULT_OK here.
        if (REQUEST_CODE_LICENSE == requestCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aop_software_license_activity);

        mAgreeButton = (Button) findViewById(R.id.buttonAgree);
        mAgreeButton.setOnClickListener(mAgreeOnClickListener);

        mDeclineButton = (Button) findViewById(R.id.buttonDecline);
        mDeclineButton.setOnClickListener(mDeclineOnClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        displayEULA();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
