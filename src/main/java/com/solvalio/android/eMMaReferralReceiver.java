package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Receives the install referrer broadcast (com.android.vending.INSTALL_REFERRER). The "referrer"
 * extra is a query string such as "utm_source=x&utm_campaign=y"; its campaign, term and content are
 * stored, and eMMaBaseSDK sends them with the base parameters of its requests.
 */
public class eMMaReferralReceiver extends BroadcastReceiver {

    private static final String CAMPAIGN = "eMMa_Referrer_Campaign";
    private static final String TERM = "eMMa_Referrer_Term";
    private static final String CONTENT = "eMMa_Referrer_Content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Uri uri = Uri.parse("?" + referrer);
        // A new referrer replaces all three values; a missing one is removed.
        SharedPreferences.Editor editor = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).edit();
        put(editor, CAMPAIGN, uri.getQueryParameter("utm_campaign"));
        put(editor, TERM, uri.getQueryParameter("utm_term"));
        put(editor, CONTENT, uri.getQueryParameter("utm_content"));
        editor.commit();
    }

    private static void put(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }

    /**
     * @return the stored campaign, "-1" when there is none
     */
    public static String getReferrerCampaign(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString(CAMPAIGN, "-1");
    }

    /**
     * @return the stored utm term, or null
     */
    public static String getUtmTerm(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString(TERM, null);
    }

    /**
     * @return the stored utm content, or null
     */
    public static String getUtmContent(Context context) {
        return context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getString(CONTENT, null);
    }
}
