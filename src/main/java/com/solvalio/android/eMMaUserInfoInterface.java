package com.solvalio.android;

import org.json.JSONObject;

/**
 * Implemented by the activity that asks eMMaBaseSDK.getUserID or getUserInfo; the answer arrives
 * here, at once from the cache or after the server's user info answer.
 */
public interface eMMaUserInfoInterface {

    void OnGetUserID(int userId);

    void OnGetUserInfo(JSONObject userInfo);
}
