package com.galdador.aop.faq;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

/** Shows the loading ring while an answer page loads; a load error asks the page for its report dialog. */
public class FaqWebViewClient extends WebViewClient {
    private final ImageView mLoadingProgress;
    private final Handler mHandler;

    public FaqWebViewClient(ImageView loadingProgress, Handler handler) {
        mLoadingProgress = loadingProgress;
        mHandler = handler;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mHandler.sendEmptyMessage(FaqManager.MSG_SHOW_REPORT_DIALOG);
    }
}
