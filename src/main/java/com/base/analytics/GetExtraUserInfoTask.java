package com.base.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.base.events.UserInfoEvent;
import com.base.utils.MyLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Gathers the extra user info the device already knows (language, country, device model, OS and
 * app version) in the background and posts it as a sticky UserInfoEvent. The key names avoid the
 * SDK's reserved keys, which would make it drop the whole map.
 */
public class GetExtraUserInfoTask extends AsyncTask<Void, Void, Map<String, String>> {

    private final Context context;

    public GetExtraUserInfoTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        Map<String, String> info = new HashMap<String, String>();
        Locale locale = Locale.getDefault();
        info.put("language", locale.getLanguage());
        info.put("device_country", locale.getCountry());
        info.put("device_model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        try {
            info.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.d("app version not found " + e);
        }
        return info;
    }

    @Override
    protected void onPostExecute(Map<String, String> info) {
        EventBus.getDefault().postSticky(new UserInfoEvent(info));
    }
}
