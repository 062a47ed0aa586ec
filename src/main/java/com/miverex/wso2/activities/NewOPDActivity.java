/*
 * Lets the user fill in a list of outpatient bills and submit them as one claim, checked against
 * the remaining yearly allowance. On first start it fetches the claim history, works out the
 * remaining general and spectacles balances into two fields, and seeds the list with one blank
 * bill behind a new adapter. The submit button marks every bill to show its errors. submitClaim
 * then validates the bills, totals them by category against those balances and posts the list.
 * Both network calls need a login token unlocked with the PIN from the launching intent, and stop
 * quietly when no token is returned.
 */
package com.miverex.wso2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.adapters.OPDBillAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.CompletionListner;
import com.miverex.wso2.models.OPDBill;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOPDActivity extends AppCompatActivity {

    private ListView   mListView;
    /**
     * Remaining overall allowance, written by populateBalance and compared with the General total
     * in submitClaim; it holds 0 until a load that includes current claims succeeds.
     */
    private double      genRemaining;
    /**
     * Remaining spectacles allowance, written and read the same way as genRemaining.
     */
    private double      spectRemaining;
    /**
     * Bills being edited; each adapter is built over this same list, so changes here show after
     * notifyDataSetChanged.
     */
    private ArrayList<OPDBill> mList;
    /**
     * Null until the first successful history load builds it.
     */
    private OPDBillAdapter mAdapter;
    private Button      mBtnSubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_opd);

        Toolbar toolbar = (Toolbar)findViewById(R.id.new_opd_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_opd_claims);

        mListView = (ListView)findViewById(R.id.listView);
        // Lets input views inside the rows take focus; the list itself gets focus only when none
        // of them want it.
        mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        mList = new ArrayList<OPDBill>();

        mBtnSubmit = (Button)findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags every bill so the adapter shows its validation errors once redrawn; this
                // runs before submitClaim, so even a rejected submission highlights incomplete
                // bills.
                for (int i = 0; i < mList.size(); i++) {
                    OPDBill bill = mList.get(i);
                    bill.setShowError(true);
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                submitClaim();
            }
        });

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.leave_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertElement();
            }
        });
    }

    private void reloadData(@Nullable final CompletionListner listner) {
        final String token = LocalDataManager.getLoginToken(getValidatedPIN());
        if (token == null) return;
        // Spinner with no text, dismissed in both callbacks below.
        final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();

        APIClient.getOPDHistory(token, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The listener is told true before the payload is parsed, whatever the payload's
                // own success flag says.
                if (listner != null) {
                    listner.onResponseObject(true, null);
                }

                populateData(jsonObject);

                dialog.dismiss();
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // true makes closing the error dialog navigate back, since no bill list could be
                // set up.
                showSomethingWentWrong(true);
            }
        });
    }

    private void populateData(JSONObject jsonObject) {
        try {
            // A missing response or a false success flag offers a retry; a JSONException from an
            // absent key leads to the same prompt.
            if (jsonObject == null || !jsonObject.getBoolean("success")) {
                showRetry();
            }else {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("currentClaims")) {
                    JSONObject currentClaimsObject = data.getJSONObject("currentClaims");
                    double genBalance = currentClaimsObject.getDouble("claimedGeneralTotal");
                    double spectBalance = currentClaimsObject.getDouble("claimedSpecTotal");
                    // Previous-year totals go in as 0, so only the current year drives the
                    // balances; without currentClaims the labels and remaining fields are left
                    // untouched.
                    populateBalance(genBalance, spectBalance, 0, 0);
                }
                // The lock flag handed to the adapter is true only when the history carries both
                // years.
                boolean shouldLock = data.has("currentClaims") && data.has("previousClaims");

                // Appends one blank bill, positioned at the current list size, and replaces any
                // earlier adapter with a new one over the same list.
                OPDBill billNew = new OPDBill();
                billNew.setPosition(mList.size());
                mList.add(billNew);
                OPDBillAdapter adapter = new OPDBillAdapter(this, this, mList,shouldLock);
                mListView.setAdapter(adapter);
                mAdapter = adapter;
            }
        } catch (JSONException e) {
            showRetry();
        }
    }

    void populateBalance(double genBalance, double spectBalance, double prevGenBalance, double prevSpectBalance) {
        TextView txtGenBalance = (TextView) findViewById(R.id.txt_gen);
        TextView txtSpectBalance = (TextView) findViewById(R.id.txt_spect);
        TextView txtRemainingBalance = (TextView) findViewById(R.id.txt_remaining);

        // Currency formatter for the en-LK locale with its symbol replaced by "Rs.", so amounts
        // print in that locale's currency pattern with that symbol.
        DecimalFormat cf = (DecimalFormat)NumberFormat.getCurrencyInstance(new Locale("en", "LK"));
        DecimalFormatSymbols dfs = cf.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("Rs.");
        cf.setDecimalFormatSymbols(dfs);

        // Any negative total makes every label show a dash, and genRemaining and spectRemaining
        // keep their previous values.
        if (genBalance < 0 || spectBalance < 0 || prevGenBalance < 0 || prevSpectBalance < 0) {
            txtRemainingBalance.setText("-");
            txtGenBalance.setText("-");
            txtSpectBalance.setText("-");
        }else {
            // Both categories count against the 25000 overall limit, while spectacles also have
            // their own 10000 limit. For example, 8000 general and 4000 spectacles give 25000 -
            // 12000 = 13000 overall and 10000 - 4000 = 6000 for spectacles.
            double genTotal = genBalance + spectBalance;
            double remainingTotal = 25000 - genTotal;

            double spectTotal = 10000 - spectBalance;
            spectRemaining = spectTotal;
            genRemaining = remainingTotal;

            txtRemainingBalance.setText(cf.format(remainingTotal));
            // The general label shows the overall remaining figure, the same value as the
            // remaining label.
            txtGenBalance.setText(cf.format(remainingTotal));
            txtSpectBalance.setText(cf.format(spectTotal));
        }
    }


    private void showSomethingWentWrong(final boolean willGoBack) {
        DialogManager.showMessage("Something went wrong", "Please check your internet connection and try again.", NewOPDActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (willGoBack) {
                    // Leaves the screen through the same path as the toolbar up button.
                    onSupportNavigateUp();
                }
            }
        });
    }


    private void showRetry() {
        DialogManager.showMessage("Error",
                "Error occured while fetching data, Please check your network connection and try again later.",
                "Retry", "Cancel",
                NewOPDActivity.this, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the history load with no completion listener; Cancel has
                        // no handler.
                        reloadData(null);
                    }
                }, null);
    }


    public void submitClaim() {
        // A single incomplete bill blocks the whole submission; an empty list passes this loop
        // untouched.
        boolean isValid = true;
        for (OPDBill billTemp : mList) {
            if (!billTemp.isValidBill()) {
                isValid = false;
                break;
            }
        }
        if (isValid) {
            double genClaims   = 0;
            double spectClaims = 0;
            for (OPDBill bill : mList) {
                // Only the exact category "General" counts as general; every other category counts
                // as spectacles. For example, General 3000, Spectacles 2000 and General 1500 give
                // genClaims 4500 and spectClaims 2000.
                if (bill.getCategory().equals("General")) {
                    genClaims += bill.getAmount();
                }else {
                    spectClaims += bill.getAmount();
                }
            }
            // The case where both balances are exceeded must be tested first, or the general-only
            // branch would catch it and the spectacles overrun would go unreported.
            if (spectClaims > spectRemaining && genClaims > genRemaining) {
                DialogManager.showMessage("Insufficient OPD Claim balance (For both General and Spectacles)", "Your OPD Claim Balance is insufficient to claim current bills, Please adjust amount and try again", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            }else if (genClaims > genRemaining) {
                DialogManager.showMessage("Insufficient OPD Claim balance (For General)", "Your OPD Claim Balance is insufficient to claim current bills, Please adjust amount and try again", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            }else if (spectClaims > spectRemaining) {
                DialogManager.showMessage("Insufficient OPD Claim balance (For Spectacles)", "Your OPD Claim Balance is insufficient to claim current bills, Please adjust amount and try again", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            }else {
                // This check comes after the balance checks, so an empty list, whose totals are 0,
                // reaches it only when neither remaining balance is negative.
                if (mList.size() == 0) {
                    DialogManager.showMessage("No bills found!", "You have no bills added to submit, click + button and add your bills to submit.", NewOPDActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    return;
                }

                final String token = LocalDataManager.getLoginToken(getValidatedPIN());
                if (token == null) return;
                final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                        .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                        .themeColor(Color.WHITE)
                        .text("")
                        .fadeColor(Color.DKGRAY).build();
                dialog.show();

                // The whole list goes in one request; the spinner is dismissed after the response
                // is handled on every path, parse errors included.
                APIClient.submitOPDClaim(token, mList, new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Success needs a true success flag, a data object and a recordId
                            // above zero; any other case, or a JSONException, shows the generic
                            // error.
                            if (!jsonObject.has("success") || !jsonObject.getBoolean("success") || !jsonObject.has("data")) {
                                showSomethingWentWrong(false);
                            }else {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int recordID = data.getInt("recordId");
                                if (recordID > 0) {
                                    DialogManager.showMessage("Claim submission success!", "Please provide hard copies of your bills to the Finance Team within three days.", NewOPDActivity.this, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closing the success dialog ends this activity and
                                            // returns to the screen that opened it.
                                            finish();
                                        }
                                    });
                                }else {
                                    showSomethingWentWrong(false);
                                }
                            }
                        } catch (JSONException e) {
                            showSomethingWentWrong(false);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // false keeps the user on this screen with the bills intact, so they can
                        // submit again.
                        showSomethingWentWrong(false);
                        dialog.dismiss();
                    }
                });
            }
        }else {
            DialogManager.showMessage("Incomplete bill(s)", "Please fill all the bill details or remove empty bills before submit.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity comes back to the foreground; once the list holds
        // bills, the load is skipped so another blank bill isn't appended to the user's entries.
        if (mList.size() > 0) return;
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "New OPD Claim", "New OPD Claim");
        reloadData(new CompletionListner() {
            @Override
            public void onResponseObject(boolean success, List responseData) {
            }
        });
    }


    public void insertElement() {
        // The new bill records the list size before insertion as its position but is placed at the
        // front. With two bills already listed, it gets position 2 at index 0.
        OPDBill billNew = new OPDBill();
        billNew.setPosition(mList.size());
        mList.add(0, billNew);
        // Before the first load there is no adapter yet; the load then lists this bill too.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Scrolls to the top, where the new row sits.
        mListView.smoothScrollToPosition(0);
    }

    public void removeElement(int itm) {
        // Indices at or past the end are ignored; a valid removal redraws through the adapter.
        if (mList.size() > itm) {
            mList.remove(itm);
            mAdapter.notifyDataSetChanged();
        }
    }
    public String getValidatedPIN() {
        Intent intent = getIntent();
        // Reads the PIN extra set by the caller, such as the add button in OPDHistoryActivity; it
        // is null when absent and is passed as is to the token lookup.
        return intent.getStringExtra("validated-pin");
    }
}
