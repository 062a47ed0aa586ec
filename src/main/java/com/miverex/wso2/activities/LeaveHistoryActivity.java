/*
 * Shows the user's leave list and leave-balance summary from the API and lets them cancel leave or
 * open the new-leave screen. Every onStart calls reloadData. It reads the login token using the
 * "validated-pin" extra, shows a spinner, and passes the JSON reply to populateData. populateData
 * either fills the ListView through LeaveAdapter and rebuilds the summary rows, or shows the
 * no-data label and a retry dialog. A cancel goes through a confirm dialog and then processCancel,
 * which reloads on success. The same pin extra is handed on to NewLeaveActivity.
 */
package com.miverex.wso2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.adapters.LeaveAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.CompletionListner;
import com.miverex.wso2.models.LeaveHistory;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveHistoryActivity extends AppCompatActivity {

    private ListView mListView;

    /**
     * Label shown when there are no leaves to list or a load fails; populateData decides its
     * visibility on each load.
     */
    private TextView mNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.leave_history_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_leave_history);

        mListView = (ListView) findViewById(R.id.leaveList);
        mNoData = (TextView) findViewById(R.id.mNoData);
        // Stays hidden until the first reply arrives, so it does not flash before data loads.
        mNoData.setVisibility(View.GONE);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.leave_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent leaveIntent = new Intent(LeaveHistoryActivity.this, NewLeaveActivity.class);
                // The pin is passed on so the new-leave screen can read the login token the same
                // way this one does.
                leaveIntent.putExtra("validated-pin", getValidatedPIN());
                startActivity(leaveIntent);
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button and closes this screen.
        this.onBackPressed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Leave History", "Leave History");
        // Reloading on every onStart means returning from NewLeaveActivity shows the added leave.
        // No listener is passed because nothing waits on this load.
        reloadData(null);
    }

    /**
     * When no login token comes back for the pin, it returns at once: no spinner, no request, and
     * the list and summary keep whatever they showed before.
     */
    private void reloadData(final CompletionListner completionListner) {
        String accessToken = LocalDataManager.getLoginToken(getValidatedPIN());
        if (accessToken == null) {
            return;
        }

        final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();

        APIClient.leaveList(accessToken, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                // On success the listener hears true before the list is filled. On error, further
                // down, it hears false only after populateData(null) has run.
                if(completionListner != null) {
                    completionListner.onResponseObject(true, null);
                }
                populateData(response);
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // populateData(null) shows the retry prompt.
                populateData(null);
                if(completionListner != null) {
                    completionListner.onResponseObject(false, null);
                }
            }
        });
    }

    /**
     * The token is read once, before the dialog opens, and captured for the later click. Only the
     * "Cancel Leave" button sends the request, while "No" just closes the dialog.
     */
    public void cancelLeave(final int id) {
        final String accessToken = LocalDataManager.getLoginToken(getValidatedPIN());
        if (accessToken == null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Confirm cancel leave");
        alertDialog.setMessage("Do you really want to cancel this leave?");
        alertDialog.setPositiveButton("Cancel Leave", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processCancel(id,accessToken);
            }
        });

        alertDialog.setNegativeButton("No", null);
        alertDialog.show();
    }

    /**
     * Sends {"id": id}. Success reloads the list. A request error dismisses the progress dialog
     * and shows the API error banner, and a failure building the JSON is swallowed.
     */
    public void processCancel(int id, String accessToken) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("")
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();
            APIClient.cancelLeave(accessToken, object, new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    dialog.dismiss();
                    // The reload rebuilds both the list and the summary, so the cancelled leave
                    // and the changed balances appear together.
                    reloadData(new CompletionListner() {
                        @Override
                        public void onResponseObject(boolean status, List responseData) {
                            
                        }
                    });
                }

                @Override
                public void onError(ANError anError) {
                    dialog.dismiss();
                    DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, LeaveHistoryActivity.this);
                }
            });
        } catch (Exception e) {

        }
    }


    /**
     * Expects {"success": true, "data": {"leaves": [...], "stats": [...]}}. Null data, success
     * false, or a missing "success" or "data" key (which makes getBoolean or getJSONObject throw)
     * shows the no-data label and the retry dialog. A missing "leaves" key shows the label without
     * a retry and leaves the old adapter in place. A missing "stats" key leaves the summary as it
     * was.
     */
    private void populateData(JSONObject data) {
        // The label is reset first so that each branch below only has to turn it on.
        mNoData.setVisibility(View.GONE);

        try {
            if (data != null && data.getBoolean("success") == true) {
                JSONObject payload = data.getJSONObject("data");
                if (payload.has("leaves") == true) {
                    JSONArray listArray = payload.getJSONArray("leaves");
                    populateListView(listArray);
                    // An empty array still installs an empty adapter, so old rows are cleared, and
                    // then the label is shown.
                    if (listArray.length() > 0) {
                        mNoData.setVisibility(View.GONE);
                    }else {
                        mNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    mNoData.setVisibility(View.VISIBLE);
                }
                if (payload.has("stats") == true) {
                    JSONArray stats = payload.getJSONArray("stats");
                    pouplateSummary(stats);
                }
            } else {
                mNoData.setVisibility(View.VISIBLE);
                showRetry();
            }
        } catch (JSONException ex) {
            mNoData.setVisibility(View.VISIBLE);
            showRetry();
        }
    }

    /**
     * Rebuilds the summary from scratch: existing rows are removed, then one inflated row is added
     * per stat that has both "label" and "value". A stat without "type" makes getString throw. The
     * catch then ends the loop, so rows added before it stay and later stats are skipped.
     */
    private void pouplateSummary(JSONArray stats) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.summaryLayout);
        layout.removeAllViews();

        try {
            if (stats.length() > 0) {

                for (int iIndex = 0; iIndex <  stats.length(); iIndex ++) {
                    JSONObject statObject = stats.getJSONObject(iIndex);
                    if (statObject.has("label") == true && statObject.has("value") == true) {
                        String label = statObject.getString("label");
                        Double value = statObject.getDouble("value");
                        String type = statObject.getString("type");

                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.leave_summary, null);
                        TextView mKey = (TextView) view.findViewById(R.id.key);
                        TextView mValue = (TextView) view.findViewById(R.id.value);

                        // Stats of type "total" are shown in bold so they stand out from the
                        // per-kind rows.
                        if (type.equals("total")) {
                            mKey.setTypeface(null, Typeface.BOLD);
                            mValue.setTypeface(null, Typeface.BOLD);
                        } else {
                            mKey.setTypeface(null, Typeface.NORMAL);
                            mValue.setTypeface(null, Typeface.NORMAL);
                        }

                        mKey.setText(label);
                        // value is a Double, so the text reads like "1.0 Day" for 1 and "2.5 Days"
                        // for 2.5. Only exactly 1 takes the singular.
                        if (value == 1) {
                            mValue.setText(value + " Day");
                        } else {
                            mValue.setText(value + " Days");
                        }
                        layout.addView(view);
                    }

                }
            }

        } catch (JSONException ex) {

        }



    }

    private void populateListView(JSONArray listArray) {
        ArrayList<LeaveHistory> list = LeaveHistory.listFromJSONArray(listArray);
        LeaveAdapter adapter = new LeaveAdapter(this, this, list);
        // A new adapter replaces the old one on each load, so the list always matches the latest
        // reply.
        mListView.setAdapter(adapter);
    }

    /**
     * Returns the "validated-pin" extra of the intent that opened this screen, or null when it is
     * absent.
     */
    public String getValidatedPIN() {
        String validatedPIN = null;
        validatedPIN = getIntent().getStringExtra("validated-pin");
        return validatedPIN;
    }

    private void showRetry() {
        // "Retry" runs reloadData again without a listener, so another failure brings this dialog
        // back. "Cancel" has no handler.
        DialogManager.showMessage("Error", "Error occured while fetching data, Please check your network connection and try again later.", "Retry", "Cancel", LeaveHistoryActivity.this, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reloadData(null);
            }
        }, null);
    }
}
