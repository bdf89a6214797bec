package com.base.events;

import java.util.Map;

/**
 * Posted sticky by GetExtraUserInfoTask with the extra user info it gathered.
 */
public class UserInfoEvent {

    public Map<String, String> extraUserInfo;

    public UserInfoEvent(Map<String, String> extraUserInfo) {
        this.extraUserInfo = extraUserInfo;
    }
}
