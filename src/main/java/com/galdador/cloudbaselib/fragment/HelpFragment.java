/*
 * Lists the FAQ titles for the current app and opens the chosen answer in AnswerActivity. onStart
 * decides whether the fragment is online and tells the FaqManager. fetchFaq then either requests
 * the department's items with API method 2 or builds an offline FAQ from raw and array resources.
 * Results return through mParseCompleteListener, which copies the manager's items into mItemList
 * and refreshes the adapter. A failure, or a missing department id, opens an error dialog whose
 * report button starts SubmitLogService; dismissing it asks the SettingsDashboardActivity host to
 * show item 1.
 */
package com.galdador.cloudbaselib.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.debug.L;
import com.galdador.ccd.faq.FaqDataStructure;
import com.galdador.ccd.faq.FaqManager;
import com.galdador.ccd.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.AnswerActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HelpFragment extends Fragment {
    public static final String TAG_SUFFIX = "@FaqProject";
    private static final String TAG = "HelpFragment" + TAG_SUFFIX;

    private Activity mAttachedActivity;
    private LayoutInflater mInflater;
    private QuestionDialog mReportDialog = null;
    private ImageView mLoadingProgress = null;
    private ListView mListView = null;
    private ListAdapter mAdapter = null;
    private ArrayList<FaqDataStructure.FaqItem> mItemList = null;
    private FaqManager mFaqManager = null;
    /**
     * False until onStart checks the network, so the FaqManager built in onCreateView starts
     * offline and is corrected through updateOnlineStatus before the first fetch.
     */
    private boolean mIsOnline = false;
    /**
     * Stays -1 until onAttach reads the real type. fetchFaq and the report intent both use it
     * later.
     */
    private int mAppType = -1;

    private View.OnClickListener mReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
            intent.putExtra("setAppType", mAppType);
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");
            mAttachedActivity.startService(intent);
        }
    };

    /**
     * Requires the host to be a SettingsDashboardActivity, or the cast fails.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((SettingsDashboardActivity) mAttachedActivity).showItem(1);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        L.i(TAG);
        mAttachedActivity = activity;
        mAppType = Sys.getAcerCloudAppType(activity.getApplicationInfo());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG);
        mInflater = inflater;
        View v = inflater.inflate(R.layout.help_fragment, container, false);
        // Created anew with each view, possibly with a stale mIsOnline. onStart follows
        // onCreateView in the fragment lifecycle and updates it.
        mFaqManager = new FaqManager(mIsOnline);
        mFaqManager.setOnParseCompleteListener(mParseCompleteListener);

        mLoadingProgress = (ImageView) v.findViewById(R.id.loading_progress);
        mListView = (ListView) v.findViewById(R.id.question_list);
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        return v;
    }

    @Override
    public void onStart() {
        L.i(TAG);
        super.onStart();

        NetworkUtility utility = new NetworkUtility(mAttachedActivity);
        // Being online needs both a network connection and the app being outside no-sync mode. If
        // either is missing, fetchFaq takes the offline path.
        mIsOnline = utility.isNetworkConnected() && !Sys.isNoSyncMode(mAttachedActivity);
        mFaqManager.updateOnlineStatus(mIsOnline);

        // Runs on every start, so returning to the fragment fetches the FAQ again.
        fetchFaq();
    }

    /**
     * Reads mItemList directly, so it shows no rows until a successful parse fills the list and
     * notifyDataSetChanged runs.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            if (mItemList != null) {
                count = mItemList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return (mItemList != null && mItemList.size() > position)
                    ? mItemList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are resolved by position through getUrlByPosition.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mItemList != null && position < mItemList.size()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.faq_list_item, null);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text_title);
                    convertView.setTag(holder);
                }

                FaqDataStructure.FaqItem item = (FaqDataStructure.FaqItem) getItem(position);
                if (item != null) {
                    holder.title.setText(item.title);
                }
                convertView.setEnabled(false);
            } else {
                // Positions past the end of the list get a freshly inflated blank row instead of a
                // recycled one.
                convertView = mInflater.inflate(R.layout.faq_list_item, null);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView title;
    }

    private void fetchFaq() {
        if (mIsOnline) {
            setLoadingProgressVisibility(View.VISIBLE);
            // Example: if the app type maps to no department id, the request is skipped, the
            // report dialog opens and the progress image is hidden at once.
            String id = mFaqManager.getDeptIdByAppType(mAppType);
            if (!TextUtils.isEmpty(id)) {
                // request the FAQ items of this department
                mFaqManager.executeAPI(2, id);
            } else {
                L.w(TAG, "id is empty, app type: " + mAppType);
                showReportDialog();
                setLoadingProgressVisibility(View.GONE);
            }
        } else {
            // readLine drops line breaks, so the raw resource's lines are joined with no
            // separators before they reach createOfflineFaq. This path shows no progress image.
            InputStream inStream = getResources().openRawResource(R.raw.offline_title);
            InputStreamReader inReader = new InputStreamReader(inStream);
            BufferedReader reader = new BufferedReader(inReader);
            String line;
            StringBuilder sb = new StringBuilder();
            try {
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                reader.close();
                inReader.close();
                inStream.close();
            } catch (IOException e) {
                // On an IOException, whatever text was read so far is still passed to
                // createOfflineFaq.
                e.printStackTrace();
            }

            // Each string in the offline id array is copied in order, and only then is the
            // TypedArray recycled.
            TypedArray ids = getResources().obtainTypedArray(R.array.offline_faq_id);
            ArrayList<String> idList = null;
            if (ids != null) {
                idList = new ArrayList<String>();
                int size = ids.length();
                for (int i = 0; i < size; ++i) {
                    idList.add(ids.getString(i));
                }
                ids.recycle();
            }
            mFaqManager.createOfflineFaq(sb.toString(), idList);
        }
    }

    private void setLoadingProgressVisibility(int visibility) {
        if (mLoadingProgress == null) {
            L.w(TAG, "mLoadingProgress is null.");
        } else {
            Sys.showProgressbar(mLoadingProgress, visibility);
        }
    }

    private void showReportDialog() {
        // Built on the first failure and reused afterwards, so each later failure reshows the same
        // dialog.
        if (mReportDialog == null) {
            mReportDialog = new QuestionDialog(mAttachedActivity, false);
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

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            String url = getUrlByPosition(position);
            if (url != null) {
                Intent intent = new Intent(mAttachedActivity, AnswerActivity.class);
                // AnswerActivity reads this same key in onCreate to load the page.
                intent.putExtra("com.galdador.cloudbaselib.extra.EXTRA_FAQ_URL", url);
                mAttachedActivity.startActivity(intent);
            } else {
                L.w(TAG, "url is null!");
            }
        }
    };

    private FaqManager.OnParseCompleteListener mParseCompleteListener = new FaqManager.OnParseCompleteListener() {

        @Override
        public void onParseComplete(int method, boolean success) {
            L.i(TAG, "method: " + method + ", success: " + success);
            if (success) {
                switch (method) {
                    case 2:
                        // The fragment keeps its own list, which is cleared and refilled, so a
                        // second successful fetch replaces the titles rather than appending to
                        // them.
                        if (mItemList == null) {
                            mItemList = new ArrayList<FaqDataStructure.FaqItem>();
                        } else {
                            mItemList.clear();
                        }
                        mItemList.addAll(mFaqManager.getItemList());
                        mAdapter.notifyDataSetChanged();
                        setLoadingProgressVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            } else {
                // Any unsuccessful parse, whatever its method, shows the report dialog and stops
                // the progress image.
                showReportDialog();
                setLoadingProgressVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns null when the list is missing, the position is at or past the end, or the item is
     * null. The click listener only logs a null result.
     */
    private String getUrlByPosition(int position) {
        String url = null;
        if (mItemList == null) {
            L.w(TAG, "mTitleList is null.");
        } else if (position >= mItemList.size()) {
            L.w(TAG, "poisition is invalid. position: " + position + ", size: " + mItemList.size());
        } else {
            FaqDataStructure.FaqItem item = (FaqDataStructure.FaqItem) mItemList.get(position);
            if (item == null) {
                L.w(TAG, "titleItem is null at position: " + position);
            } else {
                url = item.linkUrl;
                L.i(TAG, "url: " + url);
            }
        }
        return url;
    }
}
