/*
 * Shows a list of LeaveHistory records, each row with from and to dates, type label, submitted
 * date, number of days and a cancel button. Item ids are the positions. The cancel button passes
 * the record's id to the hosting LeaveHistoryActivity.
 */
package com.miverex.wso2.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.activities.LeaveHistoryActivity;
import com.miverex.wso2.models.LeaveHistory;

import java.util.ArrayList;

public class LeaveAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to the caller's list show only after notifyDataSetChanged.
     */
    private final ArrayList<LeaveHistory> mList;
    private final Context mContext;
    private final Activity mActivity;

    public LeaveAdapter(Context context, Activity activity, ArrayList<LeaveHistory> list) {
        mList = list;
        mContext = context;
        mActivity = activity;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public LeaveHistory getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated with a null parent and its views are cached in a holder. New and
        // recycled rows then both read the holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(this.mContext)
                    .inflate(R.layout.leave_history_cell, null);
            holder = new ViewHolder();

            // Holder fields are paired with ids of other names, such as fromDate with claimed_date
            // and toDate with bill_date. Keep these pairs in step with leave_history_cell.
            holder.fromDate = view.findViewById(R.id.claimed_date);
            holder.toDate = view.findViewById(R.id.bill_date);

            holder.type = view.findViewById(R.id.description);
            holder.submittedDate = view.findViewById(R.id.category);
            holder.days = view.findViewById(R.id.amount);

            holder.cancelButton = view.findViewById(R.id.btn_cancel);

            view.setTag(holder);
        }
        final LeaveHistory history = getItem(i);
        holder = (ViewHolder) view.getTag();

        holder.fromDate.setText(history.getFromDateString());
        holder.toDate.setText(history.getToDateString());
        holder.type.setText(history.getTypeLabel());
        holder.submittedDate.setText(history.getSubmittedDate());
        holder.days.setText(history.getNumDays());
        // Cancel is shown only for records that allow it, and GONE frees its space in the row.
        holder.cancelButton.setVisibility(history.isCanCancel() ? View.VISIBLE : View.GONE);

        // Only a period type exactly equal to "multiple" shows the to date. Any other value,
        // including a different case, hides it.
        Boolean isMultiple = history.getPeriodType().equals("multiple");
        holder.toDate.setVisibility(isMultiple ? View.VISIBLE : View.GONE);

        // The listener is replaced on every bind so a recycled row cancels its current record and
        // not an earlier one. The cast throws ClassCastException at tap time if mActivity is not a
        // LeaveHistoryActivity.
        holder.cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LeaveHistoryActivity)mActivity).cancelLeave(history.getId());
                    }
                }
        );

        return view;
    }

    /**
     * Caches a row's views; cancelButton is held as a TextView.
     */
    private class ViewHolder {
        TextView fromDate;
        TextView toDate;
        TextView type;
        TextView submittedDate;
        TextView days;
        TextView cancelButton;
    }

}
