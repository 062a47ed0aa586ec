/*
 * Shows the user's flights in an expandable list, loaded from the API, with a switch that chooses
 * whether only current flights are fetched, pull-to-refresh and a label for an empty result.
 * onCreateView wires the switch, the refresh gesture and child clicks, then starts a first load at
 * once. Each load goes through reloadData, which builds a token from the host activity's validated
 * PIN, replaces the adapter with the response (or an empty list on error), stops the spinner
 * through the given completion listener and then updates the empty label. The host must implement
 * OnFragmentInteractionListener and, for loading, must be a TravelActivity.
 */
package com.miverex.wso2.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.TravelActivity;
import com.miverex.wso2.adapters.TravelAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.CompletionListner;
import com.miverex.wso2.models.Travel;
import com.miverex.wso2.uitls.LocalDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TravelFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TravelFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TravelFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ExpandableListView mListView;
    private Switch mSwitch;
    /**
     * Stays null until the first response or error arrives, which is why the child click listener
     * checks it first.
     */
    private TravelAdapter mAdapter;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TravelFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TravelFragment.
     */
    public static TravelFragment newInstance(String param1, String param2) {
        // Arguments go through setArguments so the framework restores them when it recreates the
        // fragment; onCreate reads them back under the same keys.
        TravelFragment fragment = new TravelFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_travel, container, false);
        this.mSwitch = view.findViewById(R.id.current_flights_switch);
        // The saved value is applied before the change listener is attached, so restoring it does
        // not trigger a reload.
        this.mSwitch.setChecked(LocalDataManager.getShowCurrentFlights());
        // Held in a final one-element array so the anonymous listeners below can reach the layout.
        final SwipeRefreshLayout[] refreshLayout = {view.findViewById(R.id.swiperefresh_travel)};
        mListView= view.findViewById(R.id.travelListView);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (mAdapter != null) {

                    mAdapter.setOnChildClick(groupPosition, childPosition);
                }
                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs.
                return false;
            }
        });

        this.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved before reloading because reloadData reads the flag back from
                // LocalDataManager, not from isChecked.
                LocalDataManager.saveShowCurrentFlights(isChecked);
                refreshLayout[0].setRefreshing(true);

                reloadData(new CompletionListner() {
                    @Override
                    public void onResponseObject(boolean success, List list) {
                        refreshLayout[0].setRefreshing(false);
                    }
                });
            }
        });

        refreshLayout[0].setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData(new CompletionListner() {
                    @Override
                    public void onResponseObject(boolean success, List list) {
                        refreshLayout[0].setRefreshing(false);
                    }
                });
            }
        });

        // First load happens as soon as the view is built; the spinner stays on until the
        // completion listener below turns it off.
        refreshLayout[0].setRefreshing(true);
        reloadData(new CompletionListner() {
            @Override
            public void onResponseObject(boolean success, List list) {
                refreshLayout[0].setRefreshing(false);
            }
        });

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Travel", "Travel");
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other host fails fast with a RuntimeException; onDetach clears the
        // reference so it is null between detach and the next attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void reloadData(final CompletionListner listener) {

        // The cast requires the host activity to be a TravelActivity; any other host makes it
        // throw ClassCastException.
        String token = LocalDataManager.getLoginToken(((TravelActivity)getActivity()).getValidatedPIN());

        APIClient.getFlights(token, LocalDataManager.getShowCurrentFlights(), new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A fresh adapter replaces the old one on each response, so the list always shows
                // only the latest result.
                List<Travel> data = Travel.travelsFromResponse(response);
                mAdapter = new TravelAdapter(getContext(),    data);
                mListView.setAdapter(mAdapter);
                listener.onResponseObject(true, null);
                setNoDataLabelState(data);
            }

            @Override
            public void onError(ANError anError) {
                // On failure an empty list replaces any earlier flights, so the list is cleared
                // and the empty label shows; the listener gets false.
                List<Travel> data = new ArrayList<>();
                mAdapter = new TravelAdapter(getContext(), data);
                mListView.setAdapter(mAdapter);
                listener.onResponseObject(false, null);
                setNoDataLabelState(data);
            }
        });
    }

    private void setNoDataLabelState(List<Travel> data) {

        // getView() returns null once the fragment's view is gone, for example when a response
        // arrives after the view was destroyed; then the label is left as it is.
        View v = getView();
        if (v == null) {
            return;
        }

        TextView noDataLabel = v.findViewById(R.id.noDataLabel);

        if (data.size() == 0) {
            noDataLabel.setVisibility(View.VISIBLE);
        } else {
            noDataLabel.setVisibility(View.GONE);
        }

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
