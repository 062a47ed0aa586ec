/*
 * Reacts to a Firebase token refresh only by setting HomeActivity.shouldRefreshPush, leaving any
 * re-registration to code that reads that flag.
 */
package com.miverex.wso2.api;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.miverex.wso2.activities.HomeActivity;

public class RegistrationService extends FirebaseInstanceIdService {
    public RegistrationService() {
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        HomeActivity.shouldRefreshPush = true;
    }
}
