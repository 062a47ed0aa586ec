/*
 * Drives an expandable list in which each Travel is a group and its flights are the children. Each
 * child is drawn in one of two layouts, chosen by the flight's expanded flag. setOnChildClick
 * flips that flag and notifies the list, so the row is redrawn in the other layout. Lookups first
 * check positions against the list sizes and return null, or zero children, when a position is out
 * of range; ids are plain positions.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.Flight;
import com.miverex.wso2.models.Travel;

import java.util.List;

public class TravelAdapter extends BaseExpandableListAdapter {

    private List<Travel> mTravelList;
    private Context mContext;

    /**
     * The list is kept by reference, so changes made to it show up once the list is notified.
     */
    public TravelAdapter(Context c, List<Travel> list) {
        super();
        mTravelList = list;
        mContext = c;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Bounds checks on both levels return null instead of throwing for a group or flight index
        // past the end.
        if(mTravelList.size() > groupPosition) {
            Travel t = mTravelList.get(groupPosition);
            if( t.getFlights().size() > childPosition) {
                return t.getFlights().get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        // Returns null when either position is out of range, including for a travel with no
        // flights.
        if(mTravelList.size() > groupPosition) {
            Travel travel = mTravelList.get(groupPosition);

            if (travel.getFlights().size() > 0 && travel.getFlights().size() > childPosition) {
                final Flight flight = travel.getFlights().get(childPosition);
                ViewHolder holder;
                ViewHolderMini holderMini;
                // The expanded flag picks the layout, and a recycled view is reused only if its
                // tag holder matches that layout; e.g. a collapsed row handed in for an expanded
                // flight fails the instanceof test, so a travel_row is inflated instead.
                if (flight.getExpanded()) {
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                        holder = new ViewHolder();
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.travel_row, parent, false);
                        holder.depatureCity = (TextView) convertView.findViewById(R.id.depature_city);
                        holder.depatureCountry = (TextView) convertView.findViewById(R.id.depature_country);
                        holder.depature = (TextView) convertView.findViewById(R.id.depature_loc);
                        holder.depatureDate = (TextView) convertView.findViewById(R.id.depature_date);
                        holder.depatureTime = (TextView) convertView.findViewById(R.id.depature_time);
                        holder.duration = (TextView) convertView.findViewById(R.id.duration);

                        holder.arrivalCity = (TextView) convertView.findViewById(R.id.arrival_city);
                        holder.arrivalCountry = (TextView) convertView.findViewById(R.id.arrival_country);
                        holder.arrival = (TextView) convertView.findViewById(R.id.arrival_loc);
                        holder.arrivalDate = (TextView) convertView.findViewById(R.id.arrival_date);
                        holder.arrivalTime = (TextView) convertView.findViewById(R.id.arrival_time);
                        holder.googleSchedule = (Button) convertView.findViewById(R.id.google_button);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    holder.depatureCity.setText(flight.getDepatureCity());
                    holder.depatureCountry.setText(flight.getDepatureCountry());
                    holder.depature.setText(flight.getDepature());
                    holder.depatureDate.setText(flight.getDepatureDate());
                    holder.depatureTime.setText(flight.getDepatureTime());
                    holder.duration.setText(flight.getDuration());
                    holder.arrivalCity.setText(flight.getArrivalCity());
                    holder.arrivalCountry.setText(flight.getArrivalCountry());
                    holder.arrival.setText(flight.getArrival());
                    holder.arrivalDate.setText(flight.getArrivalDate());
                    holder.arrivalTime.setText(flight.getArrivalTime());

                    // A new click listener is set on every bind, so the button searches for the
                    // flight currently bound and not one from a recycled row's earlier use.
                    holder.googleSchedule.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Spaces become '+' for the query string, so a flight number "AB 123"
                            // opens a web search for "AB+123".
                            String replaced = flight.getFlightNumber().replace(" ", "+");
                            String url = "https://www.google.com/search?q=" + replaced;
                            // ACTION_VIEW lets whichever app handles web links open the search.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(i);
                        }
                    });


                } else {
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolderMini)) {
                        holderMini = new ViewHolderMini();
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.travel_row_collapsed, parent, false);
                        holderMini.arrival = (TextView) convertView.findViewById(R.id.travel_arrival_col);
                        holderMini.depature = (TextView) convertView.findViewById(R.id.travel_depature_col);
                        convertView.setTag(holderMini);
                    } else {
                        holderMini = (ViewHolderMini) convertView.getTag();
                    }

                    holderMini.depature.setText(flight.getDepature());
                    holderMini.arrival.setText(flight.getArrival());
                }
                return convertView;
            }
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Out-of-range groups report zero children, in line with getChild and getChildView
        // returning null for them.
        if(mTravelList.size() > groupPosition) {
            return mTravelList.get(groupPosition).getFlights().size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(mTravelList.size() > groupPosition) {
            return mTravelList.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return mTravelList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(mTravelList.size() > groupPosition) {
            Travel travel = mTravelList.get(groupPosition);

            // The header shows the first flight's travel location. A travel with no flights gets an
            // empty header.
            ViewHolderHeader holder;
            // Header rows use a single layout, so any non-null convertView is taken to carry a
            // ViewHolderHeader tag.
            if(convertView == null) {
                holder = new ViewHolderHeader();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.travel_header_row, parent, false);
                holder.headerText = (TextView) convertView.findViewById(R.id.travel_header_row_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderHeader) convertView.getTag();
            }

            holder.headerText.setText(travel.getFlights().size() > 0 ? travel.getFlights().get(0).getTravelLocation() : "");
            return convertView;
        }
        return null;
    }

    /**
     * Returns false because the ids are positions, which shift when travels or flights are added
     * or removed.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Flips the flight's expanded flag and notifies the list, so the next getChildView call for it
     * switches between travel_row and travel_row_collapsed; out-of-range positions are ignored
     * without notifying.
     */
    public void setOnChildClick(int groupPosition, int childPosition) {
        if(mTravelList.size() > groupPosition) {
            Travel travel = mTravelList.get(groupPosition);

            if (travel.getFlights().size() > childPosition) {
                Flight flight = travel.getFlights().get(childPosition);
                flight.setExpanded(!flight.getExpanded());
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the views of the expanded travel_row layout; its type is what getChildView tests on a
     * recycled view's tag.
     */
    private static class ViewHolder {
        TextView depatureCity;
        TextView depatureCountry;
        TextView depature;
        TextView depatureDate;
        TextView depatureTime;
        TextView duration;
        TextView arrivalCity;
        TextView arrivalCountry;
        TextView arrival;
        TextView arrivalDate;
        TextView arrivalTime;
        Button googleSchedule;
    }

    /**
     * Holds the two views of travel_row_collapsed, used for flights whose expanded flag is false.
     */
    private static class ViewHolderMini {
        TextView depature;
        TextView arrival;
    }

    private static class ViewHolderHeader {
        TextView headerText;
    }
}
