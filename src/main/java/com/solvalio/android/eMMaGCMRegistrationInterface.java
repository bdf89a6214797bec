package com.solvalio.android;

/**
 * Implemented by the app's activity to receive the GCM token once the device registered.
 */
public interface eMMaGCMRegistrationInterface {
    void onGCMRegister(String token);
}
