// Stand-in for Firebase Instance ID, written for this app: a token made once per installation.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The token is kept in the stand-in's own preferences file, which the app's data clearing leaves alone. */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_standin";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** As Firebase: drops the token; the next getToken makes a new one (then onTokenRefresh is due). */
    public synchronized void deleteInstanceId() throws java.io.IOException {
        Application application = application();
        if (application != null) {
            application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit();
        }
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** null when no application is running. */
    public synchronized String getToken() {
        Application application = application();
        if (application == null) {
            return null;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
