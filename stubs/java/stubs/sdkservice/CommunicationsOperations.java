/*
 * Replacement for the in-app communications part of the marketing SDK's web service: keeps each
 * app's campaigns, read from stubs/data/campaigns.json (web view, promo tab, ad ball, banner and
 * text strip), answers the SDK's checks with the campaign of the label asked, or the kind's
 * default when none is asked, and records the communication clicks the SDK reports.
 *
 * Answers in the form eMMaBaseSDK.processResponse reads them: {"error":"0","response":{...},
 * "FILTER_INFO":{...}} for a campaign, {"error":"1"} when there is none.
 */
package stubs.sdkservice;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunicationsOperations {

    /**
     * Each app's campaigns: {"apiUser": [{"id", "kind", "label", "default", "url", "imageUrl",
     * "canClose", "times", "filter", "tab", "banner", "strip"}]}. "{service}" in a url stands for
     * this server's url.
     */
    public static final String CAMPAIGNS_FILE = "stubs/data/campaigns.json";

    /** The operation onCommunicationClicked posts to; it is not one of the configured keys. */
    public static final String CLICK_OPERATION = "setcommunicationinteract";

    public static final String WEBVIEW = "webview";
    public static final String TAB = "tab";
    public static final String ADBALL = "adball";
    public static final String BANNER = "banner";
    public static final String STRIP = "strip";

    /** One click the SDK reported. */
    public static class Click {
        public final String apiUser;
        public final int userId;
        public final String communicationId;
        public final String campaignId;

        Click(String apiUser, int userId, String communicationId, String campaignId) {
            this.apiUser = apiUser;
            this.userId = userId;
            this.communicationId = communicationId;
            this.campaignId = campaignId;
        }
    }

    private final Map<String, List<JSONObject>> campaigns = new LinkedHashMap<String, List<JSONObject>>();
    private final List<Click> clicks = new ArrayList<Click>();

    CommunicationsOperations(JSONObject data, String serviceUrl) throws Exception {
        Iterator<String> apps = data.keys();
        while (apps.hasNext()) {
            String apiUser = apps.next();
            JSONArray list = data.getJSONArray(apiUser);
            for (int i = 0; i < list.length(); i++) {
                add(apiUser, new JSONObject(list.getJSONObject(i).toString()
                        .replace("{service}", serviceUrl)));
            }
        }
    }

    static void register(SdkService service) {
        CommunicationsOperations area;
        try {
            area = new CommunicationsOperations(new JSONObject(new String(Files.readAllBytes(
                    new File(CAMPAIGNS_FILE).toPath()), StandardCharsets.UTF_8)), service.getUrl());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + CAMPAIGNS_FILE, e);
        }
        service.putArea(area);
        service.register(ServerKey.CHECKWEBVIEW, area::checkWebview);
        service.register(ServerKey.CHECKTABBAR, area::checkTabBar);
        service.register(ServerKey.CHECKADBALL, area::checkAdBall);
        service.register(ServerKey.CHECKBANNER, area::checkBanner);
        service.register(ServerKey.CHECKTEXTBANNER, area::checkTextBanner);
        service.register(CLICK_OPERATION, area::communicationClicked);
    }

    /**
     * Adds a campaign to an app, ahead of those it has: a label or default it shares with an older
     * campaign of its kind now answers with it.
     */
    public synchronized void add(String apiUser, JSONObject campaign) {
        List<JSONObject> list = campaigns.get(apiUser);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            campaigns.put(apiUser, list);
        }
        list.add(0, campaign);
    }

    public synchronized List<Click> clicks() {
        return new ArrayList<Click>(clicks);
    }

    String checkWebview(SdkService service, SdkService.Call call) throws Exception {
        JSONObject campaign = find(call, WEBVIEW, call.param(ServerKey.WEBVIEW_LABEL));
        if (campaign == null) {
            return none();
        }
        JSONObject response = common(campaign);
        response.put("canClose", campaign.optBoolean("canClose") ? 1 : 0);
        return answer(campaign, response);
    }

    /** The tab check sends no label: it always gets the default tab. */
    String checkTabBar(SdkService service, SdkService.Call call) throws Exception {
        JSONObject campaign = find(call, TAB, "");
        if (campaign == null) {
            return none();
        }
        JSONObject tab = campaign.optJSONObject("tab");
        JSONObject response = common(campaign);
        if (tab != null) {
            response.put("tab_name", tab.optString("name"));
            response.put("tab_image", tab.optString("image"));
            response.put("tab_index", tab.optInt("index", -1));
        }
        return answer(campaign, response);
    }

    String checkAdBall(SdkService service, SdkService.Call call) throws Exception {
        JSONObject campaign = find(call, ADBALL, call.param(ServerKey.ADBALL_LABEL));
        if (campaign == null) {
            return none();
        }
        JSONObject response = common(campaign);
        response.put("IMAGE_URL", campaign.getString("imageUrl"));
        return answer(campaign, response);
    }

    /**
     * Banner settings: "phoneUrl", "tabletUrl" (the banner pages), "maxShows" (0 = no limit),
     * "showSeconds", "hideSeconds" (the show/hide cycle), "position" (above 0 = bottom) and
     * "behavior" (0 = a tap opens "url" in an overlay, else in the browser).
     */
    String checkBanner(SdkService service, SdkService.Call call) throws Exception {
        JSONObject campaign = find(call, BANNER, call.param(ServerKey.BANNER_LABEL));
        if (campaign == null) {
            return none();
        }
        JSONObject banner = campaign.getJSONObject("banner");
        JSONObject response = common(campaign);
        response.remove("times");
        response.putOpt("emma_url_banner_sp", banner.optString("phoneUrl", null));
        response.putOpt("emma_url_banner_tb", banner.optString("tabletUrl", null));
        response.put("emma_banner_max", banner.optInt("maxShows"));
        response.put("emma_banner_time", banner.optInt("showSeconds"));
        response.put("emma_banner_poll", banner.optInt("hideSeconds"));
        response.put("emma_position", banner.optInt("position"));
        response.put("emma_show_on", banner.optInt("behavior"));
        return answer(campaign, response);
    }

    /** Strip settings: "text" and "seconds" (how long it shows). */
    String checkTextBanner(SdkService service, SdkService.Call call) throws Exception {
        JSONObject campaign = find(call, STRIP, call.param(ServerKey.STRIP_LABEL));
        if (campaign == null) {
            return none();
        }
        JSONObject strip = campaign.getJSONObject("strip");
        JSONObject response = new JSONObject();
        response.put("text", strip.getString("text"));
        response.put("time", strip.optInt("seconds"));
        return new JSONObject().put("error", "0").put("response", response).toString();
    }

    /** Records a click; a status request, so it answers 200. */
    synchronized String communicationClicked(SdkService service, SdkService.Call call) {
        clicks.add(new Click(call.apiUser(), service.user(call).id,
                call.param(ServerKey.COMMUNICATION_ID), call.param(ServerKey.CAMPAIGN_ID)));
        return "200";
    }

    /** The app's campaign of this kind with the label, or its default one when label is "". */
    private synchronized JSONObject find(SdkService.Call call, String kind, String label) {
        List<JSONObject> list = campaigns.get(call.apiUser());
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject campaign = list.get(i);
            if (kind.equals(campaign.optString("kind")) && (label.isEmpty()
                    ? campaign.optBoolean("default") : label.equals(campaign.optString("label")))) {
                return campaign;
            }
        }
        return null;
    }

    private static JSONObject common(JSONObject campaign) throws Exception {
        JSONObject response = new JSONObject();
        response.put("id", campaign.getString("id"));
        response.put("URL", campaign.getString("url"));
        response.put("times", String.valueOf(campaign.optInt("times")));
        return response;
    }

    private static String answer(JSONObject campaign, JSONObject response) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("error", "0");
        answer.put("response", response);
        answer.putOpt("FILTER_INFO", campaign.optJSONObject("filter"));
        return answer.toString();
    }

    private static String none() {
        return "{\"error\":\"1\"}";
    }
}
