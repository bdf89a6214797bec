/*
 * Robolectric tests that build MainActivity through its lifecycle and drive BaseActivity's exit
 * dialog, permission checks and home button, asserting each time whether the activity ends up
 * finishing.
 */
package com.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.cfw.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** BaseActivity's services, through the app's MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // each test begins from a resumed activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void confirmingExitFinishes() {
        MainActivity activity = start();
        activity.confirmExit();
        // Fragment commits run later on the main looper, so it is idled before the dialog is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_confirm_exit");
        // Checked before the click, so merely showing the dialog is shown not to finish.
        assertFalse(activity.isFinishing());
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionIsRequestedAgainAndFinishes() {
        MainActivity activity = start();
        // With nothing granted, checkPermissions returns false and requests the permissions with
        // code 1, the code the result below answers.
        assertFalse(activity.checkPermissions(PERMISSIONS));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledRequestFinishes() {
        MainActivity activity = start();
        // Empty arrays are what the platform delivers when a request is interrupted; that case
        // finishes like a denial.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionDoesNotFinish() {
        MainActivity activity = start();
        // Granting on the shadow application is what lets checkPermissions return true and skip
        // the request.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(activity.checkPermissions(PERMISSIONS));

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeFinishes() {
        MainActivity activity = start();
        // onOptionsItemSelected reports the home item as handled and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
