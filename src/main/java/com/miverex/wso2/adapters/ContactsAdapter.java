/*
 * Binds Contact objects to row_contact rows, showing number, place, sub-place and an icon. Rows
 * are recycled through ArrayAdapter's convertView, with a ViewHolder stored in the row's tag, so
 * each child view is looked up once per inflated row.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.Contact;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    private ArrayList<Contact> dataSet;
    Context mContext;
    ListView mListView;

    // View lookup cache
    private static class ViewHolder {
        TextView placeTextView;
        TextView placeSubTextView;
        TextView numberTextView;
        ImageView iconImageView;
    }

    public ContactsAdapter(ArrayList<Contact> data, Context context, ListView listView) {
        super(context, R.layout.row_contact, data);
        this.dataSet = data;
        this.mContext=context;
        this.mListView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A fresh row is inflated without being attached to the parent, because the list attaches
        // it itself. Its child views are then cached in the holder.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_contact, parent, false);
            viewHolder.numberTextView = (TextView) convertView.findViewById(R.id.contact_row_number_text);
            viewHolder.placeTextView = (TextView) convertView.findViewById(R.id.contact_row_place_text);
            viewHolder.placeSubTextView = (TextView) convertView.findViewById(R.id.contact_row_placesub_text);
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.contact_row_icon_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Contact item = getItem(position);

        viewHolder.numberTextView.setText(item.getNumber());
        viewHolder.placeTextView.setText(item.getPlace());
        // An empty sub-place sets null text, which TextView shows as empty, instead of leaving a
        // recycled row's old value.
        viewHolder.placeSubTextView.setText(!item.getPlaceSub().equals("") ? item.getPlaceSub() : null);
        // Every field is set on each call because a recycled row still holds the previous
        // contact's values.
        viewHolder.iconImageView.setImageResource(item.getIconResource());

        return convertView;
    }
}
