/*
 * Dashboard fragment that shows ARR and PSO figures, two circular gauges and customer counts.
 * onCreateView binds the views, resets both gauges to 0 out of 100 and calls loadData. loadData
 * takes the login token for the host HomeActivity's validated PIN, shows a spinner and requests
 * the statistics. On a response it fills the texts, turns each figure into a percentage and passes
 * it to updateGauge, which picks a colour band. Any failure closes the spinner and opens a retry
 * dialog whose Retry button runs loadData again.
 */
package com.miverex.wso2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ArrFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ArrFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ArrFragment extends Fragment {
    // the fragment initialization parameters,
    // ARG_PARAM1 and ARG_PARAM2.
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextView txtArrTarget;
    private TextView txtArrValue;
    private CircleProgressBar arrGauge;

    private TextView txtPsoTarget;
    private TextView txtPsoValue;
    private CircleProgressBar psoGauge;

    private TextView txtTotalCustomers;
    private TextView txtSubsCustomers;

    private OnFragmentInteractionListener mListener;

    public ArrFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static ArrFragment newInstance(String param1, String param2) {
        ArrFragment fragment = new ArrFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_arr, container, false);

        txtArrTarget = (TextView) view.findViewById(R.id.textArrTargetValue);
        txtArrValue = (TextView) view.findViewById(R.id.textArrTodayValue);
        arrGauge = (CircleProgressBar) view.findViewById(R.id.arrGauge);

        txtPsoTarget = (TextView) view.findViewById(R.id.textPsoTargetValue);
        txtPsoValue = (TextView) view.findViewById(R.id.textPsoTodayValue);
        psoGauge = (CircleProgressBar) view.findViewById(R.id.psoGauge);

        txtTotalCustomers = (TextView) view.findViewById(R.id.textTotCusValue);
        txtSubsCustomers = (TextView) view.findViewById(R.id.subCusValue);

        // Sets a neutral track colour until updateGauge replaces it with the colour of the band
        // the data falls in.
        arrGauge.setProgressBackgroundColor(Color.parseColor("#4000D8FF"));
        psoGauge.setProgressBackgroundColor(Color.parseColor("#4000D8FF"));
        arrGauge.setMax(100);
        psoGauge.setMax(100);

        arrGauge.setProgress(0);
        psoGauge.setProgress(0);

        // The fetch runs on each view creation, so returning to the fragment loads fresh data.
        loadData();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction("");
        }
    }

    private void loadData() {
        // The cast throws ClassCastException unless the host activity is a HomeActivity.
        HomeActivity activity = (HomeActivity) getActivity();
        String token = LocalDataManager.getLoginToken(activity.validatedPin);
        // Without a PIN or token the method returns with no spinner and no retry dialog, leaving
        // the gauges at 0.
        if (activity.validatedPin == null || token == null) {
            return;
        }

        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();

        // The response callbacks write to the views bound in onCreateView, so those fields must
        // already be set.
        APIClient.getStat(token, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // org.json throws JSONException when "data" is missing or not an object, which
                    // leads to the catch below and a retry prompt.
                    JSONObject data = response.getJSONObject("data");
                    if (data != null) {
                        // Each getDouble throws on a missing or non-numeric key, which stops the
                        // remaining updates while texts that are already set keep their new
                        // values.
                        Double arrValue = data.getDouble("arr");
                        Double arrExitValue = data.getDouble("arr_exit");
                        Double arrTargetValue = data.getDouble("arr_target");
                        txtArrTarget.setText(String.format("%.2f M", arrTargetValue));
                        txtArrValue.setText(String.format("%.2f M", arrValue));
                        // Progress runs from the exit value to the target. For example, arr 12,
                        // arr_exit 10 and arr_target 20 give (2 / 10) * 100 = 20, and a value
                        // below the exit value gives a negative percentage.
                        double arrPersentage = ((arrValue - arrExitValue) / (arrTargetValue - arrExitValue)) * 100;
                        // The cast truncates toward zero. If the target equals the exit value, the
                        // division gives infinity or NaN, which the cast turns into
                        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
                        updateGauge(arrGauge, (int) arrPersentage);

                        Double psoValue = data.getDouble("pso");
                        Double psoTargetValue = data.getDouble("pso_target");
                        txtPsoTarget.setText(String.format("%.2f M", psoTargetValue));
                        txtPsoValue.setText(String.format("%.2f M", psoValue));
                        // Plain ratio to target. For example, pso 3 with pso_target 4 gives 75,
                        // which falls in the 71 to 100 band.
                        double psoPersentage = (psoValue / psoTargetValue) * 100;
                        updateGauge(psoGauge, (int) psoPersentage);

                        int totCus = data.getInt("total_customers");
                        int custSubs = data.getInt("subscription_customers");
                        txtTotalCustomers.setText(totCus + "");
                        txtSubsCustomers.setText(custSubs + "");

                    } else {
                        showRetry();
                    }

                } catch (JSONException e) {
                    showRetry();
                }
                // The spinner is closed on every response path, after any retry dialog has been
                // shown.
                dialog.dismiss();
            }

            @Override
            public void onError(ANError anError) {
                showRetry();
                dialog.dismiss();
            }
        });
    }


    /**
     * Sets the progress and then chooses one of five colour bands by percentage: up to 20, 21 to
     * 50, 51 to 70, 71 to 100, and above 100. Negative values fall in the first band. Within each
     * band the start, end and text colours are the same, and the background uses that colour with
     * a 40 alpha byte in front.
     */
    private void updateGauge(CircleProgressBar bar, int percentage) {
        bar.setProgress(percentage);
        if (percentage <= 20) {
            bar.setProgressBackgroundColor(Color.parseColor("#40FF0000"));
            bar.setProgressStartColor(Color.parseColor("#FF0000"));
            bar.setProgressEndColor(Color.parseColor("#FF0000"));
            bar.setProgressTextColor(Color.parseColor("#FF0000"));
        } else if (percentage <= 50) {
            bar.setProgressBackgroundColor(Color.parseColor("#40FF4500"));
            bar.setProgressStartColor(Color.parseColor("#FF4500"));
            bar.setProgressEndColor(Color.parseColor("#FF4500"));
            bar.setProgressTextColor(Color.parseColor("#FF4500"));
        } else if (percentage <= 70) {
            bar.setProgressBackgroundColor(Color.parseColor("#40b2a429"));
            bar.setProgressStartColor(Color.parseColor("#b2a429"));
            bar.setProgressEndColor(Color.parseColor("#b2a429"));
            bar.setProgressTextColor(Color.parseColor("#b2a429"));
        } else if (percentage <= 100) {
            bar.setProgressBackgroundColor(Color.parseColor("#40357a38"));
            bar.setProgressStartColor(Color.parseColor("#357a38"));
            bar.setProgressEndColor(Color.parseColor("#357a38"));
            bar.setProgressTextColor(Color.parseColor("#357a38"));
        } else {
            bar.setProgressBackgroundColor(Color.parseColor("#404caf50"));
            bar.setProgressStartColor(Color.parseColor("#4caf50"));
            bar.setProgressEndColor(Color.parseColor("#4caf50"));
            bar.setProgressTextColor(Color.parseColor("#4caf50"));
        }
    }

    /**
     * Retry calls loadData again, which shows a new spinner. Cancel passes a null listener, so it
     * only closes the dialog.
     */
    private void showRetry() {
        DialogManager.showMessage("Error", "Error occured while fetching some of the data, Please check your network connection and try again later.", "Retry", "Cancel", getActivity(), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                loadData();
            }
        }, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Attaching to any other context fails at once with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing after the fragment leaves its activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
