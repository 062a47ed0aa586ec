/*
 * Binds editable OPDBill rows in a list and writes each edit straight back into the bill object
 * the row was built from. getView inflates a new row on every call. It wires a category radio
 * group, a date picker on the date field, text watchers on the description, reference and amount
 * fields, and a remove button that asks the owning NewOPDActivity to drop the row. Listeners are
 * attached before the fields are filled, so filling them also writes the shown values back into
 * the bill. When a bill is flagged to show errors and fails validation, per-field error messages
 * are set once and the flag is cleared.
 */
package com.miverex.wso2.adapters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.miverex.wso2.R;
import com.miverex.wso2.activities.NewOPDActivity;
import com.miverex.wso2.models.OPDBill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OPDBillAdapter extends BaseAdapter {
    private final ArrayList<OPDBill> mList;
    private final Context mContext;
    private final NewOPDActivity mActivity;
    /**
     * When true, the date picker also allows dates from the previous calendar year, not just the
     * current one.
     */
    private final boolean mShowPreviousYear;
    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Watchers registered by getView, one list per text field; each list is cleared and refilled
     * on every call, so it holds only the watcher from the latest call.
     */
    private ArrayList<TextWatcher> mWatchersDes = new ArrayList<>();
    private ArrayList<TextWatcher> mWatchersRef = new ArrayList<>();
    private ArrayList<TextWatcher> mWatchersAmt = new ArrayList<>();

    public OPDBillAdapter(Context context, NewOPDActivity activity, ArrayList<OPDBill> list, boolean showPreviousYear) {
        super();
        mList = list;
        mContext = context;
        mActivity = activity;
        mShowPreviousYear = showPreviousYear;
    }

    /**
     * Uses the bill's own stored position as the id rather than the list index.
     */
    @Override
    public long getItemId(int p) {
        return mList.get(p).getPosition();
    }

    @Override
    public OPDBill getItem(int p) {
        return mList.get(p);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OPDBill bill = mList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so each row gets its
        // own holder and fresh listeners bound to this position's bill.
        View rowView = inflater.inflate(R.layout.row_opd_bill, null);
        final ViewHolder holder = new ViewHolder(rowView);
        rowView.setTag(holder);

        holder.radGroupCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than rad_gen, including the -1 a cleared group reports,
                // stores "Spectacles".
                switch (i) {
                    case R.id.rad_gen:
                        bill.setCategory("General");
                        break;
                    default:
                        bill.setCategory("Spectacles");
                }
            }

        });
        // Calendar date picker

        final Calendar myCalendar = Calendar.getInstance();
        // myCalendar starts at the current time and is updated on each pick, so reopening the
        // picker on the same row starts at the last chosen date.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date d = myCalendar.getTime();
                // The picked date is stored in the bill first and the field then shows the bill's
                // formatted value, so the text matches what is stored.
                bill.setBillDate(d);
                holder.txtBillDate.setText(bill.getFormattedBillDate());
            }

        };
        holder.txtBillDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    DatePickerDialog p = new DatePickerDialog(mContext, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));
                    // Future days are blocked by the max date; the min date set below is the first
                    // of January of the current year, or of the year before when mShowPreviousYear
                    // is true.
                    p.getDatePicker().setMaxDate(new Date().getTime());
                    Calendar cal = Calendar.getInstance();
                    int currentYear = cal.get(Calendar.YEAR);
                    // If parsing the start-of-year date fails, the exception is swallowed and the
                    // picker opens with no minimum date.
                    try {
                        if (mShowPreviousYear) {
                            Date da = new SimpleDateFormat("yyyy-MM-dd").parse((currentYear - 1) + "-01-01");
                            p.getDatePicker().setMinDate(da.getTime());
                        } else {
                            Date da = new SimpleDateFormat("yyyy-MM-dd").parse((currentYear) + "-01-01");
                            p.getDatePicker().setMinDate(da.getTime());
                        }
                    } catch (Exception e) {
                    }
                    p.show();
            }
        });

        for (TextWatcher w : mWatchersDes
                ) {
            holder.txtDescription.removeTextChangedListener(w);
        }
        mWatchersDes.clear();

        TextWatcher desWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field itself rather than the Editable argument; both hold the same
                // text once the change is applied.
                bill.setDescription(holder.txtDescription.getText().toString());
            }
        };
        holder.txtDescription.addTextChangedListener(desWatcher);
        mWatchersDes.add(desWatcher);


        for (TextWatcher w : mWatchersRef
                ) {
            holder.txtBillRef.removeTextChangedListener(w);
        }
        mWatchersRef.clear();

        TextWatcher refWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                bill.setBillRef(holder.txtBillRef.getText().toString());
            }
        };
        holder.txtBillRef.addTextChangedListener(refWatcher);
        mWatchersRef.add(refWatcher);

        for (TextWatcher w : mWatchersAmt
                ) {
            holder.txtAmount.removeTextChangedListener(w);
        }
        mWatchersAmt.clear();

        TextWatcher amtWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                // The raw text, including an empty string, is passed on without parsing.
                bill.setAmountStiring(holder.txtAmount.getText().toString());
            }
        };

        holder.txtAmount.addTextChangedListener(amtWatcher);
        mWatchersAmt.add(amtWatcher);

        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured when this row was bound is passed to the activity's
                // removeElement.
                mActivity.removeElement(position);
            }
        });

        // Filling the fields after the watchers are attached makes each setText fire its watcher,
        // which writes the same text back into the bill.
        holder.txtDescription.setText(bill.getDescription());
        holder.txtBillRef.setText(bill.getBillRef());
        holder.txtBillDate.setText(bill.getFormattedBillDate());
        // An amount of exactly 0.0 shows as an empty field; any other value uses Java's default
        // double text, e.g. 250.0 shows "250.0".
        holder.txtAmount.setText(bill.getAmount() == 0.0 ? "" : "" + bill.getAmount());

        // A null or non-"General" category checks the spectacles button; since the listener is
        // already attached, a change of checked button here also rewrites the bill's category
        // through it.
        if (bill.getCategory() != null && bill.getCategory().equals("General")) {
            holder.radGroupCategory.check(R.id.rad_gen);
        } else {
            holder.radGroupCategory.check(R.id.rad_spect);
        }

        // Errors are shown only when the bill was flagged and fails validation; the field texts
        // are copied into the bill again first, so the per-field checks below see what is on
        // screen.
        if(bill.getShowError() && !bill.isValidBill()){
            bill.setDescription(holder.txtDescription.getText().toString());
            bill.setBillRef(holder.txtBillRef.getText().toString());
            bill.setAmountStiring(holder.txtAmount.getText().toString());

            if(!bill.isValidDescription()){
                holder.txtDescription.setError("1 - 16 Characters for the description.");
            }else{
                holder.txtDescription.setError(null);
            }
            if(!bill.isValidBillRef()){
                holder.txtBillRef.setError("1 - 5 Characters for the Bill reference.");
            }else{
                holder.txtBillRef.setError(null);
            }
            if(!bill.isValidBillDate()){
                holder.txtBillDate.setError("Invalid bill date.");
            }else{
                holder.txtBillDate.setError(null);
            }
            if(!bill.isValidAmount()){
                holder.txtAmount.setError("Amount should be higher than Rs. 1.00.");
            }else{
                holder.txtAmount.setError(null);
            }

            // Clearing the flag makes the errors a one-time display: rows inflated by later
            // getView calls start without error messages until the bill is flagged again.
            bill.setShowError(false);
        }

        return rowView;
    }

    /**
     * Looks up the row's input views once in its constructor; getView builds one holder per
     * inflated row.
     */
    public static class ViewHolder {
        EditText txtDescription;
        EditText txtBillRef;
        EditText txtBillDate;
        EditText txtAmount;
        RadioGroup radGroupCategory;
        Button btnRemove;

        ViewHolder(View v) {
            txtDescription = (EditText) v.findViewById(R.id.txt_description);
            txtBillRef = (EditText) v.findViewById(R.id.txt_bill_ref);
            txtBillDate = (EditText) v.findViewById(R.id.txt_bill_date);
            txtAmount = (EditText) v.findViewById(R.id.txt_amount);
            radGroupCategory = (RadioGroup) v.findViewById(R.id.rad_grp_cat);
            btnRemove = (Button) v.findViewById(R.id.btn_remove);
        }
    }



}
