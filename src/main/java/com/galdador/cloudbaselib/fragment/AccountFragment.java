/*
 * Shows the signed-in account in a settings screen and offers sign-out, or sign-in when no account
 * exists. The button click only calls the host's OnLogoutClickCallback. Edit-profile and
 * reset-password links open a web page for app types 1 to 3. removeCurrentAccount asks for
 * confirmation, removes the account through AccountManager and shows a waiting dialog. The dialog
 * and the activity close when a logout-finish broadcast arrives at LogoutReceiver.
 */
package com.galdador.cloudbaselib.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.IOException;

public class AccountFragment extends Fragment {

    private final String TAG = "AccountFragment";
    private Account[] mAccountList;
    /**
     * First account from Sys, or null, which switches the view to its sign-in form.
     */
    private Account mAccount = null;
    /**
     * Created on first use by showSigningDialog and reused afterwards.
     */
    private Dialog mLogOutDialog = null;
    private SettingsDashboardActivity mActivity = null;
    private int mAppType;
    private Button mButton;
    private TextView mEditProfile;
    private TextView mResetPassword;
    /**
     * Non-null exactly while registered; both register and unregister rely on this.
     */
    private LogoutReceiver mLogoutReceiver;
    private OnLogoutClickCallback mOnLogoutClickCallback;

    /** Sign-out (or, without an account, sign-in) is left to the host. */
    public interface OnLogoutClickCallback {
        void onLogoutClickListener();
    }

    /**
     * The callback is stored directly on the instance; titleId is not read.
     */
    public static Fragment getFragment(String titleId, OnLogoutClickCallback callback) {
        AccountFragment fragment = new AccountFragment();
        fragment.mOnLogoutClickCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_fragment, container, false);

        // The host activity must be a SettingsDashboardActivity, or this cast throws.
        mActivity = (SettingsDashboardActivity) getActivity();
        mAppType = Sys.getAppType(mActivity.getPackageName());

        mButton = (Button)v.findViewById(R.id.signout_btn);
        // if logout is turned off, show a disabled button
        if ((3 == mAppType) && (isTurnOffLogout())) {
            mButton.setEnabled(false);
            mButton.setOnClickListener(null);
        }else {
            mButton.setOnClickListener(mButtonOnClickListener);
        }

        mAccountList = Sys.getAcerCloudAccounts(mActivity);
        mAccount = (mAccountList != null && mAccountList.length > 0) ? mAccountList[0] : null;
        if (mAccount != null) {
            ((TextView)v.findViewById(R.id.account_name)).setText(mAccount.name);
            Log.d(TAG, "account existed ");
        } else { // no account
            // The app's label is placed into the second line of the sign-in reminder.
            int resId = mActivity.getApplicationInfo().labelRes;
            String appName = getResources().getString(resId);
            String stringSigninAccount_Line1 = String.format(getResources().getString(
                    R.string.settings_item_account_signin_remind));
            String stringSigninAccount_Line2 = String.format(getResources().getString(
                    R.string.settings_item_account_signin_remind1, appName));
            ((TextView)v.findViewById(R.id.account_name)).setText(stringSigninAccount_Line1 + " "
                    + stringSigninAccount_Line2);

            // change button to sign in
            mButton.setText(R.string.dialog_signin_ok);
        }

        // For other app types these two fields stay null and the links get no listener.
        if (3 == mAppType || 2 == mAppType || 1 == mAppType) {
            mEditProfile = (TextView)v.findViewById(R.id.edit_profile);
            mResetPassword = (TextView)v.findViewById(R.id.reset_password);
            mEditProfile.setOnClickListener(mEditProfileClickListener);
            mResetPassword.setOnClickListener(mResetPasswordClickListener);
        }
        return v;
    }

    // for Monkey Test.
    private boolean isTurnOffLogout() {
        // Builds the external-storage root path, then appends
        // Android/data/<package>/files/TurnOffLogoutForMonkey.txt; the file's existence alone
        // decides the result.
        String fileDirectory = Sys.includeTrailingPathDelimitor(Environment
                .getExternalStorageDirectory().getAbsolutePath());
        fileDirectory = fileDirectory.concat("Android/data/" + mActivity.getPackageName()
                + "/files/TurnOffLogoutForMonkey.txt");
        Log.i("AccountFragment", "The file for turn off log out should be " + fileDirectory);
        File f = new File(fileDirectory);
        return f.exists();
    }

    /**
     * Shows a yes/no dialog. On yes, it removes mAccount asynchronously and opens the waiting
     * dialog only if removal reports success.
     */
    private void removeCurrentAccount() {
        QuestionDialog questionDialog = new QuestionDialog(mActivity);
        questionDialog.setPositiveButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AccountManager.get(mActivity).removeAccount(
                        mAccount, new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                // Starts as true so a cancelled, I/O or authenticator failure is
                                // treated as a removal error.
                                boolean removingError = true;
                                try {
                                    removingError = !future.getResult(); // removingError
                                                                         // True
                                                                         // means
                                                                         // unable
                                                                         // to
                                                                         // remove
                                                                         // account
                                } catch (OperationCanceledException oce) {

                                } catch (IOException ioe) {

                                } catch (AuthenticatorException ae) {

                                }
                                if (removingError) {
                                    Log.e(TAG, "removing account encounter some errors");
                                } else {
                                    // With no Handler passed, AccountManager runs this callback on
                                    // the main thread, so showing a dialog here is allowed.
                                    showSigningDialog();
                                }
                            }
                        }, null);
            }
        });
        // Falls back to the application label when no app title string is found.
        String appTitle = getString(Sys.getAppTitleResId(mAppType));
        if (appTitle == null && (mActivity.getApplicationInfo() != null)) {
            appTitle = getString(mActivity.getApplicationInfo().labelRes);
        }
        String stringConfirmDialogMessage = getString(R.string.sign_out_account_message, appTitle);
        questionDialog.setDialogTitle(R.string.sign_out_account_caption);
        questionDialog.setDialogMessage(stringConfirmDialogMessage);
        questionDialog.setDialogPositiveButtonText(R.string.yes);
        questionDialog.setDialogNegativeButtonText(R.string.no);
        questionDialog.show();
    }

    /**
     * Both links open the same account web page in a browser.
     */
    private View.OnClickListener mEditProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Uri webpage = Uri.parse("https://account.galdador.com");
            android.content.Intent intent = new android.content.Intent(Intent.ACTION_VIEW, webpage);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
    };
    private View.OnClickListener mResetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Uri webpage = Uri.parse("https://account.galdador.com");
            android.content.Intent intent = new android.content.Intent(Intent.ACTION_VIEW, webpage);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
    };

    /**
     * Only defers to the host; a null callback makes the click do nothing.
     */
    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnLogoutClickCallback != null) {
                mOnLogoutClickCallback.onLogoutClickListener();
            }
        }
    };

    /**
     * The null check keeps repeated calls from registering a second receiver.
     */
    private void registerLogoutReceiver() {
        if (mLogoutReceiver == null) {
            mLogoutReceiver = new LogoutReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG");
            mActivity.registerReceiver(mLogoutReceiver, filter);
        }
    }

    /**
     * Clearing the field lets a later register call work again and stops a second unregister from
     * throwing.
     */
    private void unregisterLogoutReceiver() {
        if (mLogoutReceiver != null) {
            mActivity.unregisterReceiver(mLogoutReceiver);
            mLogoutReceiver = null;
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unregisters first so the receiver is gone before the dialog is dismissed and the
            // activity finishes.
            if (action.equals("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG")) {
                unregisterLogoutReceiver();
                dismissSigningDialog();
                mActivity.finish();
            }
        }
    }

    public void showSigningDialog() {
        if (mLogOutDialog == null) {
            mLogOutDialog = new Dialog(mActivity);
            mLogOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mLogOutDialog.setContentView(R.layout.dialog_waiting);
            mLogOutDialog.setCancelable(false);
        }
        // Posting to the view delays starting the animation until the view is attached, since
        // starting an AnimationDrawable earlier may not animate.
        mLogOutDialog.findViewById(R.id.progressBar1).post(new Runnable() {
            @Override
            public void run() {
                ImageView loadImageView = (ImageView)mLogOutDialog.findViewById(R.id.progressBar1);
                AnimationDrawable animationDrawable = (AnimationDrawable)loadImageView
                        .getDrawable();
                // Stopping before starting restarts the animation from its first frame when the
                // dialog is shown again.
                animationDrawable.stop();
                animationDrawable.start();
            }
        });
        TextView textView = (TextView)mLogOutDialog.findViewById(R.id.load_wording);
        textView.setText(R.string.waiting);
        mLogOutDialog.show();
    }

    /**
     * Returns true only when a visible dialog was actually dismissed.
     */
    public boolean dismissSigningDialog() {
        if (mLogOutDialog != null && mLogOutDialog.isShowing()) {
            mLogOutDialog.dismiss();
            return true;
        }
        return false;
    }

}
