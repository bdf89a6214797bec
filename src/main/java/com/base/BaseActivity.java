/*
 * Base class for the app's activities. Each one runs fullscreen and brackets every foreground
 * period with Facebook app-event activation and deactivation. When eMMa is configured, it also
 * checks for rich push URLs on resume and hands new intents to eMMa. Two user flows end in
 * finish(): a confirm-exit dialog whose tag is matched in onConfirmExitDialog, and a runtime
 * permission request that checkPermissions makes with request code 1 and
 * onRequestPermissionsResult handles.
 */
package com.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.base.analytics.EmmaHelper;
import com.base.dialogs.ConfirmExitDialogFragment;
import com.base.dialogs.ConfirmExitDialogFragment.ConfirmExitDialogListener;
import com.base.utils.MyLog;
import com.solvalio.android.eMMa;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public abstract class BaseActivity extends AppCompatActivity implements ConfirmExitDialogListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag and the mask are both FLAG_FULLSCREEN, so only that bit is set and the other
        // window flags stay as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);

        if (EmmaHelper.isEmmaEnabled(this)) {
            eMMa.checkForRichPushUrl(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (EmmaHelper.isEmmaEnabled(this)) {
            eMMa.onNewNotification(this, intent, true);
        }
    }

    /**
     * confirmExit
     */
    public void confirmExit() {
        DialogFragment fragment = ConfirmExitDialogFragment.newInstance();
        // onConfirmExitDialog switches on this tag, so renaming it in only one place would stop
        // the dialog from finishing the activity.
        fragment.show(getSupportFragmentManager(), "fragment_confirm_exit");
    }

    @Override
    public void onConfirmExitDialog(ConfirmExitDialogFragment dialog) {
        String tag = dialog.getTag();
        switch (tag) {
            case "fragment_confirm_exit":
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            // The action-bar up arrow closes this activity instead of using parent navigation.
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * checkPermissions
     * runtime permissions support
     */
    public boolean checkPermissions(final String[] permissions) {

        // The loop stops at the first denied permission but then requests the whole array. For
        // example, with CAMERA granted and RECORD_AUDIO denied, both are requested and false is
        // returned. The user's answer arrives later in onRequestPermissionsResult under request
        // code 1.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) == PackageManager.PERMISSION_DENIED) {

                ActivityCompat.requestPermissions(this, permissions, 1);
                return false;
            }
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        MyLog.d("permissions " + Arrays.toString(permissions));
        MyLog.d("grantResults " + Arrays.toString(grantResults));

        switch (requestCode) {
            // Only request code 1, the one checkPermissions uses, is handled here. The activity
            // finishes when the request was cancelled (empty arrays) or when any permission was
            // denied.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {

                } else {
                    finish();
                }
                return;
        }
    }

    protected void alert(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setNeutralButton("OK", null);
        dialog.create().show();
    }
}
