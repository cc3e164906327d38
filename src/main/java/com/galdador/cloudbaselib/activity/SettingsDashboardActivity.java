/*
 * Hosts a settings screen that swaps one content fragment at a time: account, general settings,
 * help or contact us. Either a category list sits beside the content (dual panel), or only the
 * content shows and its title goes in the action bar. showItem is the single place that builds the
 * fragment, commits it and records mCurrentFragment and the selection; clicks, back presses and
 * the start extra all route through it. Signing out shows a progress dialog, registers a broadcast
 * receiver and asks for confirmation. The activity finishes when the finish broadcast arrives, and
 * a cancel or failed removal tears the receiver and dialog down again.
 */
package com.galdador.cloudbaselib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.ui.HelpFragment;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.downloader.DownloadStorageHandler;
import com.galdador.cloudbaselib.fragment.AccountFragment;
import com.galdador.cloudbaselib.fragment.ContactUsFragment;
import com.galdador.cloudbaselib.fragment.SettingsFragment;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsDashboardActivity extends PasscodeBaseActivity {
    private final String TAG = SettingsDashboardActivity.class.getSimpleName();
    /**
     * Result code returned to the caller when the account row is tapped while signed out, so the
     * caller can start sign-in.
     */
    public final static int RESULT_SIGN_IN = 1;
    /**
     * Fragment indices double as dual-panel list positions; there is no constant for 3, but
     * showItem treats 3 like CONTACT_US_FRAGMENT.
     */
    public final static int ACCOUNT_FRAGMENT = 0;
    public final static int SETTING_FRAGMENT = 1;
    public final static int HELP_FRAGMENT = 2;
    public final static int CONTACT_US_FRAGMENT = 4;

    /**
     * True only when the inflated layout contains the category list view, so the layout resource
     * alone decides between the two modes.
     */
    private boolean mUsingDualPanel = false;
    private ListView mCategoryList;
    private CategoryItemAdapter mAdapter;

    /**
     * The fragment currently committed into setting_item_content; onBackPressed, onActivityResult
     * and the storage dialog callback all cast or forward to it.
     */
    private Fragment mSettingItem = null;
    /**
     * Index last passed to a successful showItem; clicks on the same position are ignored by
     * comparing against it.
     */
    private int mCurrentFragment = 0;
    private int mAppType;
    private String mTitleId;
    /**
     * Taken from the start-fragment extra, defaulting to SETTING_FRAGMENT; it also decides whether
     * back exits straight away.
     */
    private int mStartFragment;

    private DownloadStorageHandler mDownloadStorageHandler;
    private Dialog mLogOutDialog = null;
    private LogoutReceiver mLogoutReceiver;
    private Account[] mAccountList;
    private Account mAccount = null;
    private ArrayList<String> mCacheFolderList;

    private Dialog mProgressDialog;

    private AdapterView.OnItemClickListener mOnCategoryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Tapping the row that is already shown does nothing. Tapping the account row while
            // signed out reports RESULT_SIGN_IN and closes instead of opening the account
            // fragment.
            if (mCurrentFragment != position) {
                if (position == ACCOUNT_FRAGMENT && !Sys.isSignedInAcerCloud(SettingsDashboardActivity.this)) {
                    setResult(RESULT_SIGN_IN);
                    finish();
                } else {
                    showItem(position);
                    view.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.ic_listview_press_bg));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingdashboard_activity);
        mCategoryList = (ListView) findViewById(R.id.category_list);
        // Only the dual-panel layout has category_list, so a null lookup means single-panel mode
        // and mCategoryList and mAdapter stay null.
        mUsingDualPanel = mCategoryList != null;

        mAppType = Sys.getAppType(getPackageName());
        mTitleId = Sys.getTitleIdByPackageName(getApplicationInfo().packageName);

        if (Sys.isMVP(mAppType)) {
            mDownloadStorageHandler = new DownloadStorageHandler(this, new Handler());

            mDownloadStorageHandler.setDialogDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When the storage dialog closes, the settings fragment rechecks its SD-card
                    // item, but only if that fragment is the one on screen.
                    if (mCurrentFragment == SETTING_FRAGMENT) {
                        if (mSettingItem != null)
                            ((SettingsFragment) mSettingItem).checkStoreFilesOnSdItemEnabled(null);
                    }
                }
            });
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mStartFragment = bundle.getInt("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", SETTING_FRAGMENT);
        } else {
            mStartFragment = SETTING_FRAGMENT;
        }

        if (mUsingDualPanel) {
            String[] category;
            // App types 2 and 3 get a fifth row. For example, type 2 builds five titles, and the
            // last one has its %appName% placeholder replaced by the app's title string.
            if (mAppType == 2 || mAppType == 3) {
                category = new String[5];
            } else {
                category = new String[4];
            }
            category[0] = getResources().getString(R.string.acer_account);
            category[1] = getResources().getString(R.string.general);
            category[2] = getResources().getString(R.string.settings_category_help);
            category[3] = getResources().getString(R.string.feedback_title);
            if (mAppType == 2 || mAppType == 3) {
                category[4] = getResources().getString(R.string.premium_title).replace(
                        "%appName%", getString(Sys.getAppTitleResId(mAppType)));
            }
            mAdapter = new CategoryItemAdapter(SettingsDashboardActivity.this,
                    R.layout.setting_category_item, R.id.category_item_title, category);
            mCategoryList.setAdapter(mAdapter);
            mCategoryList.setOnItemClickListener(mOnCategoryItemClickListener);
        }
        mAccountList = Sys.getAcerCloudAccounts(this);
        // Only the first account returned is used for sign-out; with none, the logout callback
        // starts sign-in instead.
        mAccount = (mAccountList != null && mAccountList.length > 0) ? mAccountList[0] : null;

        // The start fragment is shown before the cache list is read, so the fragment cannot see
        // mCacheFolderList while it is being created.
        showItem(mStartFragment);
        Log.d(TAG, "using Dual Panel " + mUsingDualPanel);
        // The cache folder list is read only for app type 2; for every other type
        // getCacheFolerList returns null.
        if (mAppType == 2 && bundle != null) {
            mCacheFolderList = bundle.getStringArrayList("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_REMOVE_CACHE_LIST");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Storage receivers are registered in onStart and unregistered in onStop, so they are only
        // active while the activity is visible.
        if (mDownloadStorageHandler != null)
            mDownloadStorageHandler.registerReceivers();
    }

    @Override
    protected void onStop() {
        if (mDownloadStorageHandler != null)
            mDownloadStorageHandler.unregisterReceivers();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterLogoutReceiver();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen while neither signed in nor deferred to sign in later closes it
        // at once; otherwise external storage is rechecked.
        if (!Sys.isSignedInAcerCloud(this) && !Sys.isSignInLater(this)) {
            finish();
        } else {
            if (mDownloadStorageHandler != null)
                mDownloadStorageHandler.checkExternalStorageChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home arrow behaves like back, and the item is still passed on to super whose result
        // is returned.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public ArrayList<String> getCacheFolerList() {
        return mCacheFolderList;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "back pressed");
        // Opened directly on help or account, back leaves the activity instead of returning to
        // general settings.
        if (mStartFragment == HELP_FRAGMENT) {
            finish();
        } else if (mStartFragment == ACCOUNT_FRAGMENT) {
            finish();
        } else {
            // When the contact-us fragment is shown and reports it can go back, this does nothing,
            // leaving that fragment to navigate internally.
            if (mCurrentFragment == CONTACT_US_FRAGMENT &&
                    ((ContactUsFragment) mSettingItem).canGoBack()) {
                // ContactUsFragment handles it
            } else {
                // In single-panel mode, back from any page but settings returns to settings; from
                // settings, or in dual panel, it finishes.
                if (mUsingDualPanel || SETTING_FRAGMENT == mCurrentFragment) {
                    finish();
                } else {
                    showItem(SETTING_FRAGMENT);
                }
            }
        }
    }

    public boolean isUsingDualPanel() {
        return mUsingDualPanel;
    }

    public void showItem(int index) {
        String title = getString(R.string.settings);
        switch (index) {
        case ACCOUNT_FRAGMENT:
            // The logout callback is attached here and runs only when the user taps logout in the
            // account fragment.
            mSettingItem = AccountFragment.getFragment(mTitleId, new AccountFragment.OnLogoutClickCallback() {

                @Override
                public void onLogoutClickListener() {
                    // With an account present, the progress dialog is shown and the receiver
                    // registered before the confirmation dialog appears, so both must be undone on
                    // cancel or failure.
                    if (mAccount != null) {
                        showProgressDialog(false);
                        registerLogoutReceiver();
                        removeCurrentAccount();
                    } else {
                        showItem(SettingsDashboardActivity.SETTING_FRAGMENT);
                        Sys.signInAcerCloud(SettingsDashboardActivity.this);
                    }
                }
            });

            title = getString(R.string.acer_account);
            break;

        case SETTING_FRAGMENT:
            mSettingItem = new SettingsFragment();
            title = getString(R.string.settings);
            break;

        case HELP_FRAGMENT:
            mSettingItem = HelpFragment.getFragment(mTitleId);
            title = getString(R.string.settings_category_help);
            break;

        // Position 3 is the feedback row in the dual-panel list and opens the contact-us fragment,
        // the same as CONTACT_US_FRAGMENT.
        case 3: // the dual-panel feedback entry
        case CONTACT_US_FRAGMENT:
            mSettingItem = ContactUsFragment.newInstance();
            title = getString(R.string.contact_us);
            break;

        default:
            break;
        }
        if (mSettingItem == null) {
            L.e(TAG, "mSettingItem is null, index=" + index);
        } else {
            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction ft = fragmentMgr.beginTransaction();
            ft.replace(R.id.setting_item_content, mSettingItem);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Committing while allowing state loss avoids an IllegalStateException when showItem
            // runs after the activity state was saved, for example from a callback; the
            // transaction may then be lost on restore.
            ft.commitAllowingStateLoss();
            mCurrentFragment = index;
            // Dual panel marks the row through the adapter and redraws the list; single panel
            // shows the page title in the action bar instead.
            if (mUsingDualPanel) {
                mAdapter.setSelectedItem(index);
                mCategoryList.invalidateViews();
            } else {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand to whichever fragment is current, so a result arriving
        // after a switch goes to the newer fragment.
        if (mSettingItem != null) {
            mSettingItem.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void registerLogoutReceiver() {
        // Registering at most once prevents duplicate receivers when logout is tapped repeatedly.
        if (null == mLogoutReceiver) {
            mLogoutReceiver = new LogoutReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG");
            registerReceiver(mLogoutReceiver, filter);
        }
    }

    private void unregisterLogoutReceiver() {
        if (null != mLogoutReceiver) {
            // Clearing the field after unregistering makes repeated calls do nothing, because the
            // receiver, the error path and onDestroy may each call this.
            unregisterReceiver(mLogoutReceiver);
            mLogoutReceiver = null;
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The finish broadcast ends the logout flow by removing the receiver, hiding progress
            // and closing the activity.
            if (intent.getAction().equals("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG")) {
                unregisterLogoutReceiver();
                dismissProgressDialog();
                finish();
            }
        }
    }

    private void removeCurrentAccount() {
        QuestionDialog dialog = new QuestionDialog(this);
        dialog.setPositiveButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removal is asynchronous; with a null handler the callback runs on the main
                // thread. Success does nothing here because the activity waits for the finish
                // broadcast to close.
                AccountManager.get(SettingsDashboardActivity.this).removeAccount(
                        mAccount, new AccountManagerCallback<Boolean>() {

                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                boolean error = true;
                                try {
                                    // A false result and any of the exceptions below are all
                                    // treated as failure, logged, and end the pending logout.
                                    if (future.getResult()) {
                                        error = false;
                                    }
                                } catch (OperationCanceledException e) {
                                } catch (IOException e) {
                                } catch (AuthenticatorException e) {
                                }
                                if (error) {
                                    Log.e(TAG, "removing account encounter some errors");
                                    unregisterLogoutReceiver();
                                    dismissProgressDialog();
                                }
                            }
                        }, null);
            }
        });
        // Declining sign-out undoes the receiver registration and progress dialog set up before
        // this dialog was shown.
        dialog.setNegativeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unregisterLogoutReceiver();
                dismissProgressDialog();
            }
        });
        dialog.setDialogTitle(R.string.sign_out_account_caption);
        // The message is formatted with the current app's title as its argument.
        dialog.setDialogMessage(getString(R.string.sign_out_account_message, getString(Sys.getAppTitleResId(mAppType))));
        dialog.setDialogPositiveButtonText(R.string.yes);
        dialog.setDialogNegativeButtonText(R.string.no);
        dialog.show();
    }

    public void showProgressDialog(boolean cancelable) {
        // One dialog is created lazily and reused; later calls only update whether it can be
        // cancelled and show it if hidden.
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(this, getApplicationName(),
                    getString(R.string.progress_msg), cancelable);
        } else {
            mProgressDialog.setCancelable(cancelable);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Only dismisses; the instance is kept so showProgressDialog can reuse it.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private String getApplicationName() {
        final PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        // Uses the package's own label as the dialog title, falling back to the platform's alert
        // title string when the package lookup throws.
        return (String) (applicationInfo != null ? packageManager
                .getApplicationLabel(applicationInfo) : getString(android.R.string.dialog_alert_title));
    }

    /**
     * Highlights the row whose position equals mSelectedPos, which showItem sets through
     * setSelectedItem before redrawing the list.
     */
    private class CategoryItemAdapter extends ArrayAdapter<String> {
        /**
         * Starts at 0, but showItem in onCreate sets it before the list is first drawn.
         */
        private int mSelectedPos;
        private int mItemLayout;
        private int mTextViewID;

        public CategoryItemAdapter(Context context, int resource,
                int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            mItemLayout = resource;
            mTextViewID = textViewResourceId;
        }

        public void setSelectedItem(int pos) {
            mSelectedPos = pos;
            Log.d(TAG, "selected item:" + pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused and only inflated when none is supplied, so every
            // branch below must reset background and text colour.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(mItemLayout, null);
            }

            final String item = getItem(position);

            TextView text = (TextView) v.findViewById(mTextViewID);
            text.setText(item);

            Resources res = getContext().getResources();
            if (position == mSelectedPos) {
                // Selected-row colours depend on app type: types 3 and 2 use their own background
                // colours, type 1 uses plain red, and any other type uses the pressed drawable.
                if (mAppType == 3) {
                    v.setBackgroundColor(res
                            .getColor(R.color.setting_category_background_selection));
                    text.setTextColor(res
                            .getColor(R.color.setting_category_text_selection));
                } else if (mAppType == 2) {
                    v.setBackgroundColor(res
                            .getColor(R.color.setting_category_photo_background_selection));
                    text.setTextColor(res
                            .getColor(R.color.setting_category_text_selection));
                } else if (mAppType == 1) {
                    v.setBackgroundColor(Color.RED);
                    text.setTextColor(res
                            .getColor(R.color.setting_category_text_selection));
                } else {
                    v.setBackgroundDrawable(res
                            .getDrawable(R.drawable.ic_listview_press_bg));
                }
            } else {
                v.setBackgroundColor(res
                        .getColor(R.color.setting_category_background_normal));
                // Unselected rows always get the normal background, but the text colour selector
                // is applied only for app types 1, 2 and 3.
                if (mAppType == 3
                        || mAppType == 2
                        || mAppType == 1) {
                    text.setTextColor(res.getColorStateList(R.drawable.sel_settings_category_text));
                }
            }
            return v;
        }
    }
}
