package com.miverex.wso2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.R;
import com.miverex.wso2.adapters.MoreMenuAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.fragments.ArrFragment;
import com.miverex.wso2.fragments.DODFragment;
import com.miverex.wso2.fragments.HomeFeedFragment;
import com.miverex.wso2.fragments.SettingsFragment;
import com.miverex.wso2.fragments.TOTPFragment;
import com.miverex.wso2.listners.AuthCompletion;
import com.miverex.wso2.models.MoreMenu;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import org.json.JSONObject;

/**
 * Main screen: tabs for the feed, authenticator, meals, stats, settings and the "more" grid. The
 * login token is read with validatedPin, the "PIN" extra.
 */
public class HomeActivity extends AppCompatActivity implements HomeFeedFragment.OnFragmentInteractionListener,
        TOTPFragment.OnFragmentInteractionListener, DODFragment.OnFragmentInteractionListener,
        ArrFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    private static final int REQUEST_AUTHORIZATION = 1;

    /** Set when the push token changed; the next onResume registers it again. */
    public static boolean shouldRefreshPush;
    /** False while the QR scanner covers Home. */
    public static boolean shouldFinishOnPause = true;

    public String validatedPin;

    private GridView mMoreGrid;
    private AuthCompletion mAuthCompletion;
    private boolean mOpenedOwnScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(R.string.title_home);
        validatedPin = getIntent().getStringExtra("PIN");

        mMoreGrid = (GridView) findViewById(R.id.home_more_grid);
        mMoreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry's fixed index, not its grid position, picks the screen.
                Class<?>[] screens = {WiFiContainerActivity.class, TravelActivity.class, ContactsActivity.class,
                        OPDHistoryActivity.class, LeaveHistoryActivity.class};
                Intent intent = new Intent(HomeActivity.this, screens[((MoreMenu) parent.getItemAtPosition(position)).getIndex()]);
                intent.putExtra("validated-pin", validatedPin);
                startActivity(intent);
            }
        });

        TabLayout tabs = (TabLayout) findViewById(R.id.home_tabs);
        int[] labels = {R.string.tab_feed, R.string.tab_authenticator, R.string.tab_meals, R.string.tab_stats,
                R.string.tab_settings, R.string.tab_more};
        for (int label : labels) {
            tabs.addTab(tabs.newTab().setText(label));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showTab(0);
    }

    /**
     * Positions 0 to 4 put their fragment in the container; 5 empties it and shows the more grid.
     */
    private void showTab(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0: fragment = HomeFeedFragment.newInstance(null, null); break;
            case 1: fragment = TOTPFragment.newInstance(null, null); break;
            case 2: fragment = DODFragment.newInstance(null, null); break;
            case 3: fragment = ArrFragment.newInstance(null, null); break;
            case 4: fragment = SettingsFragment.newInstance(null, null); break;
        }
        FragmentManager manager = getSupportFragmentManager();
        mMoreGrid.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        if (fragment != null) {
            manager.beginTransaction().replace(R.id.home_container, fragment).commit();
        } else {
            Fragment current = manager.findFragmentById(R.id.home_container);
            if (current != null) {
                manager.beginTransaction().remove(current).commit();
            }
            loadMoreMenu();
        }
    }

    private void loadMoreMenu() {
        APIClient.getAppConfig(LocalDataManager.getLoginToken(validatedPin), new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                mMoreGrid.setAdapter(new MoreMenuAdapter(HomeActivity.this, HomeActivity.this, MoreMenu.listWithJSON(response)));
            }

            @Override
            public void onError(ANError anError) {
                DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, HomeActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOpenedOwnScreen = false;
        if (shouldRefreshPush) {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && token.length() > 0) {
                APIClient.registerForNotiifcations(token, LocalDataManager.getLoginToken(validatedPin));
            }
            shouldRefreshPush = false;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Every start from Home and its fragments (startActivity included) passes through here.
        mOpenedOwnScreen = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Home finishes only when the app leaves for the background: not behind a screen it opened
        // itself (so each returns to Home), not on rotation, and not while the QR scanner is up.
        // Read on stop rather than on pause, so a permission dialog over Home does not end it.
        if (shouldFinishOnPause && !mOpenedOwnScreen && !isChangingConfigurations()) {
            finish();
        }
    }

    /**
     * Runs the sign-in again; the completion gets the new session token, or null when the sign-in
     * did not finish.
     */
    public void requestAuthorization(AuthCompletion completion) {
        mAuthCompletion = completion;
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_AUTHORIZATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION && mAuthCompletion != null) {
            String token = null;
            if (resultCode == RESULT_OK) {
                // The sign-in cleared the stored data and saved the new token under a new key.
                validatedPin = LocalDataManager.getEncryptionKey();
                token = LocalDataManager.getLoginToken(validatedPin);
            }
            AuthCompletion completion = mAuthCompletion;
            mAuthCompletion = null;
            completion.onResponseObject(token);
        }
    }

    @Override
    public void onFragmentInteraction(String uri) {
    }
}
