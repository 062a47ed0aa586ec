/*
 * Gives TravelFragment a screen with a white-titled toolbar whose back arrow acts as Back. It also
 * exposes, through getValidatedPIN, the "validated-pin" extra that HomeActivity puts on the
 * launching intent.
 */
package com.miverex.wso2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.miverex.wso2.R;
import com.miverex.wso2.fragments.TravelFragment;

/**
 * Hosts TravelFragment. Its requests read the login token with the "validated-pin" extra.
 */
public class TravelActivity extends AppCompatActivity implements TravelFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.travel_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_travel);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The fragment gets no arguments; the pin stays on this activity's intent.
            getSupportFragmentManager().beginTransaction().add(R.id.travel_container, TravelFragment.newInstance(null, null)).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow behaves like the system Back and closes this screen; returning true
        // marks the up action as handled.
        onBackPressed();
        return true;
    }

    /**
     * Null when the launching intent carries no "validated-pin" extra.
     */
    public String getValidatedPIN() {
        // Read from the intent on each call rather than cached, so it is whatever HomeActivity
        // sent as its validatedPin.
        return getIntent().getStringExtra("validated-pin");
    }

    /**
     * The fragment's interaction callbacks are ignored here.
     */
    @Override
    public void onFragmentInteraction(String uri) {
    }
}
