/*
 * Builds display strings for one leave request from JSON. listFromJSONArray creates one entry per
 * object through the package-private constructor. The constructor maps the type code to a label,
 * pluralises the day count and prefixes each date. displayDate shortens every timestamp to a
 * calendar day.
 */
package com.miverex.wso2.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveHistory {
    private int id;
    private String TypeLabel;
    private String fromDateString;
    private String toDateString;
    private String numDays;
    private String periodType;
    private String submittedDate;
    private boolean canCancel;

    public String getPeriodType() { return periodType; }

    public String getTypeLabel() {
        return TypeLabel;
    }

    public String getSubmittedDate() { return submittedDate; }

    public String getFromDateString() { return fromDateString; }

    public String getToDateString() { return toDateString; }

    public String getNumDays() { return numDays; }

    public void setPeriodType(String periodType) { this.periodType = periodType; }

    public void setTypeLabel(String typeLabel) { this.TypeLabel = typeLabel; }

    public void setSubmittedDate(String submittedDate) { this.submittedDate = submittedDate; }

    public void setFromDateString(String fromDateString) { this.fromDateString = fromDateString; }

    public void setToDateString(String toDateString) { this.toDateString = toDateString; }

    public void setNumDays(String numDays) { this.numDays = numDays; }

    public boolean isCanCancel() {
        return canCancel;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Fields are filled in sequence inside one try block. The first missing or mistyped key logs
     * the exception and leaves every later field at its default. The object is still created and
     * returned.
     */
    LeaveHistory(JSONObject object) {
        String periodType;
        try {
            Double days = object.getDouble("num_days");
            // Only counts above 1.0 are plural, so 1.5 gives "1.5 Days", while 1.0 gives "1.0 Day"
            // and 0.5 gives "0.5 Day".
            if (days > 1.0) {
                this.numDays = days+" Days";
            } else {
                this.numDays = days+" Day";
            }
            String type = object.getString("leave_type");
            if (type.equals("casual")) {
                TypeLabel = "Casual Leave";
            } else if (type.equals("sick")) {
                TypeLabel = "Sick Leave";
            } else if (type.equals("annual")) {
                TypeLabel = "Annual Leave/PTO";
            } else if (type.equals("paternity")) {
                TypeLabel = "Paternity Leave";
            } else if (type.equals("maternity")) {
                TypeLabel = "Maternity Leave";
            } else if (type.equals("lieu")) {
                TypeLabel = "Lieu Leave";
            } else {
                TypeLabel = "Casual Leave";
            }
            this.id = object.getInt("id");
            this.canCancel = object.getBoolean("allow_cancel");
            periodType = object.getString("leave_period_type");
            this.periodType = periodType;
            // This key is required; if it is missing, construction stops before any date string is
            // set.
            String timeZone = object.getString("server_tz");
            // Only the "multiple" period type uses a "From : " prefix; every other type is
            // labelled "Date : ".
            if (periodType.equals("multiple")) {
                this.fromDateString = "From : "+displayDate(object.getString("start_date"),timeZone);
            } else {
                this.fromDateString = "Date : " + displayDate(object.getString("start_date"),timeZone);
            }
            this.toDateString = "To : "+displayDate(object.getString("end_date"),timeZone);
            this.submittedDate = "Submitted on "+displayDate(object.getString("created_date"),timeZone);
        } catch (Exception ex) {
            Log.d(ex.toString(), "Exception");
        }
    }

    /**
     * Keeps only the text before the first "T", so the time and offset never shift the day. A
     * value that fails to split or parse gives "-".
     */
    private String displayDate(String dateTimeString, String timeZone) {
        try {
            String dateString = dateTimeString.split("T")[0];
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            fmt.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            Date date = fmt.parse(dateString);
            SimpleDateFormat fmtOut = new SimpleDateFormat("EEE, dd MMMM yyyy");
            // Shown in the zone it was read in, so the day stays the same on every device.
            fmtOut.setTimeZone(fmt.getTimeZone());
            dateString = fmtOut.format(date);
            return dateString;
        } catch (Exception ex) {
            return "-";
        }
    }

    /**
     * Because the constructor catches its own errors, only non-object entries are skipped here.
     */
    public static ArrayList<LeaveHistory> listFromJSONArray(JSONArray array) {
        ArrayList<LeaveHistory> list = new ArrayList<>();
        for (int i=0;i<array.length();i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                LeaveHistory l = new LeaveHistory(obj);
                list.add(l);
            } catch (JSONException ex) {

            }
        }
        return list;
    }
}
