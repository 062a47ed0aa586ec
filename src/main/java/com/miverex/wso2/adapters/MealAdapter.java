/*
 * Binds Meal items to row_meal rows showing meal name, food, provider, date and an image chosen by
 * meal name. Only Dinner rows show an order button, which starts DODActivity with the
 * constructor's token as its token extra. Rows are recycled, with a ViewHolder kept in each row's
 * tag.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.activities.DODActivity;
import com.miverex.wso2.models.Meal;

import java.util.ArrayList;

public class MealAdapter extends ArrayAdapter<Meal> {
    private ArrayList<Meal> mDataSet;
    /**
     * Passed unchanged to DODActivity as the token extra on every order tap.
     */
    String mToken;
    Context mContext;
    ListView mListView;

    // View lookup cache
    private static class ViewHolder {
        TextView txtMeal;
        TextView txtFood;
        TextView txtProvider;
        TextView txtDate;
        Button btnOrderDinner;
        ImageView imageView;
    }

    public MealAdapter(ArrayList<Meal> data, Context context, String token, ListView listView) {
        super(context, R.layout.row_contact, data);
        this.mDataSet = data;
        this.mContext=context;
        this.mListView = listView;
        this.mToken = token;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A new row inflates row_meal and caches its six views in the holder.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_meal, parent, false);

            viewHolder.txtMeal = (TextView) convertView.findViewById(R.id.meal_row_meal);
            viewHolder.txtFood = (TextView) convertView.findViewById(R.id.meal_row_food);
            viewHolder.txtProvider = (TextView) convertView.findViewById(R.id.meal_row_provider);
            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.meal_row_date);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.meal_row_image);
            viewHolder.btnOrderDinner = (Button) convertView.findViewById(R.id.meal_row_order_button);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener does not depend on the item, so every row opens the same order screen with
        // the same token.
        viewHolder.btnOrderDinner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, DODActivity.class);
                        i.putExtra("token", mToken);
                        mContext.startActivity(i);
                    }
                });

        // The button is hidden on each bind so a recycled Dinner row does not keep it; only the
        // Dinner branch below shows it again.
        viewHolder.btnOrderDinner.setVisibility(View.GONE);

        Meal item = getItem(position);

        // Meal names match exactly and case-sensitively. Any other name shows no image, not the
        // recycled row's previous one.
        viewHolder.imageView.setImageDrawable(null);
        if (item.getMeal().equals("Breakfast")) {
            viewHolder.imageView.setImageResource(R.drawable.breakfast);
        } else if (item.getMeal().equals("Lunch")) {
            viewHolder.imageView.setImageResource(R.drawable.lunch);
        } else if (item.getMeal().equals("Snack")) {
            viewHolder.imageView.setImageResource(R.drawable.snack);
        } else if (item.getMeal().equals("Dinner")) {
            viewHolder.btnOrderDinner.setVisibility(View.VISIBLE);
            viewHolder.imageView.setImageResource(R.drawable.dinner);
        }

        // Text fields are set for every item, whatever its meal name.
        viewHolder.txtMeal.setText(item.getMeal());
        viewHolder.txtFood.setText(item.getFood());
        viewHolder.txtProvider.setText(item.getProvider());
        viewHolder.txtDate.setText(item.getDate());

        return convertView;
    }
}
