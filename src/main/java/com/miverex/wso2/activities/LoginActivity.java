/*
 * Signs the user in with OAuth through AppAuth. The button clears local data, registers a client
 * dynamically at the gateway, and opens the authorization request in a browser with a PKCE S256
 * challenge. onActivityResult exchanges the returned code for a token using client-secret basic
 * auth. It then trades that token for an app session token through APIClient.requestSessionToken,
 * saves it, and opens or returns to HomeActivity. requestProcessing blocks overlapping attempts
 * and is cleared wherever the flow ends. The client credentials and the verifier survive
 * recreation through instance state.
 */
package com.miverex.wso2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.R;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.customviews.TouchableButton;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The same redirect URI is given at registration, in the authorization request and in the
     * token request, since the token endpoint checks it against the one used to authorize.
     */
    final String                    redirectUri                         = "com.miverex.wso2://oauth";
    // The system property "wso2.gateway" points the sign-in at another gateway, e.g. the stand-in.
    final String                    gateway                             = System.getProperty("wso2.gateway", "https://gateway.example");
    /**
     * Authorization, token and client-registration endpoints, all built from gateway; registration
     * sits under the tenant path.
     */
    final AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(Uri.parse(gateway + "/authorize"),Uri.parse(gateway + "/token"),Uri.parse(gateway + "/t/sampletenant/dcr/v1.0/register"));

    private String                  clientId                            = null;
    private String                  clientSecret                        = null;
    /**
     * Set at the start of an attempt and cleared wherever it ends: failure, cancelled result,
     * token error or session reply. Until then, extra button taps are ignored.
     */
    private boolean                 requestProcessing                   = false;
    /**
     * Derived in onCreate from codeVerifier, after any restore, so it always matches the verifier
     * that is current.
     */
    private String                  codeChallenge;
    /**
     * The verifier is kept in instance state with the client, so a screen recreated while the
     * browser is open still has them. The token exchange in onActivityResult must send the same
     * verifier whose challenge went out in the authorization request.
     */
    private String                  codeVerifier                        = CodeVerifierUtil.generateRandomCodeVerifier();
    private AuthorizationService    service                             = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (savedInstanceState != null) {
            clientId = savedInstanceState.getString("clientId");
            clientSecret = savedInstanceState.getString("clientSecret");
            codeVerifier = savedInstanceState.getString("codeVerifier");
            // A fresh service bound to this activity instance, so a result that arrives after
            // recreation still has a service for the token exchange.
            service = new AuthorizationService(this, "Bearer <DCR_ACCESS_TOKEN>");
        }

        // This must follow the restore above, or the challenge would belong to the newly generated
        // verifier instead of the saved one.
        codeChallenge = CodeVerifierUtil.deriveCodeVerifierChallenge(codeVerifier);

        Window window = getWindow();
        View view = window.getDecorView();
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.secondarybg));

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primarybg));
        }

        TouchableButton loginButton = (TouchableButton) findViewById(R.id.imageButton);
        loginButton.setBackgroundResources(R.drawable.sign_in_button_pressed, R.drawable.sign_in_button);
        showProgress(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("clientId", clientId);
        outState.putString("clientSecret", clientSecret);
        outState.putString("codeVerifier", codeVerifier);
    }

    private void showProgress(boolean status) {
        final ProgressBar mProgressView = (ProgressBar) findViewById(R.id.progressBar);
        mProgressView.setIndeterminate(true);

        if (status == true) {
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mProgressView.setVisibility(View.GONE);
        }

    }

    /**
     * Counts failed registrations in a row. Counts 0 to 4 each start another attempt, and the
     * failure seen at 5 resets the count and stops without an alert, leaving the button usable.
     */
    int retryCount = 0;
    /**
     * The View argument is unused, which lets the retry path call this with null.
     */
    public void loginButtonClicked(View view) {

        if (requestProcessing == true) {
            return;
        }

        // Each attempt starts by wiping locally stored data, including any earlier login token.
        LocalDataManager.clearAllData();

        showProgress(true);
        requestProcessing = true;

        // Client name sent at registration: the UUID from LocalDataManager followed by
        // "_app_android".
        String appName  = LocalDataManager.getUUID() + "_app_android";
        // Extra fields sent in the registration body: callback, client name, token scope, owner,
        // grant type and the saasApp flag.
        final Map< String, String > additionalParams            = new HashMap();
        additionalParams.put("callbackUrl", redirectUri);
        additionalParams.put("clientName", appName);
        additionalParams.put("tokenScope", "default");
        additionalParams.put("owner", "mobileapp@mail.example@sampletenant");
        additionalParams.put("grantType", "authorization_code");
        additionalParams.put("saasApp", "true");

        // Headers for the registration call: a JSON body and a bearer authorization.
        final Map< String, String > additionalHeaderParams            = new HashMap();
        additionalHeaderParams.put("Content-type", "application/json");
        additionalHeaderParams.put("Authorization", "Bearer <DCR_ACCESS_TOKEN>");


        RegistrationRequest dynRegRequest = new RegistrationRequest.Builder(serviceConfig, Arrays.asList(Uri.parse(redirectUri))).setAdditionalParameters(additionalParams).setAdditionalHeaderParameters(additionalHeaderParams).build();
        // Kept in a field because onActivityResult reuses it for the token request. The one
        // from an earlier attempt is released first.
        if (service != null) {
            service.dispose();
        }
        service = new AuthorizationService(this, "Bearer <DCR_ACCESS_TOKEN>");
        service.performRegistrationRequest(dynRegRequest, new AuthorizationService.RegistrationResponseCallback() {
            @Override
            public void onRegistrationRequestCompleted(@Nullable RegistrationResponse response, @Nullable AuthorizationException ex) {
                if (ex == null && response != null) {
                    AuthState authState = new AuthState(response);
                    // Kept for the token exchange in onActivityResult and saved in instance state
                    // in case the screen is recreated while the browser is open.
                    clientId = response.clientId;
                    clientSecret = response.clientSecret;

                    AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfig, response.clientId, ResponseTypeValues.CODE, Uri.parse(redirectUri));

                    // The S256 challenge goes out now; the token request later sends the matching
                    // verifier so the server can check that the two belong together.
                    builder.setCodeVerifier(codeVerifier, codeChallenge, "S256");
                    builder.setScope("default");
                    AuthorizationRequest authRequest = builder.build();
                    Intent intent = service.getAuthorizationRequestIntent(authRequest);
                    // The spinner and requestProcessing stay on while the browser is open; request
                    // code 1150 is matched in onActivityResult.
                    startActivityForResult(intent, 1150);
                    retryCount = 0;
                }else {
                    showProgress(false);
                    requestProcessing = false;
                    // Retry the client registration a limited number of times
                    if (retryCount <= 4) {
                        loginButtonClicked(null);
                        retryCount = retryCount + 1;
                    }else {
                        retryCount = 0;
                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Any other request code just clears the spinner and the lock.
        if (requestCode == 1150) {

            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            // An error or a missing response ends the attempt quietly, with no alert, and the
            // button works again.
            if (ex != null || resp == null) {
                showProgress(false);
                requestProcessing = false;
            } else {
                TokenRequest.Builder tokenRequestBuilder = new TokenRequest.Builder(serviceConfig, clientId);
                tokenRequestBuilder.setGrantType(GrantTypeValues.AUTHORIZATION_CODE);
                tokenRequestBuilder.setAuthorizationCode(resp.authorizationCode);
                tokenRequestBuilder.setRedirectUri(Uri.parse(redirectUri));
                tokenRequestBuilder.setCodeVerifier(this.codeVerifier);
                TokenRequest tokenRequest = tokenRequestBuilder.build();
                // ClientSecretBasic sends the client id and secret from registration in an HTTP
                // Basic Authorization header.
                ClientAuthentication basicAuth = new ClientSecretBasic(clientSecret);
                service.performTokenRequest(tokenRequest, basicAuth, new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {
                        // A failed exchange, or a reply without an access token, ends the attempt
                        // with no alert.
                        if (ex != null || response == null || response.accessToken == null) {
                            showProgress(false);
                            requestProcessing = false;

                        } else {
                            // The OAuth access token is exchanged for the app's own session token.
                            // The reply is expected as {"success": true, "data": {"access_token":
                            // ...}}.
                            APIClient.requestSessionToken(response.accessToken, new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    showProgress(false);
                                    requestProcessing = false;

                                    try {
                                        // A missing "success", "data" or "access_token" key throws
                                        // and shows the same generic API-error alert as success
                                        // false.
                                        if (jsonObject.getBoolean("success") == true) {
                                            JSONObject dataObject = jsonObject.getJSONObject("data");
                                            String accessToken = dataObject.getString("access_token");
                                            navigateToHomeScreen(accessToken);
                                        } else {
                                            DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, LoginActivity.this);
                                        }
                                    } catch (JSONException ex) {
                                        DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, LoginActivity.this);
                                    }
                               }

                                @Override
                                public void onError(ANError anError) {
                                    showProgress(false);
                                    requestProcessing = false;
                                    // A 401 shows the authentication-error alert; any other
                                    // failure shows the generic API-error alert.
                                    if (anError.getErrorCode() == 401) {
                                        DialogManager.showErrorAlerter(R.string.alert_title_api_auth_error, R.string.alert_message_api_auth_error, LoginActivity.this);
                                    }else {
                                        DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, LoginActivity.this);
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } else {
            showProgress(false);
            requestProcessing = false;
        }
    }

    /**
     * Saves the session token encrypted under the stored encryption key. When the token is null or
     * saveLoginToken returns false, nothing happens and this screen stays open with its spinner
     * already hidden. On success it either opens or returns to HomeActivity, registers the
     * Firebase messaging token with the login token read back through the pin, and finishes.
     */
    private void navigateToHomeScreen(String accessToken) {

        if (accessToken != null && LocalDataManager.saveLoginToken(accessToken, LocalDataManager.getEncryptionKey())) {
            Intent homeActivity = new Intent(LoginActivity.this, HomeActivity.class);
            String pin = LocalDataManager.getEncryptionKey();
            homeActivity.putExtra("PIN", pin);
            // Started for result by HomeActivity.requestAuthorization: that Home takes the new
            // token, so no second Home is opened.
            if (getCallingActivity() != null && getCallingActivity().getClassName().equals(HomeActivity.class.getName())) {
                setResult(RESULT_OK);
            } else {
                startActivity(homeActivity);
            }
            // Notification registration is skipped while Firebase has no token yet.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && token.length() > 0) {
                APIClient.registerForNotiifcations(token, LocalDataManager.getLoginToken(pin));
            }
            finish();
        }
    }

    /**
     * Opens PinActivity, passing the access token as the "TOKEN" extra.
     */
    private void showPINScreen(String accessToken) {
        Intent pinScreen = new Intent(LoginActivity.this, PinActivity.class);
        pinScreen.putExtra("TOKEN", accessToken);
        startActivity(pinScreen);
    }
}
