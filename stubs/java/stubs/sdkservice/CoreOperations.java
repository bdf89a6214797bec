/*
 * Replacement for the users, events and error-report part of the marketing SDK's web service:
 * new users get an id, user updates are kept as the user's info, customers register and log in,
 * events (the session start and end events included) are stored per user, and the SDK's error
 * reports are kept.
 *
 * Answers in the form eMMaBaseSDK reads them: new user and user updates that ask for info
 * (retrieveUserInfo "yes") get JSON {"error":"0","response":{"info":{..},"sdkUserId":id}};
 * the rest are status requests answered with a bare number (200-299 is success).
 */
package stubs.sdkservice;

import com.solvalio.android.eMMaServerKeys.ServerKey;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoreOperations {

    /** The path of the error reports (the emma.errors.url setting points here). */
    public static final String ERRORS = "errors";

    /** One tracked event. */
    public static class Event {
        public final String apiUser;
        public final int userId;
        public final String name;
        public final JSONObject json;

        Event(String apiUser, int userId, String name, JSONObject json) {
            this.apiUser = apiUser;
            this.userId = userId;
            this.name = name;
            this.json = json;
        }
    }

    /** A customer of an app, registered with its customer id and email. */
    public static class Customer {
        public final String customerId;
        public final String email;
        /** The SDK user that registered or last logged in. */
        public int userId;
        public int logins;

        Customer(String customerId, String email, int userId) {
            this.customerId = customerId;
            this.email = email;
            this.userId = userId;
        }
    }

    private final List<Event> events = new ArrayList<Event>();
    private final Map<String, Customer> customers = new HashMap<String, Customer>();
    private final List<String> errors = new ArrayList<String>();

    static void register(SdkService service) {
        CoreOperations area = new CoreOperations();
        service.putArea(area);
        service.register(ServerKey.NEWUSER, area::newUser);
        service.register(ServerKey.UPDATEUSER, area::updateUser);
        service.register(ServerKey.NEWREGISTER, area::newRegister);
        service.register(ServerKey.FIRSTLOGIN, area::login);
        service.register(ServerKey.TRACKEVENT, area::trackEvent);
        service.register(ERRORS, area::error);
    }

    public synchronized List<Event> events() {
        return new ArrayList<Event>(events);
    }

    /** An app's customer by its customer id, null when not registered. */
    public synchronized Customer customer(String apiUser, String customerId) {
        return customers.get(apiUser + "/" + customerId);
    }

    /** The error reports received, as the SDK wrote them ("type|code|date|apiUserapiKey"). */
    public synchronized List<String> errors() {
        return new ArrayList<String>(errors);
    }

    /** A new user gets its id (assigned by SdkService.user) and its info back. */
    String newUser(SdkService service, SdkService.Call call) throws Exception {
        SdkService.User user = service.user(call);
        store(user, call);
        return userInfo(user);
    }

    /** Keeps the user's parameters; answers with the info when asked, else a status. */
    String updateUser(SdkService service, SdkService.Call call) throws Exception {
        SdkService.User user = service.user(call);
        store(user, call);
        return "yes".equals(call.param(ServerKey.RETRIEVE_USER_INFO)) ? userInfo(user) : "200";
    }

    /** 200, also for the same customer id and email again; 409 when the id has another email. */
    String newRegister(SdkService service, SdkService.Call call) throws Exception {
        String customerId = call.param(ServerKey.CUSTOMER_ID);
        String email = call.param(ServerKey.EMAIL);
        if (customerId.isEmpty()) {
            return "400";
        }
        SdkService.User user = service.user(call);
        Customer customer = customer(call.apiUser(), customerId);
        if (customer != null && !customer.email.equals(email)) {
            return "409";
        }
        if (customer == null) {
            customers.put(call.apiUser() + "/" + customerId, new Customer(customerId, email, user.id));
        }
        store(user, call);
        return "200";
    }

    /** 200 for a registered customer id with its email; 404 when unknown, 401 for another email. */
    String login(SdkService service, SdkService.Call call) throws Exception {
        Customer customer = customer(call.apiUser(), call.param(ServerKey.CUSTOMER_ID));
        if (customer == null) {
            return "404";
        }
        if (!customer.email.equals(call.param(ServerKey.EMAIL))) {
            return "401";
        }
        SdkService.User user = service.user(call);
        customer.userId = user.id;
        customer.logins++;
        store(user, call);
        return "200";
    }

    String trackEvent(SdkService service, SdkService.Call call) {
        String name = call.param(ServerKey.EVENT_NAME);
        if (name.isEmpty()) {
            return "400";
        }
        events.add(new Event(call.apiUser(), service.user(call).id, name, call.json));
        return "200";
    }

    String error(SdkService service, SdkService.Call call) {
        String error = call.form.get("error");
        if (error == null) {
            return "400";
        }
        errors.add(error);
        return "200";
    }

    /** Merges the call's parameters into the user's info; the retrieve flag is not info. */
    private static void store(SdkService.User user, SdkService.Call call) throws Exception {
        Iterator<String> keys = call.json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals(SdkService.name(ServerKey.RETRIEVE_USER_INFO))) {
                user.info.put(key, call.json.get(key));
            }
        }
    }

    private static String userInfo(SdkService.User user) throws Exception {
        JSONObject response = new JSONObject();
        response.put("info", new JSONObject(user.info.toString()));
        response.put(SdkService.name(ServerKey.SDKUSERID), user.id);
        return new JSONObject().put("error", "0").put("response", response).toString();
    }
}
