// Stand-in for the Facebook SDK 4.x (FacebookSdk): the real one contacts Facebook's servers on
// init, which no run may reach. It only records that it was initialized.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** The context given to sdkInitialize, null until then. */
    public static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
