/*
 * Persists app settings, device identifiers and the login token in the default SharedPreferences
 * of the application context, under the keys in Constants. Each getter opens the preferences
 * afresh and supplies its own default when a key is absent, and each setter writes synchronously
 * with commit(). The login token is never stored in plain form: saveLoginToken encrypts it with
 * the user's PIN through encrypt, and getLoginToken reverses this through decrypt, so both must be
 * given the same PIN. clearAllData wipes every key, including the generated identifiers.
 */
package com.miverex.wso2.uitls;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.scottyab.aescrypt.AESCrypt;

import java.util.UUID;

public class LocalDataManager {

    public static void saveShowCurrentFlights(boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.TRAVEL_SHOW_CURRENT_FLIGHTS, show);
        // commit() writes to disk on the calling thread and its boolean result is ignored, so the
        // caller never learns of a failed write.
        editor.commit();
    }

    public static boolean getShowCurrentFlights() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Defaults to true, so current flights are shown until false has been saved.
        return sharedPreferences.getBoolean(Constants.TRAVEL_SHOW_CURRENT_FLIGHTS, true);
    }

    public static void saveDidShowHelp(boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.FEED_SHOW_HELP, show);
        editor.commit();
    }

    public static boolean getDidShowHelp() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Defaults to false, so help counts as not yet shown on a fresh install or after
        // clearAllData.
        return sharedPreferences.getBoolean(Constants.FEED_SHOW_HELP, false);
    }

    public static void saveDurationFilter(int filter) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.SETTINGS_DURATION_FILTER, filter);
        editor.commit();
    }

    public static int getDurationFilter() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Defaults to 1 when nothing is saved; no range is enforced on either save or read.
        return sharedPreferences.getInt(Constants.SETTINGS_DURATION_FILTER, 1);
    }

    public static void saveReadFilter(int filter) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.SETTINGS_READ_FILTER, filter);
        editor.commit();
    }

    public static int getReadFilter() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Defaults to 0 when nothing is saved.
        return sharedPreferences.getInt(Constants.SETTINGS_READ_FILTER, 0);
    }

    public static String reigisteredPushToken() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Returns null when no push token has been saved yet.
        return sharedPreferences.getString(Constants.PUSH_PREF_KEY, null);
    }

    public static void savePushToken(String token) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PUSH_PREF_KEY, token);
        editor.commit();
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same value.
     * After clearAllData removes it, the next call generates a new one.
     */
    public static String getUUID() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        String key = sharedPreferences.getString(Constants.UUID_PREF_KEY, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.UUID_PREF_KEY, key);
            editor.commit();
        }
        return key;
    }

    /**
     * Follows the same create-and-store pattern as getUUID but under its own key, so the two
     * values are independent random UUIDs.
     */
    public static String getEncryptionKey() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        String key = sharedPreferences.getString(Constants.ENCRYPTION_KEY_PREF_KEY, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.ENCRYPTION_KEY_PREF_KEY, key);
            editor.commit();
        }
        return key;

    }

    /**
     * Only checks that an encrypted token is stored; it neither decrypts it nor checks any PIN.
     */
    public static boolean isLoggedIn() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        return sharedPreferences.getString(Constants.AUTH_TOKEN_PREF_KEY, null) != null;
    }

    /**
     * Returns null when no token is stored, and also when decryption with this PIN throws, because
     * decrypt catches the exception and returns null.
     */
    public static String getLoginToken(String pin) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        String token = sharedPreferences.getString(Constants.AUTH_TOKEN_PREF_KEY, null);
        if (token == null)
            return null;
        else
            return decrypt(token, pin);
    }

    /**
     * The token is encrypted before anything is written. If token or pin is null, or encryption
     * fails, encrypt yields null: nothing is saved, false is returned, and any earlier token stays
     * in place.
     */
    public static boolean saveLoginToken(String token, String pin) {
        token = encrypt(token, pin);
        if (token != null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(WSO2Application.getAppContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.AUTH_TOKEN_PREF_KEY, token);
            editor.commit();
            return true;
        } else
            return false;
    }

    public static void clearAllData() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(WSO2Application.getAppContext());
        // Removes every key in the default preferences, not only those defined in Constants.
        // Afterwards isLoggedIn is false, and the UUID and encryption key are regenerated on their
        // next use.
        sharedPreferences.edit().clear().commit();
        sharedPreferences.edit().apply();
    }

    /**
     * The PIN is passed as AESCrypt's password argument and raw as the message. Null input or any
     * exception gives null instead of an error.
     */
    public static String encrypt(String raw, String pin) {
        try {
            if (raw != null && pin != null) {
                return AESCrypt.encrypt(pin, raw);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mirrors encrypt: null input or any thrown exception returns null, so callers cannot tell a
     * missing value from a failed decryption.
     */
    public static String decrypt(String encrypted, String pin) {
        try {
            if (encrypted != null && pin != null) {
                return AESCrypt.decrypt(pin, encrypted);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
