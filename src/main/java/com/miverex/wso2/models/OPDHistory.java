/*
 * Turns an opd/history JSON array into claim records: listFromJSONArray builds one OPDHistory per
 * element, and the constructor fills each field from its key, falling back to a default when the
 * key is absent.
 */
package com.miverex.wso2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One OPD claim as listed by opd/history; the amount is read as a number (a numeric string works
 * too), the other fields as given.
 */
public class OPDHistory {
    private String claimedDate;
    private String billDate;
    private String description;
    private String category;
    private double amount;
    private String status;

    public String getClaimedDate() { return claimedDate; }

    public String getBillDate() { return billDate; }

    public String getDescription() { return description; }

    public String getCategory() { return category; }

    public double getAmount() { return amount; }

    public String getStatus() { return status; }

    /**
     * Absent text keys become "-", except status, which becomes empty; an absent or non-numeric
     * amount becomes 0, so "12.5" gives 12.5 and "abc" gives 0.
     */
    OPDHistory(JSONObject object) {
        claimedDate = object.optString("claimedDate", "-");
        billDate = object.optString("billDate", "-");
        description = object.optString("description", "-");
        category = object.optString("category", "-");
        amount = object.optDouble("amount", 0);
        status = object.optString("status", "");
    }

    public static ArrayList<OPDHistory> listFromJSONArray(JSONArray array) {
        ArrayList<OPDHistory> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object throws and is skipped, so the list can be shorter
            // than the array; an empty array gives an empty list.
            try {
                list.add(new OPDHistory(array.getJSONObject(i)));
            } catch (JSONException ex) {
            }
        }
        return list;
    }
}
