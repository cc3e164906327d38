/*
 * An activity that shows a help page in a WebView, picking the page's language from the device
 * locale. initializeSupportedLanguage fills a locale-to-code map and a set of countries, and
 * getCurrentLanguage maps the default locale to a code, falling back to "ENG". The URL puts that
 * code both in the page path and in the Language query. The WebViewClient keeps navigation inside
 * the view, shows the progress bar while a page loads and asks the user on SSL errors. The Up
 * button acts as back.
 */
package com.galdador.aop.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galdador.aop.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SunsetActivity extends ActionBarActivity {
    private static final String TAG = SunsetActivity.class.getSimpleName();
    private static final String BASE_URL = "https://support.cloud.example/faq/Content/FaqContent/401001-Android-";
    private static final String LANGUAGE_URL = "?Language=";

    /**
     * Keys are a language, or a language plus "-" and a country for the countries in mCountryCode;
     * values are the codes used in the URL.
     */
    private HashMap<String, String> mLanguageMap = new HashMap<String, String>();
    /**
     * Countries whose code is joined to the language before the map lookup.
     */
    private HashSet<String> mCountryCode = new HashSet<String>();

    private WebView mWebView = null;
    private ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sunset);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings_category_help);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // Must run before getCurrentLanguage is called below, or every locale would fall back to
        // "ENG".
        initializeSupportedLanguage();

        mWebView = (WebView) findViewById(R.id.content);
        mWebView.setWebViewClient(new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this view instead of handing it to another app; returning true
            // marks the load as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLoadingProgressVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setLoadingProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                SslError error) {
            // Both buttons cancel the request, so the dialog only tells the user why the page did
            // not load.
            AlertDialog.Builder builder = new AlertDialog.Builder(SunsetActivity.this);
            builder.setTitle(R.string.ssl_certification_error);
            builder.setMessage(R.string.ssl_certification_error_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void setLoadingProgressVisibility(int visibility) {
            // mProgressBar is set after this client is installed, but page callbacks begin only
            // after loadUrl, so it is not null by then.
            mProgressBar.setVisibility(visibility);
        }

        });
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is turned on for the pages loaded in this view.
        webSettings.setJavaScriptEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // For a ja_JP locale, "JPN" goes into both the path and the Language query.
        String url = BASE_URL + getCurrentLanguage() + LANGUAGE_URL + getCurrentLanguage();
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like the back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeSupportedLanguage() {
        // pt and zh are entered in the map per country, so the country is joined to the language
        // for these four.
        mCountryCode.add("CN");
        mCountryCode.add("TW");
        mCountryCode.add("BR");
        mCountryCode.add("PT");
        mLanguageMap.put("ar", "ARA");
        mLanguageMap.put("cs", "CZE");
        mLanguageMap.put("da", "DAN");
        mLanguageMap.put("de", "GER");
        mLanguageMap.put("el", "GRE");
        mLanguageMap.put("es", "SPA");
        mLanguageMap.put("fi", "FIN");
        mLanguageMap.put("fr", "FRE");
        mLanguageMap.put("hr", "HRV");
        mLanguageMap.put("hu", "HUN");
        mLanguageMap.put("it", "ITA");
        mLanguageMap.put("ja", "JPN");
        mLanguageMap.put("ko", "KOR");
        mLanguageMap.put("nb", "NOR");
        mLanguageMap.put("nl", "NLA");
        // Both "nb" and "no" map to the same code, so either Norwegian language tag works.
        mLanguageMap.put("no", "NOR");
        mLanguageMap.put("pl", "POL");
        mLanguageMap.put("pt-BR", "PTB");
        mLanguageMap.put("pt-PT", "POR");
        mLanguageMap.put("ro", "ROM");
        mLanguageMap.put("ru", "RUS");
        mLanguageMap.put("sv", "SWE");
        mLanguageMap.put("th", "THA");
        mLanguageMap.put("tr", "TUR");
        mLanguageMap.put("zh-CN", "CHS");
        mLanguageMap.put("zh-TW", "CHT");
    }

    private String getCurrentLanguage() {
        String result = "ENG";
        String code = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        // For example, pt_BR becomes "pt-BR" and gives "PTB", and zh_HK stays "zh", which is not a
        // key, so it gives "ENG".
        if (mCountryCode.contains(country)) {
            code += "-" + country;
        }
        // A locale missing from the map, such as en_US, keeps the "ENG" default.
        if (mLanguageMap.containsKey(code)) {
            result = mLanguageMap.get(code);
        }
        return result;
    }
}
