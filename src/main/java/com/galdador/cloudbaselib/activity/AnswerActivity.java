/*
 * Shows one FAQ answer page in a WebView, with an animated progress image placed at the right end
 * of the action bar. onCreate builds that image first, hands it and mHandler to a
 * FaqWebViewClient, and then loads the URL passed in the launching intent. When the client posts
 * message 1, mHandler opens an error dialog whose report button starts SubmitLogService.
 * Dismissing that dialog leaves the activity through onBackPressed.
 */
package com.galdador.cloudbaselib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galdador.ccd.faq.FaqWebViewClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

public class AnswerActivity extends PasscodeBaseActivity {
    private static final String TAG = "AnswerActivity@FaqProject";

    private WebView mWebView = null;
    private ImageView mLoadingProgress = null;
    private QuestionDialog mReportDialog = null;

    /**
     * Sends a report with an empty email and a fixed description. The app type comes from Sys,
     * using this app's ApplicationInfo.
     */
    private View.OnClickListener mReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AnswerActivity.this, SubmitLogService.class);
            intent.putExtra("setAppType", Sys.getAcerCloudAppType(getApplicationInfo()));
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");
            startService(intent);
        }
    };

    /**
     * Closing the error dialog in any way also closes the answer page.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onBackPressed();
        }
    };

    /**
     * Bound to the looper of the thread that constructs the activity, so the dialog shown for
     * message 1 runs on that same thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // the web page failed to load
                case 1:
                    showReportDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_help);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        mLoadingProgress = new ImageView(this);
        mLoadingProgress.setImageResource(R.drawable.anim_progressbar_green);
        // Converts 10 dp of right padding to pixels. At density 2.0 that is 20 px, so the custom
        // view is progressSize + 20 wide, and the image keeps progressSize for itself inside the
        // padding.
        int paddingRight = (int) (10.0F * getResources().getDisplayMetrics().density);
        int progressSize = (int) getResources().getDimension(R.dimen.progress_title_size);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                progressSize + paddingRight, progressSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mLoadingProgress.setScaleType(ImageView.ScaleType.FIT_XY);
        mLoadingProgress.setPadding(0, 0, paddingRight, 0);
        actionBar.setCustomView(mLoadingProgress, params);

        // Must come after the progress image is built, because the web client receives
        // mLoadingProgress.
        setupWebView();

        // The launching intent must carry the page URL under this key, as HelpFragment's item
        // click does.
        String url = getIntent().getExtras().getString("com.galdador.cloudbaselib.extra.EXTRA_FAQ_URL");
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The home case still reaches the superclass, and the superclass result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.answer_content);
        FaqWebViewClient client = new FaqWebViewClient(mLoadingProgress, mHandler);
        mWebView.setWebViewClient(client);
    }

    private void showReportDialog() {
        // Built only on the first failure and then reused, so later failures reopen the same
        // dialog with its listeners already set.
        if (mReportDialog == null) {
            mReportDialog = new QuestionDialog(this, false);
            mReportDialog.setDialogTitle(R.string.error);
            mReportDialog.setDialogLeftBtnText(R.string.report);
            mReportDialog.setLeftBtnClickListener(mReportClickListener);
            mReportDialog.setDialogRightBtnText(R.string.select_cancel);
            String message = getResources().getString(R.string.report_help_dialog_msg1) + "\n\n" +
                             getResources().getString(R.string.report_dialog_msg2);
            mReportDialog.setDialogMessage(message);
            mReportDialog.setOnDismissListener(mDismissListener);
        }
        mReportDialog.show();
    }
}
