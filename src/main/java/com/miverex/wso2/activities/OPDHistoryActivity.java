/*
 * Shows the user's outpatient claims for the current or previous calendar year, with totals
 * against a 25000 allowance. Every start, pull-to-refresh, year switch and retry runs reloadData,
 * which fetches the history with a PIN-unlocked token and hands the response to populateData. That
 * method fills the balance labels and the claims list for whichever year the radio group selects.
 * It shows the year selector only when both years are returned. The floating button opens
 * NewOPDActivity and passes the PIN on.
 */
package com.miverex.wso2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.adapters.OPDHistoryAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.CompletionListner;
import com.miverex.wso2.models.OPDHistory;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPDHistoryActivity extends AppCompatActivity {

    private ListView mListView;
    /**
     * The selected year decides both which claims list is shown and which totals populateBalance
     * uses.
     */
    private RadioGroup mRadioGroup;
    /**
     * Year selector, hidden until a response includes both years; nothing here hides it again.
     */
    private ConstraintLayout mYearLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opdhistory);

        Toolbar toolbar = (Toolbar)findViewById(R.id.opd_history_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_opd_claims);

        mListView = (ListView) findViewById(R.id.list_opd_history);
        mYearLayout = (ConstraintLayout)findViewById(R.id.layout_year);
        mRadioGroup = (RadioGroup)findViewById(R.id.rad_group_year);
        // The current year is checked before the listener is attached, so this first selection
        // doesn't start a reload.
        mRadioGroup.check(R.id.rad_current_year);
        mYearLayout.setVisibility(View.GONE);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any year change fetches the whole history again instead of reusing the last
                // response.
                reloadData(null);
            }
        });

        RadioButton currentYear = (RadioButton)findViewById(R.id.rad_current_year);
        RadioButton previousYear = (RadioButton)findViewById(R.id.rad_prev_year);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Labels use the device's current calendar year and the year before it.
        currentYear.setText("" + year);
        previousYear.setText("" + (year - 1));

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_leave);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadData(null);
                    }
                }
        );
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OPDHistoryActivity.this, NewOPDActivity.class);
                // Passes the PIN on so the new-claim screen can unlock its own token.
                intent.putExtra("validated-pin", getValidatedPIN());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "OPD History", "OPD History");
        // Reloads on every start, so returning after a submitted claim shows it without a manual
        // refresh.
        reloadData(null);
    }

    public String getValidatedPIN() {
        Intent intent = getIntent();
        return intent.getStringExtra("validated-pin");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    private void reloadData(@Nullable final CompletionListner listner) {
        final String token = LocalDataManager.getLoginToken(getValidatedPIN());
        // Without a token nothing is fetched and the refresh indicator is left as it was.
        if (token == null) return;

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_leave);
        // The swipe gesture has already turned the indicator on, so it is set here only for loads
        // started in other ways.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        APIClient.getOPDHistory(token, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (listner != null) {
                    listner.onResponseObject(true, null);
                }
                swipeRefreshLayout.setRefreshing(false);
                populateData(jsonObject);
            }
            @Override
            public void onError(ANError anError) {

                // populateData(null) shows the retry prompt.
                populateData(null);
                swipeRefreshLayout.setRefreshing(false);
                if (listner != null) {
                    listner.onResponseObject(false, null);
                }
            }
        });
    }
    private void populateData(JSONObject jsonObject) {

        try {
            if (jsonObject == null || !jsonObject.getBoolean("success")) {
                showRetry();
            }else {
                JSONObject data = jsonObject.getJSONObject("data");
                // With both years present, the totals and list follow the radio selection. If data
                // has neither key, nothing is updated and no prompt appears.
                if (data.has("currentClaims") && data.has("previousClaims")) {
                    mYearLayout.setVisibility(View.VISIBLE);

                    JSONObject currentClaims = data.getJSONObject("currentClaims");
                    JSONObject previousClaims = data.getJSONObject("previousClaims");

                    double currentGenClaimedTotal = currentClaims.getDouble("claimedGeneralTotal");
                    double currentSpectClaimedTotal = currentClaims.getDouble("claimedSpecTotal");
                    double previousGenClaimedTotal = previousClaims.getDouble("claimedGeneralTotal");
                    double previousSpectClaimedTotal = previousClaims.getDouble("claimedSpecTotal");
                    populateBalance(currentGenClaimedTotal, currentSpectClaimedTotal, previousGenClaimedTotal, previousSpectClaimedTotal);

                    // Shows the claims array of whichever year is selected; a missing "claims" key
                    // raises JSONException and leads to the retry prompt.
                    if (mRadioGroup.getCheckedRadioButtonId() == R.id.rad_current_year) {
                        JSONArray claims = currentClaims.getJSONArray("claims");
                        populateListView(claims);
                    }else {
                        JSONArray prevClaims = previousClaims.getJSONArray("claims");
                        populateListView(prevClaims);
                    }
                }else if (data.has("currentClaims")) {
                    // Forces the current year before populateBalance, which reads the radio group;
                    // otherwise a previous-year selection would pick up the zero previous totals
                    // passed below.
                    mRadioGroup.check(R.id.rad_current_year);

                    JSONObject currentClaims = data.getJSONObject("currentClaims");

                    double currentGenClaimedTotal = currentClaims.getDouble("claimedGeneralTotal");
                    double currentSpectClaimedTotal = currentClaims.getDouble("claimedSpecTotal");
                    populateBalance(currentGenClaimedTotal, currentSpectClaimedTotal, 0, 0);

                    JSONArray claims = currentClaims.getJSONArray("claims");
                    populateListView(claims);
                }
            }
        } catch (JSONException e) {
            showRetry();
        }
    }
    void populateBalance(double currentGenBalance, double currentSpectBalance, double prevGenBalance, double prevSpectBalance) {
        TextView txtClaimable = (TextView) findViewById(R.id.txt_claimable);
        TextView txtClaimed = (TextView) findViewById(R.id.txt_claimed);
        TextView txtGenClaims = (TextView) findViewById(R.id.txt_gen_claimed);
        TextView txtSpectClaims = (TextView) findViewById(R.id.txt_spect_claimed);
        TextView txtRemainingBalance = (TextView) findViewById(R.id.txt_remaining);

        DecimalFormat cf = (DecimalFormat)NumberFormat.getCurrencyInstance(new Locale("en", "LK"));
        DecimalFormatSymbols dfs = cf.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("Rs.");
        cf.setDecimalFormatSymbols(dfs);

        // A negative total still shows the fixed claimable amount, with dashes in every other
        // label.
        if (currentGenBalance < 0 || currentSpectBalance < 0 || prevGenBalance < 0 || prevSpectBalance < 0) {
            txtClaimable.setText(cf.format(25000.0));
            txtClaimed.setText("-");
            txtGenClaims.setText("-");
            txtSpectClaims.setText("-");
            txtRemainingBalance.setText("-");
        }else {

            double genBalance = currentGenBalance;
            double spectBalance = currentSpectBalance;

            // Any selection other than the current year uses the previous-year totals.
            if (mRadioGroup.getCheckedRadioButtonId() != R.id.rad_current_year) {
                genBalance = prevGenBalance;
                spectBalance = prevSpectBalance;
            }

            // Both categories count toward the one allowance. For example, 5000 general and 3000
            // spectacles give 8000 claimed and 25000 - 8000 = 17000 remaining.
            double genTotal = genBalance + spectBalance;
            double remainingTotal = 25000 - genTotal;


            txtClaimable.setText(cf.format(25000.0));
            txtClaimed.setText(cf.format(genTotal));
            txtGenClaims.setText(cf.format(genBalance));
            txtSpectClaims.setText(cf.format(spectBalance));
            txtRemainingBalance.setText(cf.format(remainingTotal));
        }
    }

    private void populateListView(JSONArray jsonArray) {
        TextView lblNoData = (TextView)findViewById(R.id.lbl_no_data);
        // The no-data label appears only when the year's claims array is empty.
        lblNoData.setVisibility(jsonArray.length() > 0 ? View.GONE : View.VISIBLE);
        ArrayList<OPDHistory> list = OPDHistory.listFromJSONArray(jsonArray);
        // A fresh adapter is built on every call and replaces the one shown before.
        OPDHistoryAdapter adapter = new OPDHistoryAdapter(this, this,  list);
        mListView.setAdapter(adapter);
    }

    private void showRetry() {
        DialogManager.showMessage("Error",
                "Error occured while fetching data, Please check your network connection and try again later.",
                "Retry", "Cancel",
                OPDHistoryActivity.this, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the full load with no listener; Cancel has no handler.
                        reloadData(null);
                    }
                }, null);
    }
}
