package com.galdador.aop.faq;

import android.os.Handler;
import android.os.Looper;

import com.galdador.aop.debug.L;

import org.json.JSONException;
import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Builds the help (FAQ) list. The online FAQ service belongs to the maker and is not served here,
 * so an online request reports failure and the caller offers its report dialog; the offline list
 * holds the bundled question titles. Results arrive on the main thread.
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

    /** The FAQ department of an app is keyed by its title id; "" when there is none. */
    public String getDeptIdByAppTitleId(String titleId) {
        return titleId == null ? "" : titleId;
    }

    public void executeAPI(int method, String id) {
        L.w(TAG, "FAQ service unavailable, method " + method + ", online " + mIsOnline);
        report(method, false);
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
