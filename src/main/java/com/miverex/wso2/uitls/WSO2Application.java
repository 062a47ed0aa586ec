package com.miverex.wso2.uitls;

import android.app.Application;
import android.content.Context;

import com.miverex.wso2.api.APIClient;

/**
 * The app's Application: keeps the application context for the static helpers and initialises
 * the API client once.
 */
public class WSO2Application extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        APIClient.initializeClient();
    }

    public static Context getAppContext() {
        return context;
    }
}
