/*
 * Stand-in for Google's GCM client (com.google.android.gms.gcm.GoogleCloudMessaging), which no
 * registry serves. It contacts nothing: register hands out a registration id the way the push
 * service does, by the registration broadcast (com.google.android.c2dm.intent.REGISTRATION with
 * "registration_id") to the app's own receiver, and unregister sends the same broadcast with
 * "unregistered". It keeps what it was given in static fields a test can read.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** Every sender id register was given, oldest first. */
    public static final List<String> senderIds = new ArrayList<String>();
    /** The id handed out; null while unregistered. */
    public static String registrationId;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senders) throws IOException {
        if (senders == null || senders.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String id;
        synchronized (GoogleCloudMessaging.class) {
            for (String sender : senders) {
                senderIds.add(sender);
            }
            if (registrationId == null) {
                registrationId = "gcm-" + UUID.randomUUID();
            }
            id = registrationId;
        }
        broadcast("registration_id", id);
        return id;
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            registrationId = null;
        }
        broadcast("unregistered", context.getPackageName());
    }

    private void broadcast(String extra, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        context.sendBroadcast(intent);
    }
}
