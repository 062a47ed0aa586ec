/*
 * Binds Feed items to list rows using two row layouts: a logo layout for the "SF-Won" and
 * "SF-Lost" types and a plain layout for all others. getItemViewType picks the layout and
 * getViewTypeCount declares two, so a recycled row always has the layout of its new position.
 * getView fills in title, meta, message, a two-letter type label, read state and group tags. For
 * the two logo types it also loads an image with Picasso: the feed's image URL first, then, for
 * won items only, a logo looked up by website, and otherwise a placeholder.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.fragments.HomeFeedFragment;
import com.miverex.wso2.models.Feed;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

public class FeedAdapter extends ArrayAdapter<Feed> {
    Context mContext;
    private ArrayList<Feed> dataSet;
    ListView mListView;
    HomeActivity mHomeActivity;
    HomeFeedFragment mHomeFeedFragment;

    /**
     * Removes directly from dataSet without notifying, so the caller must call
     * notifyDataSetChanged before the list shows the change.
     */
    public void remove(int position) {
        dataSet.remove(position);
    }

    // View lookup cache
    private static class ViewHolder {
        TextView titleTextView;
        TextView metaTextView;
        TextView messageTextView;
        TextView groupsTextView;
        TextView typeTextView;
        TextView attribTextView;
        ImageView typeImageView;
        Button readButton;
        TagGroup groupTagView;
    }

    public FeedAdapter(ArrayList<Feed> data, Context context, HomeActivity homeActivity, ListView listView, HomeFeedFragment homeFeedFragment) {
        super(context, R.layout.feed_cell, data);
        this.dataSet = data;
        this.mContext=context;
        this.mHomeActivity = homeActivity;
        this.mListView = listView;
        this.mHomeFeedFragment = homeFeedFragment;
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Feed feed = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;

        final View result;

        // New rows get an empty holder. The holder's views are looked up below on every call, for
        // new and recycled rows alike.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            int type = getItemViewType(position);
            convertView = getInflatedLayoutForType(type, parent);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Lookups return null for views that the inflated layout lacks, which is why
        // attribTextView is checked before use.
        viewHolder.titleTextView = (TextView) result.findViewById(R.id.feed_cell_title);
        viewHolder.metaTextView = (TextView) result.findViewById(R.id.feed_cell_meta);
        viewHolder.messageTextView = (TextView) result.findViewById(R.id.feed_cell_message);
        viewHolder.groupsTextView = (TextView) result.findViewById(R.id.feed_cell_group);
        viewHolder.typeTextView = (TextView) result.findViewById(R.id.feed_cell_type);
        viewHolder.typeImageView = (ImageView) result.findViewById(R.id.feed_cell_type_image);
        viewHolder.groupTagView = (TagGroup) result.findViewById(R.id.feed_cell_group_tag);
        viewHolder.readButton = (Button) result.findViewById(R.id.feed_cell_read_button);
        viewHolder.attribTextView = (TextView) result.findViewById(R.id.image_source_label);

        lastPosition = position;

        viewHolder.titleTextView.setText(feed.getTitle());
        viewHolder.metaTextView.setText(feed.getCreated());
        viewHolder.messageTextView.setText(feed.getMessage());
        viewHolder.groupsTextView.setText("Groups");
        // The label is the first two characters of the type, or the whole type when shorter:
        // "SF-Won" gives "SF" and "X" stays "X".
        String type = feed.getType().length() < 2 ? feed.getType() : feed.getType().substring(0, 2);
        viewHolder.typeTextView.setText(type);
        // A hasRead value of 1 means read; any other value shows the unread icon.
        if (feed.getHasRead() == 1)
            viewHolder.readButton.setBackgroundResource(R.drawable.ic_feed_read);
        else
            viewHolder.readButton.setBackgroundResource(R.drawable.ic_feed_unread);

        // The attribution label is hidden and underlined on every bind. It is shown only when a
        // website logo is requested.
        if (viewHolder.attribTextView != null) {
            viewHolder.attribTextView.setVisibility(View.INVISIBLE);
            viewHolder.attribTextView.setPaintFlags(viewHolder.attribTextView.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        }

        if (feed.getType().equals("SF-Won")) {
            viewHolder.typeTextView.setVisibility(View.INVISIBLE);
            viewHolder.typeImageView.setBackgroundResource(R.drawable.view_border_green);
            String imageURL = feed.getImage();
            // A valid image URL wins. Otherwise the website is used, and null, an empty string or
            // the text "null" all count as no website.
            if (URLUtil.isValidUrl(imageURL)) {
                Picasso.get().load(imageURL).placeholder(R.drawable.plceholder_logo).into(viewHolder.typeImageView);
            } else {
                String website = feed.getWebsite();
                if (website == null || website.equals("") || website.equals("null")) {
                    // A load started for this row's previous entry must not replace the placeholder.
                    Picasso.get().cancelRequest(viewHolder.typeImageView);
                    viewHolder.typeImageView.setImageResource(R.drawable.plceholder_logo);

                } else {
                    viewHolder.attribTextView.setVisibility(View.VISIBLE);
                    // The website is appended unchanged to the logo service's base address.
                    String clearbitURL = "https://logo.clearbit.com/" + website;
                    Picasso.get().load(clearbitURL).placeholder(R.drawable.plceholder_logo).into(viewHolder.typeImageView);
                }

            }
            if (viewHolder.attribTextView != null) {

                // Tapping the attribution label opens the logo service's page in a browser through
                // mContext.
                viewHolder.attribTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clearbit.com/logo"));
                        mContext.startActivity(openBrowser);
                    }
                });
            }
        } else if (feed.getType().equals("SF-Lost")) {
            viewHolder.typeTextView.setVisibility(View.INVISIBLE);
            viewHolder.typeImageView.setBackgroundResource(R.drawable.view_border_red);
            String imageURL = feed.getImage();
            if (URLUtil.isValidUrl(imageURL))
                Picasso.get().load(imageURL).placeholder(R.drawable.plceholder_logo).into(viewHolder.typeImageView);
            else {
                // Cancels any load still pending for this recycled image view before showing the
                // placeholder, so an old image cannot arrive later.
                Picasso.get().cancelRequest(viewHolder.typeImageView);
                viewHolder.typeImageView.setImageResource(R.drawable.plceholder_logo);
            }
        } else {
            // Other types keep the text label, and the image view is left untouched.
            viewHolder.typeTextView.setVisibility(View.VISIBLE);
        }
        // The group string "-" shows a single "None" tag. Otherwise it is uppercased and split on
        // commas without trimming, so "hr,eng" gives HR and ENG, while "hr, eng" gives HR and "
        // ENG".
        if (feed.getDisplayGroup().equals("-")) {
            String[] tags = {"None"};
            viewHolder.groupTagView.setTags(tags);
        } else {
            String groupsString = feed.getDisplayGroup().toUpperCase();
            String[] tags = groupsString.split(",");
            viewHolder.groupTagView.setTags(tags);
        }

        return convertView;
    }

    /**
     * The value must stay below getViewTypeCount for ListView's recycling to work; 0 selects the
     * logo layout.
     */
    @Override
    public int getItemViewType(int position) {
        Feed feed = getItem(position);
        // Return the ViewType based on the object type in the position
        if (feed.getType().equals("SF-Won") || feed.getType().equals("SF-Lost"))
            return 0;
        else
            return 1;
    }

    /**
     * Type 0 inflates the logo layout and any other value the plain one, both without attaching to
     * the parent.
     */
    private View getInflatedLayoutForType(int type,ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (type == 0)
            return inflater.inflate(R.layout.feed_cell_logo, parent, false);
        else
           return inflater.inflate(R.layout.feed_cell, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
