/*
 * Gates startup on runtime permissions, then hands the launching intent to the right screen and
 * closes itself. When the portal check passes, checkPermissions requests whichever of the four
 * permissions are missing. If nothing is missing, or once the grant callback returns, the intent
 * is forwarded according to its action. Only a denied storage permission stops the flow; it shows
 * a dialog that either re-requests the permission, opens the app's system settings, or exits.
 * Results from the settings screen and from the portal both come back through onActivityResult,
 * which re-runs the check.
 */
package com.galdador.remotefiles.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;

import java.util.ArrayList;

public class RemoteFilesMainActivity extends Activity {

    private static final String TAG = RemoteFilesMainActivity.class.getSimpleName();

    /**
     * All four are requested together at startup, but only WRITE_EXTERNAL_STORAGE is required to
     * continue; the others may be denied.
     */
    private final String[] PERMISSIONS = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_CONTACTS"
        };

    private final int PERMISSIONS_REQUEST = 0;
    private final int PERMISSION_SETTING_REQUEST = 0;
    private final int PERMISSION_PORTAL_REQUEST = 1;

    private Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        checkPermissions();
    }

    private void checkPermissions() {
        // Continues only when the portal check returns 0; any other value does nothing here. A
        // later onActivityResult with PERMISSION_PORTAL_REQUEST either closes the activity on
        // cancel or runs this check again.
        if (Sys.checkPortalPermission(this, PERMISSION_PORTAL_REQUEST) == 0) {
            ArrayList<String> requestList = new ArrayList<>();
            // Collects only the permissions not yet granted, so a second pass after the user
            // returns asks again just for what is still missing.
            for (String permission : PERMISSIONS) {
                int result = ContextCompat.checkSelfPermission(mActivity, permission);
                L.i(TAG, "check " + permission + ", result is " + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(permission);
                }
            }
            String requestedPermissions[] = new String[requestList.size()];
            requestedPermissions = requestList.toArray(requestedPermissions);
            if (requestedPermissions != null && requestedPermissions.length > 0) {
                ActivityCompat.requestPermissions(mActivity, requestedPermissions, PERMISSIONS_REQUEST);
            } else {
                // Everything is already granted, so the intent is routed at once and this screen
                // closes without showing anything.
                startActivityByAction(getIntent());
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                boolean storageDeny = false;
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; ++i) {
                        L.i(TAG, permissions[i] + " requested result is " + grantResults[i]);
                        // Only the storage result matters, and the loop stops at its entry, so
                        // other denials are ignored. If the arrays are empty, as when a request is
                        // interrupted, storageDeny stays false and startup continues.
                        if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                storageDeny = true;
                            }
                            break;
                        }
                    }
                }
                if (storageDeny) {
                    // The dialog's OK button can re-request storage with PERMISSIONS_REQUEST,
                    // which lands back here, or open settings with PERMISSION_SETTING_REQUEST,
                    // which is handled in onActivityResult.
                    showStoragePermissionDeniedDialog(this, PERMISSIONS_REQUEST, PERMISSION_SETTING_REQUEST);
                } else {
                    startActivityByAction(getIntent());
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PERMISSION_SETTING_REQUEST:
                checkPermissions();
                break;
            case PERMISSION_PORTAL_REQUEST:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    checkPermissions();
                }
                break;
        }
    }

    private void startActivityByAction(Intent intent) {
        // Dispatches on the launching action. The incoming intent itself is reused through
        // setClass, so its data and extras reach the target screen.
        switch(intent.getAction()) {
            case Intent.ACTION_VIEW:
                Uri url = intent.getData();
                // Shared-file links use the abfiles scheme.
                if (url.getScheme().equals("abfiles")) {
                    intent.setClass(this, SharedFilesActivity.class);
                    startActivity(intent);
                }
                // A view link with any other scheme starts nothing, though the caller still
                // finishes.
                break;

            case Intent.ACTION_SEND:
            case Intent.ACTION_SEND_MULTIPLE:
                intent.setClass(this, UploadActivity.class);
                startActivity(intent);
                break;

            default:
                // A plain launch, or any other action, opens the main screen with a fresh intent.
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
    }

    /**
     * Public variant for other screens: the -1 codes mean no OK button is added, which leaves only
     * the exit choice.
     */
    public static void showStoragePermissionDeniedDialog(final Activity activity) {
        showStoragePermissionDeniedDialog(activity, -1, -1);
    }

    private static void showStoragePermissionDeniedDialog(final Activity activity, final int requestPermissionCode, final int startPermissionSettingCode) {
        if (activity != null) {
            String appName = activity.getString(R.string.app_name);
            // Wraps the activity in the AppCompat light theme so the dialog takes that style
            // whatever the caller's own theme is.
            Context themeContext = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light);
            AlertDialog dialog = new AlertDialog.Builder(themeContext).create();
            dialog.setMessage(activity.getString(R.string.need_permission_storage, appName));
            if (requestPermissionCode != -1) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While the system still allows a rationale, the permission is asked for
                        // again in place. Otherwise the app details settings page is opened so the
                        // user can grant storage there.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestPermissionCode);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, startPermissionSettingCode);
                        }
                    }
                });
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.update_dialog_button_2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finishAffinity, available from API 16, closes this activity and the ones
                    // below it with the same affinity; older versions close only the caller.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        activity.finishAffinity();
                    } else {
                        activity.finish();
                    }
                }
            });
            // Dismissing the dialog with back exits the same way as the negative button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        activity.finishAffinity();
                    } else {
                        activity.finish();
                    }
                }
            });
            dialog.show();
        }
    }

}
