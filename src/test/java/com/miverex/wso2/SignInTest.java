package com.miverex.wso2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.activities.LaunchActivity;
import com.miverex.wso2.activities.LoginActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.LocalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import stubs.server.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static String launch() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Not kept under Home: opening the app again routes afresh.
        assertNotEquals(0, launch.getPackageManager().getActivityInfo(launch.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY);
        Intent next = shadowOf(launch).getNextStartedActivity();
        // Joins the target class and the "PIN" extra into one string so each test can check both
        // in a single assert; a missing extra becomes the text "null".
        return next.getComponent().getClassName() + " " + next.getStringExtra("PIN");
    }

    /** Job 1: signed out -> Login; signed in -> Home with the stored key, push token registered. */
    @Test
    public void launchRoutesByLogin() throws Exception {
        TestSupport.startServers();
        // Nobody is signed in yet, so Login opens and its intent carries no PIN, which gives the
        // trailing " null".
        assertEquals(LoginActivity.class.getName() + " null", launch());

        TestSupport.signIn();
        // Sign-in registers a push token on a background thread, so the test waits for it before
        // clearing it.
        TestSupport.await(() -> LocalDataManager.reigisteredPushToken() != null);
        // With the stored token cleared, the check below can only pass if launching the app
        // registers the push token again.
        LocalDataManager.savePushToken(null);
        assertEquals(HomeActivity.class.getName() + " " + LocalDataManager.getEncryptionKey(), launch());
        // The token that the launch is expected to register.
        String push = FirebaseInstanceId.getInstance().getToken();
        TestSupport.await(() -> push.equals(LocalDataManager.reigisteredPushToken()));
    }

    /** Job 2: sign-in stores a session token the API accepts under the key passed to Home. */
    @Test
    public void signInStoresSessionToken() throws Exception {
        String pin = TestSupport.signedInPin();
        // The PIN handed on to Home is the stored encryption key.
        assertEquals(LocalDataManager.getEncryptionKey(), pin);
        // The stored login token is read back with that PIN and sent to getAppConfig through
        // NotificationsTest.call.
        NotificationsTest.call(l -> APIClient.getAppConfig(LocalDataManager.getLoginToken(pin), l));
    }

    /** Job 2: a screen recreated while the browser is open (e.g. rotated) still signs in. */
    @Test
    public void signInSurvivesRecreation() throws Exception {
        TestSupport.startServers();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().loginButtonClicked(null);
        // The browser intent is started only after an answer arrives from another thread, so the
        // test waits for it.
        TestSupport.await(() -> shadowOf(c.get()).peekNextStartedActivityForResult() != null);
        Intent browser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Robolectric keeps one list of started screens for the whole app. Clearing it means the
        // check below sees only what the recreated screen starts.
        shadowOf(c.get().getApplication()).clearNextStartedActivities();
        // recreate gives a new LoginActivity, and the browser result is delivered to that new
        // instance.
        ShadowActivity shadow = shadowOf(c.recreate().get());
        shadow.receiveResult(browser, Activity.RESULT_OK, TestSupport.browse(browser));
        TestSupport.await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 2: a gateway token the API doesn't know gives 401 on auth/token: the auth banner. */
    @Test
    public void rejectedTokenShowsAuthError() throws Exception {
        TestSupport.startServers();
        // This second gateway is not the one the API server was started with, so the API does not
        // know the tokens it issues.
        GatewayServer other = GatewayServer.start();
        // The property is not restored afterwards; the next startServers call sets it again.
        System.setProperty("wso2.gateway", other.url());
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.loginButtonClicked(null);
            ShadowActivity shadow = shadowOf(login);
            TestSupport.await(() -> shadow.peekNextStartedActivityForResult() != null);
            Intent browser = shadow.getNextStartedActivityForResult().intent;
            shadowOf(login.getApplication()).clearNextStartedActivities();
            shadow.receiveResult(browser, Activity.RESULT_OK, TestSupport.browse(browser));
            View decor = login.getWindow().getDecorView();
            TestSupport.await(() -> decor.findViewWithTag("alerter") != null);
            ArrayList<View> found = new ArrayList<>();
            decor.findViewsWithText(found, login.getString(R.string.alert_title_api_auth_error), View.FIND_VIEWS_WITH_TEXT);
            // Exactly one view shows the auth error title.
            assertEquals(1, found.size());
            assertFalse(LocalDataManager.isLoggedIn());
            // Home was never started.
            assertNull(shadow.getNextStartedActivity());
        } finally {
            other.stop();
        }
    }
}
