package com.base;

/**
 * Drawable ids that com.base names; pinned in res/values/public.xml.
 */
public final class R$drawable {
    public static final int ic_notif = 0x7f020000;
}
