/*
 * Measures app sessions through one shared instance. Activity starts and stops are counted, the
 * first start saves the session start date in shared preferences, and the stop that brings the
 * count to zero ends the session. Ending a session folds its length in milliseconds into a stored
 * running average and count. It also records that length under the start-date string so a repeated
 * start can be corrected, and then tracks an end-of-session event.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvalio.android.eMMaBaseSDK;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTracker
{
    private static SessionTracker instance = new SessionTracker();
    /**
     * Counts activities started and not yet stopped. For example, A starts (1, date saved), B
     * starts (2), A stops (1), B stops (0, session ends).
     */
    private int activityCount = 0;
    
    public static SessionTracker getInstance() {
        return instance;
    }
    
    private SessionTracker() {};
    
    public void saveInitialDate(Activity activity, Date value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("kInitialDate_1", formatDate(value));
        editor.commit();
    }

    public Date getInitialDate(Activity activity) {
        // This falls back to the current time when no date is stored or the stored one fails to
        // parse, which makes the session length close to zero.
        Date result = new Date();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        if(sharedPreferences.getString("kInitialDate_1", null) != null)
        {
            try {
                result = parseDate(sharedPreferences.getString("kInitialDate_1", null));
            } catch (ParseException e) {
                eMMaBaseSDK.logDebug("Error parsing initial date");
            }
        }
        return result;
    }
    
    private String getInitialDateString(Context context) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
    	return sharedPreferences.getString("kInitialDate_1", "");
    }
    
    public Date parseDate(String strDate) throws ParseException {
    	DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	    return df.parse(strDate);
    }
    
    public String formatDate(Date value) {
    	DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    	return df.format(value);
    }
    
    public void onActivityStarted(Activity activity) {
        // A count pushed below zero by extra stops is reset, so the next start counts as the
        // first.
        if(activityCount < 0) {
            activityCount = 0;
        }
        activityCount++;
        
        if(activityCount == 1) {
            saveInitialDate(activity, new Date());
        }
        eMMaBaseSDK.logDebug("Start Activity "+activityCount);
    }
    
    public void onActivityStopped(Activity activity) {
        activityCount--;
        eMMaBaseSDK.logDebug("Stop Activity "+activityCount);
        if(activityCount <= 0) {
            endSession(activity);
        }
    }
    
    private void endSession(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        long init = getInitialDate(activity).getTime();
        long end = new Date().getTime();
        long total = end - init;
        float average = sp.getFloat("kAverageSessionTime_1", 0);
        int sessions = sp.getInt("kNumSessions_1", 0);
        
        // A stored average above 1000000 discards both the average and the count, so the mean
        // restarts from this session.
        if(average > 1000000) {
            average = 0;
            sessions = 0;
        }
        
        // A session already stored under the same start date replaces its earlier duration
        JSONObject storedSessions = loadStoredSessions(activity);
        // The key is the stored start string, or "" if none is stored. optLong returns 0 for an
        // unknown start. After a reset no session is counted, so the session counts as new.
        long repeatedSession = storedSessions.optLong(getInitialDateString(activity), 0);
        if(repeatedSession == 0 || sessions == 0) {
            // Here average becomes the sum of all durations and is divided by sessions only when
            // stored. For example, an average of 30000 over 2 sessions plus a new 60000 ms session
            // gives 120000 over 3 sessions, stored as 40000.
            average = average * sessions + total;
            sessions++;
        }
        else {
            // A repeat swaps the old length for the new one and keeps the count. For example,
            // 30000 over 2 sessions, an old 50000 and a new 60000 give 70000, stored as 35000. A
            // repeat arises when a stop comes without a new first start, so the start date is not
            // renewed.
            average = average * sessions - repeatedSession + total;
        }
        eMMaBaseSDK.logDebug("Num total sessions: " + sessions);
        spe.putFloat("kAverageSessionTime_1", average / sessions);
        spe.putInt("kNumSessions_1", sessions);
        try {
            // Each ended session adds or overwrites one key here. The average and count are still
            // committed if this put fails.
            storedSessions.put(getInitialDateString(activity), total);
            spe.putString("StoreSessions_1", storedSessions.toString());
        } catch (JSONException e) {
            eMMaBaseSDK.logDebug("Error saving end session time");
        }
        spe.commit();
        eMMaBaseSDK.trackEvent(activity, "emma_end_session");
    }

    public Double getAverageSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        float average = sp.getFloat("kAverageSessionTime_1", 0);
        return (double)average;
    }
    
    private JSONObject loadStoredSessions(Activity activity) {
        JSONObject storeSessions = null;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        if(sharedPreferences.getString("StoreSessions_1", null) == null) {
            storeSessions = new JSONObject();
        }
        else
        {
            try {
                storeSessions = new JSONObject(sharedPreferences.getString("StoreSessions_1", ""));
            } catch(JSONException e) {
                storeSessions = new JSONObject();
            }
        }
        return storeSessions;
    }
}
