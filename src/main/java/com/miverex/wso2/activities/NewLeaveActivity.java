/*
 * Drives a form for requesting leave: the user picks a leave type, a period (one day, half day or
 * multiple days), dates, AM/PM, copy emails and a public or private comment. Public View handlers
 * and date-picker callbacks write the choices into the fields, and each period or date change asks
 * the server for a working-day count and overlap flag, shown in mLeaveCount. Submitting checks the
 * range, asks for confirmation, builds a JSON body and posts it through APIClient.submitLeave.
 * Every server call first turns the PIN from the intent into a login token, and each returns
 * without any request when that token is null.
 */
package com.miverex.wso2.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.miverex.wso2.R;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.LocalDataManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLeaveActivity extends AppCompatActivity {
/**
 * Sent as the "type" parameter; the default matches the casual radio button checked in onCreate.
 */
String leaveType = "casual";
/**
 * One of "one", "half" or "multiple"; it decides which date controls are visible and which end
 * date submitLeave sends.
 */
String periodType = "one";
/**
 * 0 means AM and 1 means PM, as set by onRadioAMPM.
 */
int ampm = 0; //am
    /**
     * Stays null until a date is picked; both date formatters treat null as today, so an untouched
     * form means a leave for today.
     */
    Date fromDate = null;
    Date toDate = null;

    /**
     * Filled from the leave-form response; an empty value makes the load-emails button do nothing.
     */
    String mPrevEmails = "";
    TextView mFromLabel = null;
    TextView mFromValueLabel = null;
    TextView mToValueLabel = null;
    RadioGroup mAmPm = null;
    Switch mIncludeAll = null;
    TextView mLeaveCount = null;
    EditText mEmails = null;
    LinearLayout mToLayout = null;
    Switch publicCommentSwitch = null;
    TextView publicCommentLabel = null;

    /**
     * Shared by both date pickers, which reset it with setTime before reading year, month and day
     * from it.
     */
    Calendar cal = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_leave);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_submit_leave);

        mFromLabel = (TextView) findViewById(R.id.from_label);
        mFromValueLabel = (TextView) findViewById(R.id.from_value_label);
        mToValueLabel = (TextView) findViewById(R.id.to_value_label);
        mAmPm = (RadioGroup) findViewById(R.id.ampm);
        mToLayout = (LinearLayout) findViewById(R.id.to_layout);
        mIncludeAll = (Switch) findViewById(R.id.include_all_switch);
        mLeaveCount = (TextView) findViewById(R.id.leave_count_label);
        mEmails = (EditText)findViewById(R.id.copy_email_edit_txt);
        publicCommentSwitch = (Switch) findViewById(R.id.public_comment_switch);
        publicCommentLabel = (TextView) findViewById(R.id.public_comment_label);

        // The switch starts checked, so the form opens in public mode and the label has to be
        // synced once by hand.
        publicCommentSwitch.setChecked(true);
        setPublicCommentState();

        // The label is refreshed on each click, after the switch has already toggled its own
        // state.
        publicCommentSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPublicCommentState();
                    }
                }
        );
        // default mode is "One Day",
        mAmPm.setVisibility(View.GONE);
        // Repeats the one_day branch of onRadioPeriodType, minus the leave calculation, so the
        // first screen matches that mode.
        periodType = "one";
        mFromLabel.setText("Date");
        mToLayout.setVisibility(View.GONE);
        mIncludeAll.setChecked(false);
        mLeaveCount.setText("");
        RadioButton rb  = (RadioButton) findViewById(R.id.casual);
        rb.setChecked(true);
        rb = (RadioButton) findViewById(R.id.one_day);
        rb.setChecked(true);
        rb = (RadioButton) findViewById(R.id.am);
        rb.setChecked(true);
        // Both labels show today while fromDate and toDate are still null, which matches what
        // aPIFormattedDate would send for them.
        mFromValueLabel.setText(labelFormattedDate(new Date()));
        mToValueLabel.setText(labelFormattedDate(new Date()));

        Button submitBtn = (Button) findViewById(R.id.btn_submit_leave);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for validity and submit as we go
                if (periodType.equals("multiple")) {
                    // check date range
                    if (aPIFormattedDate(fromDate).equals(aPIFormattedDate(toDate))) {
                        // invalid range, single date selected
                        new AlertDialog.Builder(NewLeaveActivity.this)
                                .setTitle("Invalid date range")
                                .setMessage("You have not selected a date range while submitting a leave request for multiple days.")
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                }
                // Nothing is sent unless the user accepts this dialog; cancel just closes it.
                new AlertDialog.Builder(NewLeaveActivity.this)
                        .setTitle("Confirm leave request")
                        .setMessage("Do you really want to submit this leave?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                submitLeave();
                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        Button loadEmailsBtn = (Button) findViewById(R.id.btn_load_emails);
        loadEmailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // append the previously used copy emails unless already present
                String emailsStr = mEmails.getText().toString();

                // Example: the field holds "a@x" and the previous list is "b@y", so the field
                // becomes "a@x,b@y"; pressing again changes nothing because contains finds "b@y"
                // as a substring.
                if ((mPrevEmails != null) && (mPrevEmails.length() > 0)) {
                    if (emailsStr.length() == 0) {
                        mEmails.setText(mPrevEmails);
                    } else {
                        if (!emailsStr.contains(mPrevEmails)) {
                            emailsStr = emailsStr + "," + mPrevEmails;
                            mEmails.setText(emailsStr);
                        }
                    }
                }
            }
        });

        // Runs last so the load-emails button it disables has already been found and wired.
        loadFormFields();
    }

    /**
     * Swaps the label text between the public and private string resources to match the switch.
     */
    private void setPublicCommentState() {
        if (publicCommentSwitch.isChecked()) {
        publicCommentLabel.setText(R.string.public_comment);
        } else {
            publicCommentLabel.setText(R.string.private_comment);
        }
    }

    /**
     * Keeps the load-emails button disabled during the request and enables it only when the
     * response has a non-empty data.last_copy_emails; a missing key, a JSON error or a failed
     * request leaves it disabled.
     */
    private void loadFormFields() {
        String pin = getValidatedPIN();
        String loginToken = LocalDataManager.getLoginToken(pin);
        // Returning here skips the request while the button is still enabled; clicking it then
        // does nothing, because mPrevEmails is still empty.
        if (loginToken == null) {
            return;
        }
        // fill up previous copy emails , etc
        final Button loadPrevEmailButton = (Button)findViewById(R.id.btn_load_emails);
        loadPrevEmailButton.setEnabled(false);
        final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        // The spinner is dismissed in both the response and error callbacks.
        dialog.show();

        APIClient.getLeaveForm(loginToken, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    if (response.has("data") && response.getJSONObject("data").has("last_copy_emails")) {
                        String prevEmails = response.getJSONObject("data").getString("last_copy_emails");
                        if (prevEmails != null && prevEmails.length() > 0) {
                            mPrevEmails = prevEmails;
                            loadPrevEmailButton.setEnabled(true);
                        } else {
                            loadPrevEmailButton.setEnabled(false);
                        }
                    }
                } catch (JSONException e) {
                    loadPrevEmailButton.setEnabled(false);
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                loadPrevEmailButton.setEnabled(false);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Ignores calls for an unchecked button, so only the newly selected one sets the type; an id
     * outside these six leaves leaveType unchanged.
     */
    public void onRadioType(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (!checked)  return;
        final int id = view.getId();
        if (R.id.casual == id) {
            leaveType = "casual";
        } else if (R.id.sick == id) {
            leaveType = "sick";
        } else if (R.id.annual == id) {
            leaveType = "annual";
        } else if (id == R.id.paternity) {
            leaveType = "paternity";
        } else if (id == R.id.maternitiy) {
            leaveType = "maternity";
        } else if (id == R.id.lieu) {
            leaveType = "lieu";
        }
    }

    /**
     * Each branch shows or hides the AM/PM group and the To row for its mode, relabels the first
     * date and recalculates the leave count for the new period.
     */
    public void onRadioPeriodType(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (!checked)  return;
        final int id = view.getId();
        if (id == R.id.one_day) {
            mAmPm.setVisibility(View.GONE);
            periodType = "one";
            mFromLabel.setText("Date");
            mToLayout.setVisibility(View.GONE);
            calculateLeaves();
        } else if (id == R.id.half_day) {
            mAmPm.setVisibility(View.VISIBLE);
            periodType = "half";
            mFromLabel.setText("Date");
            mToLayout.setVisibility(View.GONE);
            calculateLeaves();
        } else if (id == R.id.multiple_days) {
            mAmPm.setVisibility(View.GONE);
            periodType = "multiple";
            mFromLabel.setText("From");
            mToLayout.setVisibility(View.VISIBLE);
            calculateLeaves();
        }
    }

    /**
     * Only records the choice; submitLeave reads the AM radio button again at send time.
     */
    public void onRadioAMPM(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (!checked)  return;
        final int id = view.getId();
        if (id == R.id.am) {
            ampm = 0;
        } else if (id == R.id.pm) {
            ampm = 1;
        }
    }

    /**
     * Opens the picker on the current From date, or on today when none is set yet.
     */
    public void fromOnClick(View view) {
        // a valid from date is today or any future date
        Date dFrom = fromDate == null ? new Date() : fromDate;
        cal.setTime(dFrom);

        final DatePickerDialog dialog = new DatePickerDialog(this, new android.app.DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, so monthOfYear 2 becomes "-3-", which dateFrom
                // parses as March.
                Date d = dateFrom(year, monthOfYear+1, dayOfMonth);
                mFromValueLabel.setText(labelFormattedDate(d));
                fromDate = d;
                // switch "to" value to the same day
                mToValueLabel.setText(labelFormattedDate(d));
                // Moving To onto the new From keeps the range from ever running backwards; in
                // multiple mode the count is cleared and waits for a To pick rather than being
                // computed for a single day.
                toDate = d;
                mLeaveCount.setText("");
                if (!periodType.equals("multiple")) {
                    calculateLeaves();
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        // disable days prior to today
        dialog.getDatePicker().setMinDate(new Date().getTime());
        dialog.show();
    }

    public void toOnClick(View view) {
        // Picks the starting day in order of preference: the To date, then the From date, then
        // today.
        Date dFrom = toDate == null ? fromDate == null ? new Date() : fromDate : toDate;
        cal.setTime(dFrom);
        final DatePickerDialog dialog = new DatePickerDialog(this, new android.app.DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Date d = dateFrom(year, monthOfYear+1, dayOfMonth);
                mToValueLabel.setText(labelFormattedDate(d));
                toDate = d;
                calculateLeaves();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        // disable all days prior to the from day
        dialog.getDatePicker().setMinDate((fromDate == null ? new Date() : fromDate).getTime());
        dialog.show();
    }

    /**
     * Sends the period type and both dates, with null dates becoming today; in single-day modes
     * toDate is whatever the last From pick set it to.
     */
    private void calculateLeaves() {
        String pin = getValidatedPIN();
        String loginToken = LocalDataManager.getLoginToken(pin);
        if (loginToken == null) {
            return;
        }
        JSONObjectRequestListener calculateListener = new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Placeholder text that the code below always overwrites, with either the result
                // or an error message.
                mLeaveCount.setText("calulated");
                try {
                    Double numLeaves = response.getJSONObject("data").getDouble("num_of_leaves");
                    Boolean hasOverlap = response.getJSONObject("data").getBoolean("has_overlap");
                    String numLeavesString = "";
                    // The count is a double, so 1.0 reads "1.0 working day", 0.5 also stays
                    // singular, and 2.0 reads "2.0 working days".
                    String isAre = numLeaves > 1 ? "s" : "";
                    if (numLeaves > 0) {
                        numLeavesString = "This leave request contains " + numLeaves + " working day" + isAre;
                    } else {
                        numLeavesString = "This leave request doesn't contain any working days";
                    }
                    String overlapMessage = "";
                    if (hasOverlap) {
                        overlapMessage = ",and your leave request overlaps with an existing leave request.";
                    }

                    mLeaveCount.setText(numLeavesString + overlapMessage);
                } catch (Exception e) {
                    mLeaveCount.setText("Error calculating number of days of leave");
                }
            }

            @Override
            public void onError(ANError anError) {
                mLeaveCount.setText("Error calculating number of days of leave");
            }
        };

        APIClient.calculateLeave(loginToken, periodType, aPIFormattedDate(fromDate), aPIFormattedDate(toDate), calculateListener);
    }

    /**
     * Copies the form state into locals and builds the request body; numDays is fixed at 0 and
     * notify_everyone at false.
     */
    private void submitLeave() {
        String pin = getValidatedPIN();
        String loginToken = LocalDataManager.getLoginToken(pin);
        if (loginToken == null) {
            return;
        }

        // leaveType
        String leaveType = this.leaveType;

        // periodType
        String periodType = this.periodType;

        String startDate = aPIFormattedDate(fromDate);
        // Outside multiple mode the end date is the From date, so a To date left over from an
        // earlier multiple-day choice is never sent.
        String endDate = aPIFormattedDate(periodType.equalsIgnoreCase("multiple") ? toDate : fromDate);


        // copyMailIds,
        String copyMailIds = mEmails.getText().toString();

        // notifyEveryone
        Boolean notifyEveryone = false;

        // The AM radio button decides the half: checked gives 0, otherwise 1; the same value goes
        // into both start_half and end_half.
        int ampmInt = ((RadioButton) findViewById(R.id.am)).isChecked() ? 0 : 1;

        // comments
        String comments = ((EditText) findViewById(R.id.comments_edit_txt)).getText().toString();

        ACProgressFlower connectDialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        // Shown before the JSON is built, so both the network callbacks and the JSONException path
        // below have to dismiss it.
        connectDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("type", leaveType);
            params.put("period_type", periodType);
            params.put("copy_mail_ist", copyMailIds);
            params.put("notify_everyone", notifyEveryone);
            params.put("num_days", 0);
            params.put("start_date", startDate);
            params.put("end_date", endDate);
            params.put("start_half", ampmInt);
            params.put("end_half", ampmInt);
            params.put("comment", comments);
            params.put("public_comment", publicCommentSwitch.isChecked());

            // Gives the anonymous listener a final reference to the spinner it must dismiss.
            final ACProgressFlower dialog = connectDialog;

            APIClient.submitLeave(loginToken, params, new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    dialog.dismiss();
                    // Only success passes goBack true, so pressing OK closes the screen; after a
                    // failure the form stays open for another try.
                    showAlert("Your leave submission was successful.", "", true);
                }

                @Override
                public void onError(ANError error) {
                    dialog.dismiss();
                    showAlert("Failed to submit your leave", "Please check your parameters and try again.", false);
                }
            });
        } catch (JSONException e) {
            connectDialog.dismiss();
            showAlert("Something went wrong", "Please check your parameters and connectivity, and try again", false);
        }
    }

    /**
     * OK calls finish only when goBack is true; the dialog has no cancel button.
     */
    private void showAlert(String title, String message, final Boolean goBack) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (goBack)
                            finish();
                    }
                }).show();
    }
    /**
     * Null becomes today; the pattern gives a short weekday, two-digit day, short month name and
     * four-digit year in the default locale.
     */
    private String labelFormattedDate(Date d) {
        if (d == null) {
            d = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM, yyyy");
        return dateFormat.format(d);
    }

    /**
     * The zero-padded year-month-day text sent to the server and used for the same-day check at
     * submit; null becomes today.
     */
    private String aPIFormattedDate(Date d) {
        if (d == null) {
            d = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(d);
    }

    /**
     * Builds an unpadded year-month-day string and parses it with the default SimpleDateFormat,
     * giving local midnight on that day; a parse failure returns null, which the formatters later
     * show as today.
     */
    private Date dateFrom(int year, int month, int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateInString = new Integer(year).toString() + "-" + new Integer(month).toString() + "-" + new Integer(day).toString();
        try {
            Date date = format.parse(dateInString);
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the PIN passed in the "validated-pin" intent extra; every server call turns it into a
     * login token.
     */
    public String getValidatedPIN() {
        return getIntent().getStringExtra("validated-pin");
    }
}
