package com.miverex.wso2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.activities.LoginActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.LocalDataManager;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;
import stubs.server.GatewayServer;

/**
 * Shared by the tests and the start: the two stand-in servers (the app pointed at them by the
 * "wso2.gateway" and "wso2.api" settings), waiting for answers, the browser's part of the
 * sign-in, and a signed-in user.
 */
public class TestSupport {

    public static GatewayServer gateway;
    public static ApiServer api;

    /** Fresh stand-ins for each test, the app pointed at them. */
    public static void startServers() throws Exception {
        if (gateway != null) {
            gateway.stop();
            api.stop();
        }
        gateway = GatewayServer.start();
        api = ApiServer.start(gateway);
        System.setProperty("wso2.gateway", gateway.url());
        System.setProperty("wso2.api", api.url());
        // APIClient reads the setting when its class loads, and Robolectric keeps the class from
        // one test to the next.
        Field domain = APIClient.class.getDeclaredField("productionDomain");
        domain.setAccessible(true);
        domain.set(null, api.url());
        // Robolectric starts no content providers: the manifest's PicassoProvider gives Picasso
        // its context on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds; answers come from other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The browser's part: opens the authorize URL and hands back where it redirects to. */
    public static Intent browse(Intent authorize) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize.getData().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return new Intent().setData(Uri.parse(location));
    }

    /**
     * Signs in through LoginActivity as the gateway's current user, the browser's part played
     * here. Returns the intent that LoginActivity started (Home, with the "PIN" extra).
     */
    public static Intent signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric keeps one list of started screens for the whole app.
        shadowOf(login.getApplication()).clearNextStartedActivities();
        login.loginButtonClicked(null);
        ShadowActivity shadow = shadowOf(login);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult browser = shadow.getNextStartedActivityForResult();
        shadowOf(login.getApplication()).clearNextStartedActivities();
        shadow.receiveResult(browser.intent, Activity.RESULT_OK, browse(browser.intent));
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent home = shadow.getNextStartedActivity();
        if (!HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            throw new AssertionError("sign-in did not open Home: " + home);
        }
        return home;
    }

    /** Fresh servers, then signs in; returns the validated pin that Home's screens pass on. */
    public static String signedInPin() throws Exception {
        startServers();
        return signIn().getStringExtra("PIN");
    }

    /** The session token stored for the signed-in user. */
    public static String token() {
        return LocalDataManager.getLoginToken(LocalDataManager.getEncryptionKey());
    }
}
