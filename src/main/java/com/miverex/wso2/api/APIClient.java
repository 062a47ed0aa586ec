/*
 * Wraps each backend endpoint in a static method that builds an AndroidNetworking GET or POST
 * against productionDomain plus a fixed relative path. Each method sends the caller's token as the
 * Authorization header and hands the parsed JSON reply to a JSONObjectRequestListener.
 * initializeClient must run before any request, since it binds the networking library to the
 * application context once, guarded by the shared initialized flag. Most methods pass the caller's
 * listener straight through. The two notification methods handle their own replies, and
 * registration records the accepted token in LocalDataManager so a repeat call with the same token
 * makes no request.
 */
package com.miverex.wso2.api;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.miverex.wso2.models.OPDBill;
import com.miverex.wso2.uitls.LocalDataManager;
import com.miverex.wso2.uitls.WSO2Application;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so there is no instance state; the only shared state is the initialized
 * flag and the base URL.
 */
public class APIClient {

    /**
     * Set true by initializeClient after the first library initialization and never cleared, so
     * later calls do nothing. Being package-private, other classes in this package can also read
     * or change it.
     */
    static boolean initialized = false;
    // The system property "wso2.api" points the client at another server, e.g. the stand-in.
    private static String productionDomain = System.getProperty("wso2.api", "https://service.example/api/");

    /**
     * Repeated calls are harmless, because only the first one reaches
     * AndroidNetworking.initialize. Requests built before the first call would run against an
     * uninitialized library.
     */
    public static void initializeClient() {
        if(!initialized) {
            AndroidNetworking.initialize(WSO2Application.getAppContext());
            initialized = true;
        }
    }

    /**
     * Sends the device token with platform "android" to notification/register. deviceToken must
     * not be null, since equals is called on it before anything else.
     */
    public static void registerForNotiifcations(final String deviceToken, String authToken) {

        // Skip if this token is already registered
        if(deviceToken.equals(LocalDataManager.reigisteredPushToken())) {
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("platform", "android");
            jsonObject.put("device_token", deviceToken);

            // The tag "session_token_request_tag" is shared with the token and unregister
            // requests, so cancelling by that tag would also drop this registration.
            AndroidNetworking.post(productionDomain + "notification/register")
                    .addJSONObjectBody(jsonObject) // posting json
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("session_token_request_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The token is stored only after the server replied successfully, and
                            // this stored value is what the check at the top compares against to
                            // skip later duplicate calls. The reply body itself is not read.
                            LocalDataManager.savePushToken(deviceToken);
                        }
                        // The method takes no listener, so a failure reaches no caller. Because
                        // the stored token stays unchanged, the next call with the same token
                        // tries again.
                        @Override
                        public void onError(ANError error) {

                        }
                    });
        } catch (JSONException e) {

        }
    }

    /**
     * Posts only the device token to notification/unregister. Unlike registration, it neither
     * checks nor clears the stored push token, and it reports the outcome only to the debug log
     * under the tag "tag".
     */
    public static void unRegisterForNotiifcations(String deviceToken, String authToken) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("device_token", deviceToken);

            AndroidNetworking.post(productionDomain + "notification/unregister")
                    .addJSONObjectBody(jsonObject) // posting json
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("session_token_request_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("tag", "Registered");
                        }
                        @Override
                        public void onError(ANError error) {
                            Log.d("tag", "Register Failed");
                        }
                    });
        } catch (JSONException e) {

        }
    }

    /**
     * Requests one page of the feed. start and size are sent as given, while days and unreadOnly
     * come from the filters saved in LocalDataManager. The reply goes to requestListener
     * unchanged.
     */
    public static void fetchFeed(int start, int size, String authToken, JSONObjectRequestListener requestListener) {

        // This default also covers filter values outside the mapped ones, so an unknown duration
        // index still sends 7 days.
        String days = "7";

        // The saved duration index maps to a day count: 0 gives 7, 1 gives 30 and 2 gives 1000.
        // For example, a saved value of 1 sends days=30. getDurationFilter may be read up to three
        // times.
        if (LocalDataManager.getDurationFilter() == 0) {
            days = "7";
        } else if (LocalDataManager.getDurationFilter() == 1) {
            days = "30";
        } else if (LocalDataManager.getDurationFilter() == 2) {
            days = "1000";
        }

        // Read filter 0 asks for unread items only and 1 asks for all items. Any other value keeps
        // this default of "true", so only unread items are requested.
        String unreadOnly = "true";

        if (LocalDataManager.getReadFilter() == 0) {
            unreadOnly = "true";
        } else if (LocalDataManager.getReadFilter() == 1) {
            unreadOnly = "false";
        }

        // Content-Type is added as a plain header here because a GET carries no body to attach it
        // to.
        AndroidNetworking.get(productionDomain +  "feed/feed")
                .addQueryParameter("start", Integer.toString(start))
                .addQueryParameter("size", Integer.toString(size))
                .addQueryParameter("days", days)
                .addQueryParameter("unreadOnly", unreadOnly)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("feed_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * Exchanges the caller's auth token for a session token by posting the platform and the device
     * UUID from LocalDataManager to auth/token. Whatever the server replies goes to
     * requestListener.
     */
    public static void requestSessionToken(String authToken, JSONObjectRequestListener requestListener) {

        String uuid = LocalDataManager.getUUID();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("platform", "android");
            jsonObject.put("device_uuid", uuid);

            AndroidNetworking.post(productionDomain + "auth/token")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("session_token_request_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(requestListener);
        } catch (JSONException e) {
            // A failure to build the body reaches the listener as an ANError, so the caller
            // handles it on the same path as a network error.
            requestListener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * Posts with no body, so the only value sent is the session token itself, carried in the
     * Authorization header.
     */
    public static void revokeToken(String sessionToken, JSONObjectRequestListener requestListener) {

        AndroidNetworking.post(productionDomain + "auth/revoke-token")
                .setContentType("application/json")
                .addHeaders("Authorization", sessionToken)
                .setTag("session_token_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * Marks one feed item as read. feedId is sent as a string, so 42 becomes "42", whereas
     * deleteFeed sends the id as a JSON number. The inner listener only forwards both outcomes, so
     * callers see the same results as with a direct pass-through.
     */
    public static void readNotification(int feedId, String authToken, JSONObjectRequestListener requestListener) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("feedId", Integer.toString(feedId));
            AndroidNetworking.post(productionDomain + "feed/markRead")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("read_feed_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            requestListener.onResponse(response);
                        }

                        @Override
                        public void onError(ANError anError) {
                            requestListener.onError(anError);
                        }
                    });
        } catch (JSONException e) {
            requestListener.onError(new ANError("Invalid Parameters"));
        }
    }

    /**
     * Uses POST with no body rather than GET, and the reply goes straight to requestListener.
     */
    public static void listWiFi(String authToken, JSONObjectRequestListener requestListener)
    {

        AndroidNetworking.post(productionDomain + "infra/listwifi")
                .setContentType("application/json")
                .addHeaders("Authorization", authToken)
                .setTag("list_wifi_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);

    }


    /**
     * Sends the given username and password in the JSON body to infra/createwifi. A JSONException
     * while building the body reaches requestListener as an ANError, and no request is made.
     */
    public static void newWiFi(String authToken, String username, String password, JSONObjectRequestListener requestListener)
    {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);

            AndroidNetworking.post(productionDomain + "infra/createwifi")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("new_wifi_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(requestListener);

        } catch (JSONException e) {
            requestListener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * The entry to remove is identified by username alone; no other field is sent.
     */
    public static void deleteWiFi(String authToken, String username, JSONObjectRequestListener requestListener)
    {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("username", username);

            AndroidNetworking.post(productionDomain + "infra/deletewifi")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("delete_wifi_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(requestListener);

        } catch (JSONException e) {
            requestListener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * A plain GET with only the Content-Type and Authorization headers. Its reply is passed
     * through untouched.
     */
    public static void getTeamMembers(String authToken, JSONObjectRequestListener requestListener) {
        AndroidNetworking.get(productionDomain +  "feed/teamMembers")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("get_team_members_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * Takes no paging or filter parameters, unlike fetchFeed, so the request is the same on every
     * call for a given token.
     */
    public static void listFeed(String authToken, JSONObjectRequestListener requestListener) {
        AndroidNetworking.get(productionDomain +  "feed/listFeed")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("list_feed_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * Here feedId goes into the body as a JSON number, not as the string form used by
     * readNotification.
     */
    public static void deleteFeed(String authToken, int feedId, JSONObjectRequestListener listener) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("feedId", feedId);

            AndroidNetworking.post(productionDomain + "feed/deleteFeed")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("delete_feed_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(listener);

        } catch (JSONException e) {
            listener.onError(new ANError("Invalid Parameters"));
        }
    }

    /**
     * Builds a body with title, message, push flag and a recipients array kept in the given order.
     * An empty array sends an empty list, while a null recipients throws NullPointerException
     * before any request, because recipients.length is read.
     */
    public static void createFeed(String authToken, String title, String message,  boolean push, String[] recipients, JSONObjectRequestListener listener)
    {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("title", title);
            jsonObject.put("message", message);
            // push is stored as a JSON boolean, not as the text form that fetchFeed uses for its
            // flags.
            jsonObject.put("push", push);
            JSONArray recipientsArray = new JSONArray();

            // Copies each recipient in order; for example, {"a","b"} becomes ["a","b"].
            for(int pos = 0; pos < recipients.length; pos++) {
                recipientsArray.put(recipients[pos]);
            }

            jsonObject.put("recipients", recipientsArray);

            AndroidNetworking.post(productionDomain + "feed/createFeed")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("create_feed_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(listener);

        } catch (JSONException e) {
            // A JSONException here means nothing was posted, so the listener's error is the only
            // outcome.
            listener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * currentFlight is a boxed Boolean, so a null value throws NullPointerException when it is
     * unboxed on the next line, before any request is made.
     */
    public static void getFlights(String authToken, Boolean currentFlight, JSONObjectRequestListener requestListener) {

        String flightString = currentFlight ? "true" : "false";

        AndroidNetworking.get(productionDomain +  "travel/flights")
                .addQueryParameter("currentFlights", flightString)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("feed_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * The optOut argument is sent under the key "option", and all three values go as given
     * strings.
     */
    public static void submitDODForm(String authToken, String office, String optOut, String reason, JSONObjectRequestListener requestListener) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("office", office);
            jsonObject.put("option", optOut);
            jsonObject.put("reason", reason);

            AndroidNetworking.post(productionDomain + "misc/submitdod")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("submit_dod_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(requestListener);

        } catch (JSONException e) {
            requestListener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * Plain GET of stat/quarter using the caller's token; the reply is passed through untouched.
     */
    public static void getStat(String authToken, JSONObjectRequestListener requestListener) {
        AndroidNetworking.get(productionDomain +  "stat/quarter")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * The tag "stat_request_tag" is shared with several other GETs here, so cancelling by that tag
     * in AndroidNetworking would affect all of them together.
     */
    public static void loadDODForm(String authToken, JSONObjectRequestListener requestListener) {
        AndroidNetworking.get(productionDomain +  "misc/getfoodform")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(requestListener);
    }

    /**
     * Plain GET with no parameters, so only the token decides whose history comes back.
     */
    public static void getOPDHistory(String authToken, JSONObjectRequestListener listener) {
        AndroidNetworking.get(productionDomain +  "opd/history")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Serializes each bill into one entry of an items array, in list order. The amount is turned
     * into a string with + "" rather than sent as a number. An empty list posts an empty items
     * array.
     */
    public static void submitOPDClaim(String authToken, ArrayList<OPDBill> bills, JSONObjectRequestListener listener) {

        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray array = new JSONArray();

            for(OPDBill bill : bills) {
                JSONObject bJO = new JSONObject();

                // Every item is sent with id 0, whatever bill it comes from.
                bJO.put("id",0);
                bJO.put("category", bill.getCategory());
                bJO.put("billDate", bill.getFormattedBillDateForAPI());
                bJO.put("description", bill.getDescription());
                bJO.put("billRef", bill.getBillRef());
                bJO.put("amount", bill.getAmount() + "");

                array.put(bJO);
            }

            jsonObject.put("items", array);

            AndroidNetworking.post(productionDomain + "opd/submit")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("submit_dod_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(listener);

        } catch (JSONException e) {
            // A JSONException from any bill field aborts the whole claim, so no partial list is
            // sent.
            listener.onError(new ANError("Invalid Parameters"));
        }

    }

    /**
     * Plain GET of auth/app-config; it adds only the Content-Type and Authorization headers.
     */
    public static void getAppConfig(String authToken, JSONObjectRequestListener listener) {
        AndroidNetworking.get(productionDomain +  "auth/app-config")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Fetches the leave form parameters from leaves/foram-params, exactly as the path stands.
     */
    public static void getLeaveForm(String authToken, JSONObjectRequestListener listener) {
        AndroidNetworking.get(productionDomain +  "leaves/foram-params")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * leaveType is sent under the key "period_type". The dates pass through as strings in whatever
     * format the caller gives, with no parsing here.
     */
    public static void calculateLeave(String authToken,
                                      String leaveType,
                                      String startDate,
                                      String endDate,
                                      JSONObjectRequestListener listener) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("period_type", leaveType);
            jsonObject.put("start_date", startDate);
            jsonObject.put("end_date", endDate);

            AndroidNetworking.post(productionDomain + "leaves/calc-days")
                    .addJSONObjectBody(jsonObject)
                    .setContentType("application/json")
                    .addHeaders("Authorization", authToken)
                    .setTag("calc_leave_tag")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(listener);

        } catch (JSONException e) {
            listener.onError(new ANError("Invalid Parameters"));
        }
    }

    /**
     * The caller builds the whole body, and it is posted unchanged. This method therefore adds no
     * fields and has no JSONException handling of its own.
     */
    public static void submitLeave(String authToken,
                                      JSONObject jsonObject,
                                      JSONObjectRequestListener listener) {

        AndroidNetworking.post(productionDomain + "leaves/submit")
                .addJSONObjectBody(jsonObject)
                .setContentType("application/json")
                .addHeaders("Authorization", authToken)
                .setTag("submit_leave_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Plain GET of leaves/list; results reach the listener untouched.
     */
    public static void leaveList(String authToken, JSONObjectRequestListener listener) {
        AndroidNetworking.get(productionDomain +  "leaves/list")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", authToken)
                .setTag("stat_request_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Posts a caller-built body the same way as submitLeave and shares its tag "submit_leave_tag".
     */
    public static void cancelLeave(String authToken,
                                   JSONObject jsonObject,
                                   JSONObjectRequestListener listener) {

        AndroidNetworking.post(productionDomain + "leaves/cancel")
                .addJSONObjectBody(jsonObject)
                .setContentType("application/json")
                .addHeaders("Authorization", authToken)
                .setTag("submit_leave_tag")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

}
