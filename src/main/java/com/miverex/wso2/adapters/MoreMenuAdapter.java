/*
 * Shows MoreMenu entries as cells with an image and a title, each cell's height set to a third of
 * the window width. Item ids are the positions.
 */
package com.miverex.wso2.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.MoreMenu;

import java.util.ArrayList;

public class MoreMenuAdapter extends BaseAdapter {

    private final Context mContext;
    private final Activity mActivity;
    private ArrayList<MoreMenu> mMenu;

    public MoreMenuAdapter(Context context, Activity activity, ArrayList<MoreMenu> menu) {
        mContext = context;
        mActivity = activity;
        mMenu = menu;
    }

    @Override
    public int getCount() {
        return mMenu.size();
    }

    @Override
    public MoreMenu getItem(int i) {
        return mMenu.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;
        TextView textView;
        // Recycled cells are reused as they are. Since no holder is kept, the views are looked up
        // on every call.
        if (view == null) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.more_menu_cell, null);
        }

        imageView = (ImageView) view.findViewById(R.id.more_menu_cell_image);
        textView = (TextView) view.findViewById(R.id.more_menu_cell_text);

        MoreMenu menu = mMenu.get(i);

        imageView.setImageResource(menu.getImageResource());
        textView.setText(menu.getTitle());

        // The height is the decor view's width divided by three and truncated, so 1080 px gives
        // 360 and 1000 px gives 333. Before the window is laid out the width is 0, which gives a
        // zero-height cell.
        double width = mActivity.getWindow().getDecorView().getWidth() / 3.0;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) width);
        // New layout params are set on every bind, replacing any the cell already had.
        view.setLayoutParams(params);
        return view;
    }

}
