/*
 * Shows OPD claim history rows in reverse order of the backing list, so the last list element
 * appears at the top. getView reuses a recycled row through a holder stored as its tag and fills
 * labelled lines for the dates, description and category. It formats the amount as a Sri Lankan
 * currency value with the symbol "Rs." and colours the status background by the status text.
 */
package com.miverex.wso2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.OPDHistory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OPDHistoryAdapter extends BaseAdapter {
    private final ArrayList<OPDHistory> mList;
    private final Context mContext;
    private final Activity mActivity;

    @Override
    public int getCount() {
        return mList.size();
    }

    public OPDHistoryAdapter(Context context, Activity activity, ArrayList<OPDHistory> list) {
        super();
        mList = list;
        mContext = context;
        mActivity = activity;
    }

    /**
     * Ids are display positions, not list indexes, so they follow the reversed order of getItem.
     */
    @Override
    public long getItemId(int p) {
        return p;
    }

    @Override
    public OPDHistory getItem(int p) {
        // Maps display position to list index in reverse: with 5 items, position 0 reads index 4
        // and position 4 reads index 0.
        return mList.get(mList.size() - 1 - p);
    }

    @Override
    public View getView(final int position, View v, ViewGroup viewGroup) {
        View row = v;
        ViewHolder holder;
        OPDHistory history = getItem(position);
        if(row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.row_opd_history, null);
            holder = new ViewHolder();
            holder.claimedDate = (TextView) row.findViewById(R.id.claimed_date);
            holder.billDate = (TextView) row.findViewById(R.id.bill_date);
            holder.description = (TextView) row.findViewById(R.id.description);
            holder.category = (TextView) row.findViewById(R.id.category);
            holder.amount = (TextView) row.findViewById(R.id.amount);
            holder.status = (TextView) row.findViewById(R.id.status);
            row.setTag(holder);
        }

        // The new and the recycled path both read the holder back from the tag, which the branch
        // above has just set for new rows.
        holder = (ViewHolder) row.getTag();
        holder.claimedDate.setText("Claimed Data : " + history.getClaimedDate());
        holder.billDate.setText("Bill Date : " + history.getBillDate());
        holder.description.setText("Description : " + history.getDescription());
        holder.category.setText("Category : " + history.getCategory());

        // A new formatter is built for each row, and the locale's currency symbol is replaced with
        // "Rs." before the amount is formatted.
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance(new Locale("en","LK"));
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("Rs.");
        formatter.setDecimalFormatSymbols(symbols);

        holder.amount.setText(formatter.format(history.getAmount()));
        holder.status.setText(history.getStatus());
        // "Pending" and "Paid" each get their own background and every other status shares the
        // third; the comparison is exact and case-sensitive.
        if(history.getStatus().equals("Pending")) {
            holder.status.setBackgroundColor(Color.parseColor("#FF9500"));
        } else if(history.getStatus().equals("Paid")) {
            holder.status.setBackgroundColor(Color.parseColor("#179800"));
        } else {
            holder.status.setBackgroundColor(Color.parseColor("#A30A3A"));
        }

        return row;
    }

    private class ViewHolder {
        TextView claimedDate;
        TextView billDate;
        TextView description;
        TextView category;
        TextView amount;
        TextView status;
    }

}
