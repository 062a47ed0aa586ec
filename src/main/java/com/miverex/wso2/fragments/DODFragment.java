/*
 * Fragment that lists meals. onCreateView binds the list, reports the "Meal" screen to Firebase
 * Analytics and calls loadData. loadData takes the login token for the host HomeActivity's
 * validated PIN, shows a spinner and requests the form data. On success it parses the "data" array
 * into Meal objects and sets a MealAdapter on the list. Any failure opens a retry dialog whose
 * Retry button runs loadData again, and the host activity must implement the listener.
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
import android.widget.ListView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.adapters.MealAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.models.Meal;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DODFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DODFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DODFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ListView listView;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public DODFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static DODFragment newInstance(String param1, String param2) {
        DODFragment fragment = new DODFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_dod, container, false);
        // Kept in a field because the response callback sets the adapter on it and also passes it
        // to that adapter.
        listView =(ListView)view.findViewById(R.id.meal_list);
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),"Meal","Meal");
        // The fetch runs on each view creation, so returning to the fragment reloads the meals.
        loadData();
        return view;
    }

    private void loadData(){
        HomeActivity activity = (HomeActivity) getActivity();
        // Declared final because the anonymous listener below passes the token on to the adapter.
        final String token = LocalDataManager.getLoginToken(activity.validatedPin);
        // Without a PIN or token the method returns with no spinner and no retry dialog, leaving
        // the list empty.
        if(activity.validatedPin==null || token==null)
            return;

        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();

        APIClient.loadDODForm(token, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The catch takes any Exception raised in this block, including from parsing or
                // building the adapter, and shows a retry prompt.
                try {
                    boolean success = response.getBoolean("success");
                    // Both keys are read before the check, so a missing "success" or "data" key
                    // throws even when the request otherwise failed.
                    JSONArray dataArr= response.getJSONArray("data");
                    // A response with success false also leads to a retry prompt.
                    if(success && dataArr!=null ){
                        ArrayList<Meal> manArr = Meal.listWithJSONArray(dataArr);
                        // The adapter receives the token and the list view along with the meals.
                        MealAdapter adaptor = new MealAdapter(manArr,getContext(),token,listView);
                        listView.setAdapter(adaptor);

                    }else{
                        showRetry();
                    }
                }catch (Exception ex){
                    showRetry();
                }
                // The spinner is closed after either outcome, after any retry dialog has been
                // shown.
                dialog.dismiss();

            }

            @Override
            public void onError(ANError anError) {
                // Here the spinner closes before the retry dialog opens.
                dialog.dismiss();
                showRetry();
            }
        });

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction("");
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
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException.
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
