/*
 * Gives GuestWiFiFragment a screen with a white-titled toolbar whose back arrow acts as Back. It
 * also exposes, through getValidatedPIN, the "validated-pin" extra that HomeActivity puts on the
 * launching intent.
 */
package com.miverex.wso2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.miverex.wso2.R;
import com.miverex.wso2.fragments.GuestWiFiFragment;

/**
 * Hosts GuestWiFiFragment. Its requests read the login token with the "validated-pin" extra.
 */
public class WiFiContainerActivity extends AppCompatActivity implements GuestWiFiFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.wifi_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_guest_wifi);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // No arguments are passed to the fragment; the pin stays on this activity's intent.
            getSupportFragmentManager().beginTransaction().add(R.id.wifi_container, GuestWiFiFragment.newInstance(null, null)).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow closes this screen the same way the system Back does; true tells the
        // framework the up action was handled.
        onBackPressed();
        return true;
    }

    /**
     * Null when the launching intent carries no "validated-pin" extra.
     */
    public String getValidatedPIN() {
        // Not cached: each call reads the intent again and returns what HomeActivity sent as its
        // validatedPin.
        return getIntent().getStringExtra("validated-pin");
    }

    /**
     * Callbacks from the fragment are accepted and ignored.
     */
    @Override
    public void onFragmentInteraction(String uri) {
    }
}
