package com.galdador.aop.faq;

import android.os.Handler;
import android.os.Looper;

import com.galdador.aop.debug.L;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds the help (FAQ) list. Online, a department's questions come from the FAQ service, at the
 * address in the system property galdador.faq.url (GET ADDRESS/DEPT answers
 * {"faqList":[{"title","linkUrl"}]}); unset or failing, the request reports failure and the caller
 * offers its report dialog. The offline list holds the bundled question titles. Results arrive on
 * the main thread.
 */
public class FaqManager {
    private static final String TAG = "FaqManager";
    /** Message code of a load error, as sent to the answer page's handler. */
    public static final int MSG_SHOW_REPORT_DIALOG = 1;

    public interface OnParseCompleteListener {
        void onParseComplete(int method, boolean isSucceed);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<FaqDataStructure.FaqItem> mItemList = new ArrayList<FaqDataStructure.FaqItem>();
    private OnParseCompleteListener mListener;
    private boolean mIsOnline;
    private HttpGet mRequest;

    public FaqManager(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public void setOnParseCompleteListener(OnParseCompleteListener listener) {
        mListener = listener;
    }

    public void updateOnlineStatus(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public ArrayList<FaqDataStructure.FaqItem> getItemList() {
        return mItemList;
    }

    /** The FAQ service's department of this app's title id; "" for any other app. */
    public String getDeptIdByAppTitleId(String titleId) {
        return "0000000602000008".equals(titleId) ? "remotefiles" : "";
    }

    /** Fetches the question list of department id on a worker thread (method 2). */
    public void executeAPI(final int method, String id) {
        String service = System.getProperty("galdador.faq.url");
        if (service == null) {
            L.w(TAG, "FAQ service not set, method " + method + ", online " + mIsOnline);
            report(method, false);
            return;
        }
        final HttpGet request = new HttpGet(service + "/" + id);
        mRequest = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FaqDataStructure.FaqItem> items = new ArrayList<FaqDataStructure.FaqItem>();
                boolean ok = false;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(request);
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        JSONArray list = new JSONObject(body).getJSONArray("faqList");
                        for (int i = 0; i < list.length(); i++) {
                            FaqDataStructure.FaqItem item = new FaqDataStructure.FaqItem();
                            item.title = list.getJSONObject(i).getString("title");
                            item.linkUrl = list.getJSONObject(i).getString("linkUrl");
                            items.add(item);
                        }
                        ok = true;
                    } else {
                        L.w(TAG, "FAQ service answered " + response.getStatusLine() + ": " + body);
                    }
                } catch (IOException e) {
                    L.w(TAG, "FAQ service error: " + e.getMessage());
                } catch (JSONException e) {
                    L.w(TAG, "FAQ reply unreadable: " + e.getMessage());
                } finally {
                    client.getConnectionManager().shutdown();
                }
                final boolean done = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.isAborted()) return;
                        mItemList.clear();
                        mItemList.addAll(items);
                        if (mListener != null) mListener.onParseComplete(method, done);
                    }
                });
            }
        }).start();
    }

    /** titles: JSON array of the question titles, in the order of ids. Offline questions have no answer page. */
    public void createOfflineFaq(String titles, ArrayList<String> ids) {
        mItemList.clear();
        boolean ok = false;
        try {
            JSONArray all = new JSONArray(titles);
            for (int i = 0; i < all.length(); i++) {
                FaqDataStructure.FaqItem item = new FaqDataStructure.FaqItem();
                item.title = all.getString(i);
                mItemList.add(item);
            }
            ok = true;
        } catch (JSONException e) {
            L.e(TAG, "offline FAQ unreadable: " + e.getMessage());
        }
        report(2, ok);
    }

    public void cancelHttpTask() {
        if (mRequest != null) mRequest.abort();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void report(final int method, final boolean ok) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onParseComplete(method, ok);
            }
        });
    }
}
