/*
 * Composes a notification and sends it to chosen team members through APIClient. The recipients
 * handler fetches the team, shows it as a multi-choice dialog and edits the shared recipients list
 * of e-mail addresses as boxes are ticked. sendButtonClicked checks the form with validateInput,
 * copies recipients into an array and posts the title, description, push flag and addresses with
 * the token from the launching intent. Both network calls show a progress dialog that their
 * callbacks dismiss.
 */
package com.miverex.wso2.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapadoo.alerter.Alerter;
import com.miverex.wso2.R;
import com.miverex.wso2.api.APIClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNotificationActivity extends AppCompatActivity {

    /**
     * Holds the work e-mail addresses of the selected recipients. The dialog's click listener
     * keeps the list free of duplicates. It lives as long as the activity, so reopening the picker
     * starts from the earlier choice.
     */
    ArrayList<String> recipients = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_create_notification);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the screen name is reported each time the activity becomes
        // visible again, not only on creation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Create-Notifications", "Create-Notifications");
    }

    public void sendButtonClicked(View view) {
        if (validateInput()) {

            final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("Loading...")
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();

            // The token is read from the "token" extra of the launching intent at send time. The
            // team lookup below uses the same extra.
            String token = getIntent().getStringExtra("token");
            EditText txtTitle = (EditText) findViewById(R.id.txtTitle);
            EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
            Switch pushSwitch = (Switch) findViewById(R.id.pushSwitch);
            // Gives createFeed a String[] copy of the list. Its order follows the order in which
            // boxes were ticked, minus any that were unticked.
            String[] reps = new String[recipients.size()];

            for (int i = 0; i < recipients.size(); i++) {
                reps[i] = recipients.get(i);
            }

            // Title and description are trimmed before sending, matching the trimmed lengths that
            // validateInput checked.
            APIClient.createFeed(token, txtTitle.getText().toString().trim(), txtDescription.getText().toString().trim(),
                    pushSwitch.isChecked(), reps, new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            Alerter.create(CreateNotificationActivity.this)
                                    .setTitle("Notification Sent")
                                    .setDuration(1000)
                                    .setBackgroundColorRes(R.color.success)
                                    .show();
                            // The screen closes only on success. On error the form stays filled so
                            // the user can send again.
                            finish();
                        }

                        @Override
                        public void onError(ANError anError) {
                            dialog.dismiss();
                            Alerter.create(CreateNotificationActivity.this)
                                    .setTitle("Notification Sending Failed!")
                                    .setText("Please check your internet connection and try again")
                                    .setDuration(1000)
                                    .setBackgroundColorRes(R.color.error)
                                    .show();
                        }
                    });
        }
    }

    public void selectRecipientsButtonClicked(View view) {
        final TextView txtPeople = (TextView) findViewById(R.id.txtPeople);
        // Clears focus and any "select a recipient" error left by validateInput before the team
        // list loads.
        txtPeople.clearFocus();
        txtPeople.setError(null);

        final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("Loading...")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();

        APIClient.getTeamMembers(getIntent().getStringExtra("token"), new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                Log.d("TAG", response.toString());
                try {
                    // Every element of "data" must have work_email, first_name and last_name. If
                    // any of these, or "data" itself, is missing, the JSONException is caught and
                    // no dialog opens.
                    final JSONArray data = response.getJSONArray("data");

                    // An empty team shows a warning banner and returns before any dialog is built.
                    if (data.length() == 0) {
                        Alerter.create(CreateNotificationActivity.this)
                                .setTitle("There are no members in your team")
                                .setDuration(1000)
                                .setBackgroundColorRes(R.color.warning)
                                .show();
                        return;
                    }
                    // items, checkedItems and emails are filled in the same loop, so index i
                    // refers to the same member in all three. The dialog reports indexes, and
                    // emails maps them back to addresses.
                    final CharSequence[] items = new CharSequence[data.length()];
                    final boolean[] checkedItems = new boolean[data.length()];
                    final List<String> emails = new ArrayList<String>();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject member = data.getJSONObject(i);
                        String email = member.getString("work_email");
                        String name = member.getString("first_name") + " " + member.getString("last_name");
                        emails.add(email);
                        items[i] = name;

                        // Pre-ticks members already in recipients. For example, if recipients
                        // holds one member's address, only that member's box starts checked.
                        if (recipients.contains(email)) {
                            checkedItems[i] = true;
                        } else {
                            checkedItems[i] = false;
                        }
                    }

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(CreateNotificationActivity.this);
                    builder.setTitle("Select Recipients");
                    builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                        // indexSelected contains the index of item (of which checkbox checked)
                        @Override
                        public void onClick(DialogInterface dialog, int indexSelected,
                                            boolean isChecked) {

                            // Each tick changes recipients immediately rather than on Done. The
                            // contains check stops a re-tick from adding the address twice, and
                            // unticking removes it.
                            String emailAddress = emails.get(indexSelected);

                            if (isChecked) {
                                if (!recipients.contains(emailAddress)) {
                                    recipients.add(emailAddress);
                                }
                            } else {
                                recipients.remove(emailAddress);
                            }
                        }
                    });

                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the label changes here; for example, three ticked members show
                            // "3 People".
                            txtPeople.setText(recipients.size() + " People");
                        }
                    });

                    // Cancel leaves the label as it was. Ticks made while the dialog was open have
                    // already changed recipients.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    // This local AlertDialog shadows the progress dialog captured from the
                    // enclosing method. That progress dialog was already dismissed at the start of
                    // onResponse.
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // On failure the progress dialog closes and the error is logged, and the user sees
                // no message.
                Log.d("TAG", anError.toString());
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one error shows at a time. The
     * trimmed title needs at least 5 characters, the trimmed description at least 10, and at least
     * one recipient must be chosen. For example, a title of "  Hi  " trims to 2 characters and
     * fails before the description is checked.
     */
    private boolean validateInput() {
        EditText txtTitle = (EditText) findViewById(R.id.txtTitle);
        EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
        TextView txtPeople = (TextView) findViewById(R.id.txtPeople);

        if (txtTitle.getText().toString().trim().length() < 5) {
            txtTitle.setError("You must enter a title longer than 5 characters");
            return false;
        }

        if (txtDescription.getText().toString().trim().length() < 10) {
            txtDescription.setError("You must enter a description longer than 10 characters");
            return false;
        }

        if (recipients.size() == 0) {
            // The recipients label takes focus so that its error is shown.
            // selectRecipientsButtonClicked clears this error again.
            txtPeople.requestFocus();
            txtPeople.setError("You must select atleast one recipient");

            return false;
        }

        return true;
    }
}
