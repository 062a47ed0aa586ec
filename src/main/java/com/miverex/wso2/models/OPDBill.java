/*
 * Holds one medical bill being entered and checks it before it is submitted. The setters store raw
 * input, and setCategory clamps any unknown category to "General". setAmountStiring turns
 * unparseable text into 0.0. The isValid methods combine in isValidBill, and the two formatters
 * render the bill date for display and for the API.
 */
package com.miverex.wso2.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OPDBill {

    private int id = 0;
    private String category = "General";
    /**
     * Defaults to the moment the object is created.
     */
    private Date billDate = new Date();
    private String description = "";
    private String billRef = "";
    private Double amount = 0.0;
    private boolean showError = false;
    /**
     * Caller-supplied position value, stored and returned unchanged.
     */
    private long position;

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean getShowError() { return showError; }

    public void setShowError(boolean showError) { this.showError = showError; }

    public int getId() { return id; }

    public String getCategory() { return category; }

    public Date getBillDate() { return billDate; }

    public String getDescription() { return description; }

    public String getBillRef() { return billRef; }

    public Double getAmount() { return amount; }

    /**
     * Only "Spectacles" and "General" are kept, and anything else becomes "General". A null
     * argument throws NullPointerException at the equals call.
     */
    public void setCategory(String category) {
        if (category.equals("Spectacles") || (category.equals("General"))) {
            this.category = category;
        } else {
            this.category = "General";
        }
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBillRef(String billRef) {
        this.billRef = billRef;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * Text that does not parse as a number stores 0.0, which isValidAmount then rejects.
     */
    public void setAmountStiring(String amount) {
        Double value = 0.0;
        try {
            value = Double.parseDouble(amount);
        } catch (Exception ex) {

        }
        this.amount = value;
    }

    public boolean isValidCategory() {return ((category != null) && (category.equals("General") || category.equals("Spectacles")));}

    public boolean isValidBillDate() {
        return (billDate != null);
    }

    public boolean isValidDescription() {
        // Accepts 1 to 16 characters.
        return ((description != null) && (!description.equals("")) && (description.length() >= 1) && (description.length() <= 16));
    }

    public boolean isValidBillRef() {
        // Accepts 1 to 5 characters.
        return ((billRef != null) && (!billRef.equals("")) && (billRef.length() >= 1) && (billRef.length() <= 5));
    }

    public boolean isValidAmount() {
        // The check is strictly greater than 1.0, so 1.0 fails and 1.01 passes.
        return (amount > 1.0);
    }

    public boolean isValidBill() {
        return (isValidCategory() && isValidBillDate() && isValidDescription() && isValidBillRef() && isValidAmount());
    }

    public String getFormattedBillDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
        // A null date is shown as the current date rather than failing.
        String fDate = formatter.format((billDate == null) ? (new Date()) : (billDate));
        return fDate;
    }

    /**
     * Same null fallback as the display format, but writes year-month-day digits.
     */
    public String getFormattedBillDateForAPI() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String fDate = formatter.format((billDate == null) ? (new Date()) : (billDate));
        return fDate;
    }
}
