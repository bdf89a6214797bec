/*
 * Keeps the Argo session id in the default SharedPreferences under pref_argo_session_id and picks
 * the Argo language. initArgoSession reports success at once when an id is stored. Otherwise it
 * asks ArgoApiService for a session, using credentials from string resources, and leaves the
 * outcome to ArgoSessionCallback. getArgoLang matches the device language against the argo_langs
 * list.
 */
package com.torvoza.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torvoza.ArgoApiService;
import com.torvoza.R;

import java.util.Arrays;
import java.util.List;

import unnamed.ArgoSessionCallback;

/**
 * Preferences helper class
 */
public class ArgoPrefUtils {

    /**
     * Told whether an Argo session is available; implemented by an Activity (initArgoSession uses
     * it as the Context too).
     */
    public interface ArgoSessionListener {
        void OnArgoSessionInit(boolean success);
    }

    private static final String logTag = ArgoPrefUtils.class.getSimpleName();

    /**
     * session helpers
     */

    public static String getTag() {
        return logTag;
    }

    public static void saveArgoSessionId(Context context, String sessionId) {
        storeSessionId(context, sessionId);
    }

    public static String getArgoSessionId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_argo_session_id", null);
    }

    /**
     * initArgoSession - reports an existing session or requests a new one
     */
    public static void initArgoSession(ArgoSessionListener listener) {
        // The listener must also be a Context, normally an Activity; any other implementation
        // fails this cast with a ClassCastException.
        Context context = (Context) (listener);
        String argoSessionId = getArgoSessionId(context);
        if (argoSessionId != null) {
            // Called synchronously, before initArgoSession returns; the request path passes the
            // listener to ArgoSessionCallback instead.
            listener.OnArgoSessionInit(true);
        } else {
            String argoWebsiteId = context.getString(R.string.app_websiteid);
            String argoUsername = context.getString(R.string.session_login);
            String argoPassword = context.getString(R.string.session_password);
            ArgoApiService.getArgoApi()
                    .session(argoWebsiteId,
                            argoUsername,
                            argoPassword,
                            new ArgoSessionCallback(context, listener));
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so a
     * following getArgoSessionId sees the new id.
     */
    private static void storeSessionId(Context context, String sessionId) {
        PreferenceManager
                .getDefaultSharedPreferences(context).edit()
                .putString("pref_argo_session_id", sessionId)
                .apply();
    }

    /**
     * Argo lang helpers
     */

    public static String getArgoLang(Context context) {
        String argoLang = context.getResources().getConfiguration().locale.getLanguage();
        String argoLangs = context.getString(R.string.argo_langs);
        List<String> langs = Arrays.asList(argoLangs.split(","));
        Log.d(logTag, "getArgoLang argo_langs " + langs);

        // The device language is kept only if it is listed; otherwise the first entry is used. For
        // example, with argo_langs "es,en", a French device gives "es" and an English one gives
        // "en".
        if (!langs.isEmpty() && !langs.contains(argoLang)) {
            argoLang = langs.get(0);
        }

        return argoLang;
    }
}
