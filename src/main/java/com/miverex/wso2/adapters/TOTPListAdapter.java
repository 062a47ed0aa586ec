/*
 * Fills totp_row views with each TOTPInfo's code and user, reusing a recycled row when one is
 * given and otherwise inflating one with the application context's inflater.
 */
package com.miverex.wso2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miverex.wso2.R;
import com.miverex.wso2.models.TOTPInfo;
import com.miverex.wso2.uitls.WSO2Application;

public class TOTPListAdapter extends ArrayAdapter<TOTPInfo> {

    /**
     * Horizontal text scales for the pin: normal for real codes, and narrower when the pin equals
     * the empty_totp string resource.
     */
    private static final float PIN_TEXT_SCALEX_NORMAL = 1.0f;
    private static final float PIN_TEXT_SCALEX_UNDERSCORE = 0.87f;

    public TOTPListAdapter(Context context, int textViewResourceId, TOTPInfo[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) WSO2Application.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TOTPInfo totpInfo = getItem(position);

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.totp_row, null);
        }

        // Child views are looked up on every call, since no holder is cached on the row.
        TextView pin = (TextView) view.findViewById(R.id.pin_value);
        TextView user = (TextView) view.findViewById(R.id.current_user);
        // The comparison is against the string resource's value, so a pin matching it is drawn at
        // 0.87 scale and any other pin at 1.0.
        if (getContext().getResources().getString(R.string.empty_totp).equals(totpInfo.totp)) {
            pin.setTextScaleX(PIN_TEXT_SCALEX_UNDERSCORE);
        } else {
            pin.setTextScaleX(PIN_TEXT_SCALEX_NORMAL);
        }
        pin.setText(totpInfo.totp);
        user.setText(totpInfo.user);

        return view;
    }
}
