/*
 * Shows one FAQ answer page in a WebView, with an animated loading image that the FaqWebViewClient
 * receives along with mHandler. The page URL comes from the fragment arguments. The client can
 * send MSG_SHOW_REPORT_DIALOG through the handler, which opens a report dialog. That dialog's
 * Report button starts SubmitLogService, and dismissing the dialog pops this fragment off the back
 * stack. The layout is picked by whether the attached activity counts as a tablet.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.faq.FaqManager;
import com.galdador.aop.faq.FaqWebViewClient;
import com.galdador.cloudbaselib.service.SubmitLogService;

/**
 *  Show faq's answer.
 *  @abstract The AnswerFragment object.
 */
public class AnswerFragment extends Fragment
{
    private static final String TAG = "AnswerFragment";

    /**
     * Set in onAttach, before onCreateView reads it to choose between the tablet and phone
     * layouts.
     */
    private boolean mIsTablet = false;

    private WebView mWebView = null;

    private ImageView mLoadingProgress = null;

    /**
     * Built on the first showReportDialog call and kept, so later calls show the same dialog again
     * instead of building another.
     */
    private QuestionDialog mReportDialog = null;

    /**
     * Kept so the click listeners can reach the hosting activity to finish it, read its intent or
     * start a service.
     */
    private Activity mActivity = null;

    /**
     * FaqWebViewClient gets this handler. MSG_SHOW_REPORT_DIALOG opens the report dialog, and every
     * other code is ignored.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case FaqManager.MSG_SHOW_REPORT_DIALOG:
                    L.i(TAG, "FaqManager.MSG_SHOW_REPORT_DIALOG");
                    showReportDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Report button action: sends a fixed app type of 5, an empty email and a fixed busy
     * description to SubmitLogService. The app title id is copied from the hosting activity's own
     * intent, so it is null if that intent lacks the extra.
     */
    private View.OnClickListener mReportClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(getActivity(), SubmitLogService.class);
            intent.putExtra("setAppType", 5);
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");
            intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", 
                    mActivity.getIntent().getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID"));
            mActivity.startService(intent);
        }
    };

    /**
     * Runs however the report dialog closes (Report, Cancel or back), and leaves the answer screen
     * by popping the back stack at once.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            getFragmentManager().popBackStackImmediate();
        }
    };

    private View.OnClickListener mOnBackActionClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getFragmentManager().popBackStackImmediate();
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d(TAG, "AnswerFragment attached.");
        // After super.onAttach this returns the same activity that was passed in, so mActivity and
        // the activity parameter refer to one object.
        mActivity = getActivity();
        mIsTablet = InnerUtil.isTablet(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(mIsTablet ? 
                R.layout.aop_answer_activity_tablet_aop : R.layout.aop_answer_activity_aop, 
                container, false);

        // The back control finishes the whole hosting activity rather than only popping this
        // fragment.
        View backActionView = view.findViewById(R.id.back_action);
        backActionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mActivity.finish();
            }
        });

        // show loading progress
        mLoadingProgress = (ImageView) view.findViewById(R.id.progressRing);
        // Posted to the view's queue so it runs only after the view is attached; the ring's
        // drawable must be an AnimationDrawable or the cast throws.
        mLoadingProgress.post(new Runnable()
        {
            @Override
            public void run()
            {
                AnimationDrawable animDrawable = (AnimationDrawable) mLoadingProgress
                        .getDrawable();
                if (!animDrawable.isRunning())
                {
                    // Calling stop before start makes the animation begin from its first frame.
                    animDrawable.stop();
                    animDrawable.start();
                }
            }
        });

        mWebView = (WebView) view.findViewById(R.id.answer_content);
        // The client receives both the progress ring and the handler, which lets it act on the
        // ring and ask for the report dialog while pages load.
        FaqWebViewClient client = new FaqWebViewClient(mLoadingProgress, mHandler);
        mWebView.setWebViewClient(client);

        // Arguments must be set and hold this key; with no arguments getArguments returns null and
        // this line throws.
        String url = getArguments().getString("com.galdador.ccd.extra.EXTRA_FAQ_URL");
        mWebView.loadUrl(url);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the root view take focus on every resume, so key events reach this fragment's view
        // tree.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
    }

    /**
     *  Show report dialog.
     */
    private void showReportDialog()
    {
        // The dialog's title, buttons, message and dismiss listener are set only once, on the
        // first call.
        if (mReportDialog == null)
        {
            mReportDialog = new QuestionDialog(mActivity, false);
            mReportDialog.setDialogTitle(R.string.report_dialog_title);
            mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
            mReportDialog.setLeftBtnClickListener(mReportClickListener);
            mReportDialog.setDialogRightBtnText(R.string.button_cancel);

            Resources res = getResources();
            // The message is two string resources joined by a blank line, for example "A" and "B"
            // become "A\n\nB".
            StringBuffer sb = new StringBuffer();
            sb.append(res.getString(R.string.report_help_dialog_msg1));
            sb.append("\n\n");
            sb.append(res.getString(R.string.report_dialog_msg2));
            mReportDialog.setDialogMessage(sb.toString());
            mReportDialog.setOnDismissListener(mDismissListener);
        }
        mReportDialog.show();
    }
}
