// Stand-in for Firebase Instance ID's FirebaseInstanceId (before version 21): no token is ever
// issued here, so getToken answers null; nothing is sent anywhere.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
