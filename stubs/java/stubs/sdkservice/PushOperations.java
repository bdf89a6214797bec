/*
 * Replacement for the push part of the marketing SDK's web service: it answers the GCM sender id
 * (project id), drops a device's GCM token on deleteToken (the token itself arrives with a user
 * update, which CoreOperations keeps in the user's info under "token"), keeps the pushes sent
 * to users (queued as the console would, by a test or the start command), answers a user's last
 * push and records the pushes marked viewed. It sends nothing to GCM.
 */
package stubs.sdkservice;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PushOperations {

    /** One push as the console sent it. */
    public static class Push {
        public final String id;
        /** The device it was sent to; null for every user. */
        public final String udid;
        public final String text;
        public final String tag;
        public final String url;
        public final String richPicture;

        Push(String id, String udid, String text, String tag, String url, String richPicture) {
            this.id = id;
            this.udid = udid;
            this.text = text;
            this.tag = tag;
            this.url = url;
            this.richPicture = richPicture;
        }
    }

    private final SdkService service;
    private final List<Push> pushes = new ArrayList<Push>();
    private final List<String> viewed = new ArrayList<String>();
    /** The GCM sender id the app registers with; null or "" answers that none is configured. */
    private String senderId = "424242424242";

    private PushOperations(SdkService service) {
        this.service = service;
    }

    static void register(SdkService service) {
        final PushOperations area = new PushOperations(service);
        service.putArea(area);
        service.register(ServerKey.GCMPROJECTID, new SdkService.Operation() {
            public String handle(SdkService service, SdkService.Call call) throws Exception {
                return area.projectId();
            }
        });
        service.register(ServerKey.DELETETOKEN, new SdkService.Operation() {
            public String handle(SdkService service, SdkService.Call call) throws Exception {
                return area.deleteToken(call);
            }
        });
        service.register(ServerKey.LASTPUSHNOTIFICATION, new SdkService.Operation() {
            public String handle(SdkService service, SdkService.Call call) throws Exception {
                return area.lastPush(call);
            }
        });
        service.register(ServerKey.SETVIEWED, new SdkService.Operation() {
            public String handle(SdkService service, SdkService.Call call) throws Exception {
                return area.setViewed(call);
            }
        });
    }

    public void setSenderId(String senderId) {
        synchronized (service) {
            this.senderId = senderId;
        }
    }

    /**
     * Sends a push, as the console does.
     *
     * @param udid the device to send it to, null for every user
     * @param tag  handed to the app's eMMaNotificationInterface.pushTag
     * @param url  rich push page, or null
     */
    public Push queuePush(String udid, String text, String tag, String url, String richPicture) {
        synchronized (service) {
            Push push = new Push(String.valueOf(pushes.size() + 1), udid, text, tag, url, richPicture);
            pushes.add(push);
            return push;
        }
    }

    /** The GCM tokens the users registered and have not deleted. */
    public List<String> tokens() {
        synchronized (service) {
            List<String> tokens = new ArrayList<String>();
            for (SdkService.User user : service.users()) {
                String token = user.info.optString(SdkService.name(ServerKey.TOKEN), "");
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
            return tokens;
        }
    }

    /** The push ids marked viewed, oldest first. */
    public List<String> viewed() {
        synchronized (service) {
            return new ArrayList<String>(viewed);
        }
    }

    private String projectId() throws Exception {
        if (senderId == null || senderId.isEmpty()) {
            return new JSONObject().put("error", "1").toString();
        }
        return new JSONObject().put("error", "0").put("response", senderId).toString();
    }

    private String deleteToken(SdkService.Call call) {
        String token = call.param(ServerKey.TOKEN);
        if (token.isEmpty()) {
            return "400";
        }
        String key = SdkService.name(ServerKey.TOKEN);
        for (SdkService.User user : service.users()) {
            if (token.equals(user.info.optString(key))) {
                user.info.remove(key);
            }
        }
        return "200";
    }

    /** The newest push sent to the calling user; error "1" when there is none. */
    private String lastPush(SdkService.Call call) throws Exception {
        String udid = service.user(call).udid;
        for (int i = pushes.size() - 1; i >= 0; i--) {
            Push push = pushes.get(i);
            if (push.udid == null || push.udid.equals(udid)) {
                JSONObject response = new JSONObject().put("id", push.id).put("text", push.text)
                        .put("productId", push.tag == null ? "" : push.tag)
                        .putOpt("url", push.url).putOpt("richPicture", push.richPicture);
                return new JSONObject().put("error", "0").put("response", response).toString();
            }
        }
        return new JSONObject().put("error", "1").toString();
    }

    private String setViewed(SdkService.Call call) {
        String pushId = call.param(ServerKey.PUSHID);
        if (pushId.isEmpty()) {
            return "400";
        }
        viewed.add(pushId);
        return "200";
    }
}
