package com.base;

/**
 * Resource ids that com.base passes to Context.getString; pinned in res/values/public.xml.
 */
public final class R$string {
    public static final int emma_session_key = 0x7f060080;
    public static final int emma_social_key = 0x7f060081;
    public static final int emma_web_service_url = 0x7f060082;
}
