/*
 * Decides where the app opens. When LocalDataManager reports a stored login, it starts
 * HomeActivity with the stored encryption key as the "PIN" extra, then registers the Firebase
 * messaging token with the API using the saved login token. Otherwise it opens LoginActivity and
 * finishes itself.
 */
package com.miverex.wso2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.LocalDataManager;

public class LaunchActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        launchIntent();
    }

    private void launchIntent() {

        if (LocalDataManager.isLoggedIn() == true) {
            Intent homeActivity = new Intent(LaunchActivity.this, HomeActivity.class);
            String pin = LocalDataManager.getEncryptionKey();
            homeActivity.putExtra("PIN", pin);
            startActivity(homeActivity);

            // Firebase is initialized here, before FirebaseInstanceId.getInstance() on the next
            // line asks it for the token.
            FirebaseApp.initializeApp(this);
            String token = FirebaseInstanceId.getInstance().getToken();
            // A null or empty token means none has been issued yet, so registration is skipped.
            if (token != null && token.length() > 0) {
                String accessToken = LocalDataManager.getLoginToken(LocalDataManager.getEncryptionKey());
                APIClient.registerForNotiifcations(token, accessToken);
            }

        } else {
            // Request code 102 is not read anywhere in this class, and the screen finishes right
            // away.
            startActivityForResult(new Intent(LaunchActivity.this, LoginActivity.class), 102);
            finish();
        }
    }
}
