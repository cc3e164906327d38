/*
 * Lists FAQ questions for one app title and opens a tapped question's answer in AnswerActivity.
 * onStart counts the fragment as online only if the network is connected and the stored power mode
 * is not 1. It then runs fetchFaq: online, it looks up a department id from the title id and calls
 * executeAPI(2, id) on FaqManager; offline, it hands a raw text resource and an id array to
 * createOfflineFaq. Successful method-2 results come back through mParseCompleteListener, which
 * copies the manager's items into mItemList for ListAdapter. Failures show a report dialog that
 * can start SubmitLogService.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.faq.FaqDataStructure;
import com.galdador.aop.faq.FaqManager;
import com.galdador.cloudbaselib.service.SubmitLogService;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 *  Show question list.
 *  @abstract The HelpFragment object.
 */
public class HelpFragment extends Fragment
{
    public static final String TAG_SUFFIX = "@FaqProject";

    /**
     * The shared suffix is appended to every log tag from this fragment.
     */
    private static final String TAG = "HelpFragment" + TAG_SUFFIX;

    private Activity mAttachedActivity;
    
    private View mContainer;
    
    private RelativeLayout mBackButton;
    
    private LayoutInflater mInflater;

    /**
     * Built on the first showReportDialog call and reused afterwards.
     */
    private QuestionDialog mReportDialog = null;

    private ImageView mLoadingProgress = null;
    
    private ListView mListView = null;

    private ListAdapter mAdapter = null;

    /**
     * Stays null until the first successful parse. After that the same list object is cleared and
     * refilled, so the adapter always reads the current items.
     */
    private ArrayList<FaqDataStructure.FaqItem> mItemList = null;

    private FaqManager mFaqManager = null;
    
    /**
     * Filled in onAttach; it picks the layout and controls whether dismissing the report dialog
     * goes back.
     */
    private boolean mIsTablet = false;
    
    /**
     * Still false when onCreateView builds FaqManager; onStart computes the real value and passes
     * it on through updateOnlineStatus.
     */
    private boolean mIsOnline = false;
    
    /**
     * Used only in the warning logged when no department id is found.
     */
    private int mAppType = -1;
    
    /**
     * Read from the arguments in fetchFaq and sent with the report, so a report sent before
     * fetchFaq has run carries null.
     */
    private String mTitleId;

    /**
     * Report button action: starts SubmitLogService with app type 5, an empty email, a fixed busy
     * description and this fragment's title id.
     */
    private View.OnClickListener mReportClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
            intent.putExtra("setAppType", 5);
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");
            intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
            mAttachedActivity.startService(intent);
        }
    };

    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
    {

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // On a phone, closing the report dialog also leaves the screen through the activity's
            // back handling; on a tablet the list stays in place.
            if (!mIsTablet)
            {
                mAttachedActivity.onBackPressed();
            }
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // A null URL (no list yet, a position past the end, or a null item) only logs a
            // warning and opens nothing.
            String url = getUrlByPosition(position);
            if (url != null)
            {
                Intent intent = new Intent(mAttachedActivity, AnswerActivity.class);
                intent.putExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL", url);
                startActivity(intent);
            }
            else
            {
                L.w(TAG, "url is null!");
            }
        }
    };

    private FaqManager.OnParseCompleteListener mParseCompleteListener = new FaqManager.OnParseCompleteListener()
    {
        @Override
        public void onParseComplete(int method, boolean isSucceed)
        {
            L.i(TAG, "method: " + method + ", success: " + isSucceed);
            // Results that arrive after the activity has begun finishing are dropped, so nothing
            // touches a closing screen.
            if (mAttachedActivity.isFinishing())
            {
                return;
            }

            if (isSucceed)
            {
                // Only method 2, the department list, is handled on success; other method codes
                // leave the list and the progress ring unchanged.
                switch(method)
                {
                    // department list
                    case 2:
                        if (mItemList == null)
                        {
                            mItemList = new ArrayList<FaqDataStructure.FaqItem>();
                        }
                        else
                        {
                            mItemList.clear();
                        }

                        // The adapter reads mItemList itself, so the new contents show only after
                        // notifyDataSetChanged below.
                        mItemList.addAll(mFaqManager.getItemList());
                        mAdapter.notifyDataSetChanged();
                        setLoadingProgressVisibility(View.GONE);
                        break;
                }
            }
            else
            {
                // Any failed parse, whatever its method code, shows the report dialog and hides
                // the ring.
                showReportDialog();

                // hide progress
                setLoadingProgressVisibility(View.GONE);
            }
        }
    };

    /**
     * Factory that stores the title id under the arguments key fetchFaq reads; a fragment built
     * another way has no arguments and fetchFaq would throw.
     */
    public static Fragment getFragment(String titleId)
    {
        Fragment frag = new HelpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", titleId);
        frag.setArguments(bundle);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        L.i(TAG);
        mAttachedActivity = activity;
        mIsTablet = InnerUtil.isTablet(activity);
        // The app type is derived from the application info and is only logged later.
        mAppType = InnerUtil.getAcerCloudAppType(activity.getApplicationInfo());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        L.i(TAG);
        mContainer = container;
        mInflater = inflater;
        View v = inflater.inflate(mIsTablet ? R.layout.aop_help_fragment_tablet
                : R.layout.aop_help_fragment, container, false);
        
        // The manager is created here with mIsOnline still false; onStart, which runs after this,
        // updates the status before any fetch.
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
    public void onStart()
    {
        super.onStart();
        NetworkUtility networkUtility = new NetworkUtility(mAttachedActivity);
        // Power mode defaults to 2 when unset. For example, a connected network with mode 1 gives
        // offline, and with mode 2 or no stored value gives online.
        int syncMode = GlobalPreferencesManager.getInt(mAttachedActivity,
                "power_mode_state", 2);
        L.i(TAG, "syncMode: " + syncMode);
        
        mIsOnline = (networkUtility.isNetworkConnected() 
                && (syncMode != 1));
        
        mFaqManager.updateOnlineStatus(mIsOnline);
        
        // Runs on every onStart, so returning to the fragment fetches the list again.
        fetchFaq();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancels the manager's HTTP work before the fragment is destroyed.
        mFaqManager.cancelHttpTask();
        super.onDestroy();
    }
    
    @SuppressWarnings("resource")
    private void fetchFaq()
    {
        // Must run before the online lookup because the department id is derived from this title
        // id.
        mTitleId = getArguments().getString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        
        if (mIsOnline)
        {
            setLoadingProgressVisibility(View.VISIBLE);

            // An empty or null department id skips the request and goes straight to the report
            // dialog, as a failed parse would.
            String id = mFaqManager.getDeptIdByAppTitleId(mTitleId);
            if (!TextUtils.isEmpty(id))
            {
                mFaqManager.executeAPI(2, id);
            }
            else
            {
                L.w(TAG, "id is empty, app type: " + mAppType);
                showReportDialog();
                setLoadingProgressVisibility(View.GONE);
            }
        }
        else
        {
            InputStream input = getResources().openRawResource(
                    R.raw.offline_title);
            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            try
            {
                // readLine drops line terminators, so the lines are joined with nothing between
                // them; for example "ab" and "cd" become "abcd".
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                br.close();
                isr.close();
                input.close();
            }
            catch (IOException e)
            {
                // On a read error the text read so far is still passed to createOfflineFaq below.
                e.printStackTrace();
            }

            // The ids are copied into a plain list in index order, and the TypedArray is recycled
            // once copying is done.
            TypedArray ids = getResources().obtainTypedArray(
                    R.array.aop_offline_faq_id);
            ArrayList<String> idList = null;
            if (ids != null)
            {
                idList = new ArrayList<String>();
                String id = null;
                int size = ids.length();
                for (int i = 0; i < size; i++)
                {
                    id = ids.getString(i);
                    idList.add(id);
                }
                ids.recycle();
            }
            mFaqManager.createOfflineFaq(sb.toString(), idList);
        }
    }

    /**
     * Does nothing but log if the ring has not yet been found in onCreateView.
     */
    private void setLoadingProgressVisibility(int visibility)
    {
        if (mLoadingProgress != null)
        {
            InnerUtil.showProgressbar(mLoadingProgress, visibility);
        }
        else
        {
            L.w(TAG, "mLoadingProgress is null.");
        }
    }

    private void showReportDialog()
    {
        L.i(TAG);
        // The dialog is configured once; later calls only show it again.
        if (mReportDialog == null)
        {
            mReportDialog = new QuestionDialog(mAttachedActivity, false);
            mReportDialog.setDialogTitle(R.string.report_dialog_title);
            mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
            mReportDialog.setLeftBtnClickListener(mReportClickListener);
            mReportDialog.setDialogRightBtnText(R.string.button_cancel);

            Resources res = getResources();
            StringBuffer sb = new StringBuffer();
            // The message is the two string resources with a blank line between them.
            sb.append(res.getString(R.string.report_help_dialog_msg1));
            sb.append("\n\n");
            sb.append(res.getString(R.string.report_dialog_msg2));
            mReportDialog.setDialogMessage(sb.toString());
            mReportDialog.setOnDismissListener(mDismissListener);
        }
        mReportDialog.show();
        
    }
    
    /**
     * Returns null, after logging why, when the list is absent, the position is at or past its
     * size, or the stored item is null. For example, with 3 items, position 3 gives null and
     * position 2 gives the third item's linkUrl.
     */
    private String getUrlByPosition(int position)
    {
        String url = null;
        if (mItemList == null)
        {
            L.w(TAG, "list is null.");
        }
        else
        {
            if (position >= mItemList.size())
            {
                L.w(TAG, "poisition is invalid. position: " + position
                        + ", size: " + mItemList.size());
            }
            else
            {
                FaqDataStructure.FaqItem item = mItemList.get(position);
                if (item == null)
                {
                    L.w(TAG, "item is null at position: " + position);
                }
                else
                {
                    url = item.linkUrl;
                    L.i(TAG, "url: " + url);
                }
            }
        }
        return url;
    }

    /**
     * Reads mItemList directly instead of holding its own copy, which is why the parse listener
     * refills that list and then notifies this adapter.
     */
    private class ListAdapter extends BaseAdapter 
    {

        @Override
        public int getCount()
        {
            // Gives 0 rows before the first successful parse, when mItemList is null.
            int count = 0;
            if (mItemList != null)
            {
                count = mItemList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null instead of throwing when the position is past the list's end.
            if (mItemList != null && mItemList.size() > position)
            {
                return mItemList.get(position);
            }
            else
            {
                return null;
            }
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group)
        {
            View view = null;
            if (mItemList == null || position >= mItemList.size())
            {
                // the list may change before notifyDataSetChanged is called,
                // so avoid indexing past its end
                view = mInflater.inflate(R.layout.aop_faq_list_item, null);
            }
            else
            {
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.aop_faq_list_item, null);
                }

                // A recycled row already carries its holder, which saves the findViewById lookup
                // on each bind.
                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (holder == null)
                {
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView
                            .findViewById(R.id.text_title);
                    convertView.setTag(holder);
                }

                FaqDataStructure.FaqItem info = (FaqDataStructure.FaqItem) getItem(position);
                if (info != null)
                {
                    // A null item leaves whatever title the recycled row showed before.
                    holder.title.setText(info.title);
                }
                
                // The questions are no need to be clicked.
                convertView.setEnabled(false);

                view = convertView;
            }

            return view;
        }
        
    }

    /**
     * Caches a row's title view in the row's tag for reuse when the row is recycled.
     */
    private static class ViewHolder
    {
        public TextView title;
    }
}
