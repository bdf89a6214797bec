// Stand-in for Firebase's FirebaseApp (firebase-common): no Firebase app is configured here, so
// getApps is always empty. Nothing is sent anywhere.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>();
    }
}
