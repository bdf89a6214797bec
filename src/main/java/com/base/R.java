package com.base;

/**
 * Resource ids that com.base names; pinned in res/values/public.xml.
 */
public final class R {

    /**
     * Resource ids that com.base passes to Context.getString.
     */
    public static final class string {
        public static final int emma_session_key = 0x7f060080;
        public static final int emma_social_key = 0x7f060081;
        public static final int emma_web_service_url = 0x7f060082;
    }

    public static final class drawable {
        public static final int ic_notif = 0x7f020000;
    }
}
