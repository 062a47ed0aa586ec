/*
 * Binds Feed items to feed_cell rows for a list, reusing recycled row views through a holder
 * stored as the view's tag, so each row's child views are looked up only once. The constructor
 * hands the same list to the superclass and keeps it for remove, so both work on one collection.
 * Each row shows the feed's title, creation text, message and a type label cut to two characters.
 * The group label, the single tag and the hidden read button are set to the same fixed values for
 * every feed.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.Feed;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

public class MyNotificationAdapter extends ArrayAdapter<Feed> {

    Context mContext;
    ListView mListView;

    // View lookup cache
    private static class ViewHolder {
        TextView titleTextView;
        TextView metaTextView;
        TextView messageTextView;
        TextView groupsTextView;
        TextView typeTextView;
        ImageView typeImageView;
        TagGroup groupTagView;
        Button readButton;
    }

    private ArrayList<Feed> dataSet;
    private int lastPosition = -1;

    public MyNotificationAdapter(ArrayList<Feed> data, Context context, ListView listView) {
        super(context, R.layout.feed_cell, data);
        this.dataSet = data;
        this.mContext = context;
        this.mListView = listView;

    }

    /**
     * Removes by index from the backing list only; nothing here calls notifyDataSetChanged, so the
     * caller has to do that before the list redraws without the item.
     */
    public void remove(int index) {
        dataSet.remove(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Feed feed = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            // The holder set as the tag here is what the else branch reads back, so every row this
            // adapter hands out carries one.
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.feed_cell, parent, false);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.feed_cell_title);
            viewHolder.metaTextView = (TextView) convertView.findViewById(R.id.feed_cell_meta);
            viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.feed_cell_message);
            viewHolder.groupsTextView = (TextView) convertView.findViewById(R.id.feed_cell_group);
            viewHolder.typeTextView = (TextView) convertView.findViewById(R.id.feed_cell_type);
            viewHolder.typeImageView = (ImageView) convertView.findViewById(R.id.feed_cell_type_image);
            viewHolder.groupTagView = (TagGroup) convertView.findViewById(R.id.feed_cell_group_tag);
            viewHolder.readButton = (Button) convertView.findViewById(R.id.feed_cell_read_button);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        lastPosition = position;

        viewHolder.titleTextView.setText(feed.getTitle());
        viewHolder.metaTextView.setText(feed.getCreated());
        viewHolder.messageTextView.setText(feed.getMessage());
        // Keeps at most the first two characters of the type: a type of "Meeting" shows "Me",
        // while a one-character type is shown unchanged.
        viewHolder.typeTextView.setText(feed.getType().length() >= 2 ? feed.getType().substring(0, 2) : feed.getType());

        String groupString = "Groups";

        viewHolder.groupsTextView.setText(groupString);


        // Every row gets this same single tag, whatever the feed holds.
        String[] groupStrings = new String[]{"None"};
        viewHolder.groupTagView.setTags(groupStrings);

        viewHolder.readButton.setVisibility(View.GONE);

        // Return the completed view to render on screen
        return result;
    }
}
