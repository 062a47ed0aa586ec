/*
 * Central string constants for an Android client: OAuth and dynamic client registration settings,
 * the API base address and platform tag, SharedPreferences keys read and written by
 * LocalDataManager, and relative API paths. Every field is a public static final String and the
 * only other member is a nested enum, so the values are compile-time constants with no
 * initialisation order to respect.
 */
package com.miverex.wso2.uitls;

public class Constants {
    /**
     * OAuth callback address; it uses a custom URI scheme rather than http or https.
     */
    public static final String AUTH_CALLBACK = "com.miverex.wso2://oauth";
    public static final String AUTH_APP_POSTFIX = "_wso2_android";
    /**
     * A String holding "true", not a boolean, so any code comparing it must use string equality.
     */
    public static final String AUTH_SAAS_APP = "true";
    public static final String AUTH_DCR_CONTENT_TYPE = "application/json";
    public static final String AUTH_GRANT_TYPE = "authorization_code";
    public static final String AUTH_TOKEN_SCOPE = "default";
    public static final String AUTH_OWNER = "owner@mail.example@sampletenant";
    /**
     * Holds the whole Authorization header value including the Bearer prefix, so it should be
     * passed as it is rather than prefixed again.
     */
    public static final String AUTH_AUTHORIZATION = "Bearer YOUR_ACCESS_TOKEN";
    public static final String AUTH_AUTHORIZE_URL = "https://gateway.example/authorize";
    public static final String AUTH_TOKEN_URL = "https://gateway.example/token";
    public static final String AUTH_DCR_URL = "https://gateway.example/t/sampletenant/sample/dcr/v1.0/register";
    public static final String BASE_URL = "https://mobile.example/api";
    public static final String API_PLATFORM = "android";
    /**
     * Keys used by LocalDataManager; all of them share one default SharedPreferences file, so each
     * key string must stay unique or values would overwrite each other. Renaming a key leaves data
     * already saved under the old name unreachable.
     */
    public static final String PUSH_PREF_KEY = "com.miverex.wso2.push_token";
    public static final String UUID_PREF_KEY = "com.miverex.wso2.uuid";
    public static final String ENCRYPTION_KEY_PREF_KEY = "com.miverex.wso2.encryption_key";
    /**
     * Stores the PIN-encrypted login token; LocalDataManager treats the mere presence of this key
     * as being logged in.
     */
    public static final String AUTH_TOKEN_PREF_KEY = "com.miverex.wso2.auth_token";

    public static final String FEED_SHOW_HELP = "com.miverex.wso2.showhelp";
    public static final String SETTINGS_DURATION_FILTER = "com.miverex.wso2.duration";
    public static final String SETTINGS_READ_FILTER = "com.miverex.wso2.read";

    public static final String TRAVEL_SHOW_CURRENT_FLIGHTS = "com.miverex.wso2.showcurrent.flights";

    /**
     * Paths are relative and begin with a slash, while BASE_URL has no trailing slash, so joining
     * the two gives exactly one separator.
     */
    public static final String API_PATH_REGISTER = "/notification/register";
    public static final String API_PATH_UNREGISTER = "/notification/unregister";
    public static final String API_PATH_APP_CONFIG = "/auth/app-config";
    public static final String API_PATH_AUTH_TOKEN = "/auth/token";
    public static final String API_PATH_REVOKE_TOKEN = "/auth/revoke-token";
    public static final String API_PATH_FEED = "/feed/feed";
    public static final String API_PATH_LIST_FEED = "/feed/listFeed";
    /**
     * Contains a {feedId} template segment, so this value is not a literal path until that segment
     * is replaced.
     */
    public static final String API_PATH_SINGLE_FEED = "/feed/singleFeed/{feedId}";
    public static final String API_PATH_CREATE_FEED = "/feed/createFeed";
    public static final String API_PATH_GET_TEAM_MEMBERS = "/feed/teamMembers";
    public static final String API_PATH_DELETE_FEED = "/feed/deleteFeed";
    public static final String API_PATH_READ_FEED = "/feed/markRead";
    public static final String API_PATH_LEAVE_FORM = "/leaves/foram-params";
    public static final String API_PATH_LIST_LEAVE = "/leaves/list";
    public static final String API_PATH_SUBMIT_LEAVE = "/leaves/submit";
    public static final String API_PATH_CALC_DAYS = "/leaves/calc-days";
    public static final String API_PATH_CANCEL_LEAVE = "/leaves/cancel";
    public static final String API_PATH_NEW_WIFI = "/infra/createwifi";
    public static final String API_PATH_LIST_WIFI = "/infra/listwifi";
    public static final String API_PATH_DELETE_WIFI = "/infra/deletewifi";
    public static final String API_PATH_GET_FLIGHTS = "/travel/flights";
    public static final String API_PATH_SUBMIT_OPD_CLAIM = "/opd/submit";
    public static final String API_PATH_GET_OPD_HISTORY = "/opd/history";
    public static final String API_PATH_STAT_QARTER = "/stat/quarter";
    public static final String API_PATH_GET_DOD_FORM = "/misc/getfoodform";
    public static final String API_PATH_SUBMIT_DOD = "/misc/submitdod";


    /**
     * Names for Intent extras; it holds one constant, PIN_TYPE.
     */
    public enum IntentKeys {
        PIN_TYPE
    }
}
