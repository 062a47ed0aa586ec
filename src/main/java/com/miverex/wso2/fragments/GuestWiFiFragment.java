/*
 * Shows the guest WiFi accounts returned by the server in a swipeable list, creates a new account
 * from the username and password fields, and deletes an account on a far-left swipe or through the
 * long-press menu. Every server call first gets a validated PIN from the hosting
 * WiFiContainerActivity and turns it into a login token with LocalDataManager; with no PIN, no
 * request is made. fetchData builds a new ArrayAdapter and SwipeActionAdapter pair from each
 * successful list response. deleteWiFi reloads the list after either server answer, and createWiFi
 * reloads it after a successful create, so the screen follows the server's state. The host must
 * also implement OnFragmentInteractionListener, or attaching throws.
 */
package com.miverex.wso2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.WiFiContainerActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link GuestWiFiFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link GuestWiFiFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GuestWiFiFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Wraps the current adapter and is replaced together with it on each successful fetch, so
     * whenever adapter is non-null this is set too and deleteWiFi can refresh it.
     */
    SwipeActionAdapter swipeActionAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why values
     * travel in the arguments bundle instead of constructor parameters.
     */
    public GuestWiFiFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GuestWiFiFragment.
     */
    public static GuestWiFiFragment newInstance(String param1, String param2) {
        // Arguments set here are kept by the framework across recreation, unlike plain fields.
        GuestWiFiFragment fragment = new GuestWiFiFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Holds the account names shown in the list; it stays null until the first list response is
     * parsed, and deleteWiFi checks for that.
     */
    ArrayAdapter<String> adapter ;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Each item's id equals its index in getListViewContextMenuItems, so cancel gets id 0 and
        // delete gets id 1.
        if (v.getId() == R.id.guestWiFiList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String[] menuItems = getListViewContextMenuItems();

            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id 1 is the delete entry. Cancel (id 0) does nothing, yet the method still returns true,
        // so every selection counts as handled here.
        if(item.getItemId() == 1) {
            deleteWiFi(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        }
        return true;
    }

    private void deleteWiFi(final int selectedPosition) {
        // Rejects a position the current adapter doesn't have, for example position 3 when only 3
        // rows (0 to 2) remain after a reload.
        if (adapter != null && adapter.getCount() > selectedPosition) {
            final String wiFiToDelete = adapter.getItem(selectedPosition);
            // The row is removed locally before the server answers. Either answer reloads the list
            // from the server, so after an error the row comes back if the account is still there.
            adapter.remove(wiFiToDelete);
            swipeActionAdapter.notifyDataSetChanged();

            // The cast requires the host to be a WiFiContainerActivity; the PIN is what unlocks
            // the stored login token.
            String validatedPIN = ((WiFiContainerActivity)getActivity()).getValidatedPIN();

            if (validatedPIN != null) {
                final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                        .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                        .themeColor(Color.WHITE)
                        .text("Deleting...")
                        .fadeColor(Color.DKGRAY).build();
                dialog.show();

                // The list view is looked up now because the callback runs later and passes it on
                // to fetchData.
                final ListView listView = (ListView) getView().findViewById(R.id.guestWiFiList);
                APIClient.deleteWiFi(LocalDataManager.getLoginToken(validatedPIN), wiFiToDelete, new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        // Reloads the list from the server, so the list matches the server even if
                        // it changed meanwhile.
                        fetchData(listView);
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        fetchData(listView);
                        if (getActivity() != null) {
                            DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, getActivity());
                        }
                    }
                });
            }
        }
    }

    /**
     * The order of this array fixes the item ids used in onContextItemSelected; swapping the
     * entries would turn cancel into delete.
     */
    private String[] getListViewContextMenuItems() {
        return new String[]{getResources().getString(R.string.cancel),getResources().getString(R.string.delete)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_guest_wi_fi, container, false);

        final ListView listView = (ListView) rootView.findViewById(R.id.guestWiFiList);
        // Registering lets a long press on a row open the menu built in onCreateContextMenu, with
        // the row's position in its menu info.
        registerForContextMenu(listView);
        // Loads the accounts as soon as the view exists; the adapter is attached only when the
        // response arrives.
        fetchData(listView);

        final TextView txtUsername = (TextView) rootView.findViewById(R.id.userNameTextField);
        final TextView txtPassword = (TextView) rootView.findViewById(R.id.passwordTextField);


        // Acting only on ACTION_DOWN makes one Enter or D-pad centre press start a single create,
        // not one for the press and one for the release; returning true consumes the key so the
        // field doesn't also handle it.
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_ENTER)) {
                    createWiFi(txtUsername, txtPassword, listView);
                    return true;
                }
                return false;
            }
        };

        txtUsername.setOnKeyListener(onKeyListener);
        txtPassword.setOnKeyListener(onKeyListener);

        Button createWiFiButton = (Button) rootView.findViewById(R.id.createWiFiButton);
        createWiFiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createWiFi(txtUsername, txtPassword, listView);
            }

        });

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Reports this screen under the name Guest-WiFi to Firebase Analytics.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Guest-WiFi", "Guest-WiFi");

        return rootView;
    }

    /**
     * Sends a create request only when both fields are non-empty; otherwise it shows an
     * invalid-input message. The keyboard is hidden first so the progress dialog and result
     * messages are not covered.
     */
    public void createWiFi(final TextView txtUsername, final TextView txtPassword, final ListView listView) {
        if(txtUsername.getText().length() > 0 && txtPassword.getText().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            String validatedPIN = ((WiFiContainerActivity)getActivity()).getValidatedPIN();

            if (validatedPIN != null) {
                final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity())
                        .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                        .themeColor(Color.WHITE)
                        .text("Creating...")
                        .fadeColor(Color.DKGRAY).build();
                dialog.show();

                APIClient.newWiFi(LocalDataManager.getLoginToken(validatedPIN),
                        txtUsername.getText().toString(), txtPassword.getText().toString(), new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A missing data or guest_acc key throws JSONException, which
                                    // the empty catch below swallows. The fields are then kept and
                                    // the list is not reloaded, but the dialog is still dismissed
                                    // because dismiss follows the try.
                                    String guestAcc = response.getJSONObject("data").getString("guest_acc");
                                    if (guestAcc != null) {
                                        txtPassword.setText("");
                                        txtUsername.setText("");

                                        DialogManager.showMessage("New guest WiFi account created.",
                                                guestAcc, getActivity(), null);
                                        // Reloads the list so the new account appears as the
                                        // server returns it.
                                        fetchData(listView);
                                    }
                                } catch (JSONException e) {
                                }
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.d("TAG", error.toString());
                                error.getErrorBody();
                                // HTTP 409 (conflict) is read as a duplicate username. Any other
                                // error code only closes the dialog and logs the error, leaving
                                // the fields filled for another attempt.
                                if (error.getErrorCode() == 409) {
                                    txtPassword.setText("");
                                    txtUsername.setText("");

                                    DialogManager.showMessage("Failed to create new guest WiFi account!",
                                            "Username already exists, Please try again with different Username.",
                                            getActivity(), null);
                                }
                                dialog.dismiss();
                            }
                        });
            }
        } else {
            DialogManager.showMessage("Invalid Username/Password",
                    "Please enter valid username and password",
                    getActivity(), null);
        }
    }

    /**
     * Fetches the account names and, on success, replaces the list's adapter. It is called on view
     * creation, after a delete answer and after a successful create. A parse failure or request
     * error shows the API error alert only while the fragment still has an activity.
     */
    public void fetchData(final ListView list) {
        // Once the user has left the screen there is no activity, and nothing is fetched.
        String validatedPIN = getActivity() == null ? null : ((WiFiContainerActivity)getActivity()).getValidatedPIN();

        if (validatedPIN != null) {
            APIClient.listWiFi(LocalDataManager.getLoginToken(validatedPIN), new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing key throws and is caught, so the previous list stays on
                        // screen with the API error banner, as after a failed request.
                        if (response.getJSONObject("data").getJSONArray("guest_acc") != null){
                            // The JSON strings are copied in server order, so list positions match
                            // the array indices, e.g. index 0 becomes the top row.
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("guest_acc");
                            ArrayList<String> guestAccs = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++){
                                guestAccs.add(jsonArray.getString(i));
                            }
                            if (list != null) {
                                // A fresh adapter on each fetch replaces the old one, so positions
                                // used by later deletes refer to the latest server list.
                                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, guestAccs);
                                setupSwipeAction(list, adapter);
                            }
                        }
                    } catch(Exception e){
                        if (getActivity() != null) {
                            DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, getActivity());
                        }
                    }
                }

                @Override
                public void onError(ANError anError) {
                    if (getActivity() != null) {
                        DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, getActivity());
                    }
                }
            });
        }
    }

    /**
     * Wraps the plain adapter so rows can be swiped; the wrapper, not the inner adapter, is set on
     * the ListView, and row backgrounds are registered for all four swipe directions.
     */
    private void setupSwipeAction(ListView listView, ArrayAdapter adapter) {

        swipeActionAdapter = new SwipeActionAdapter(adapter);
        swipeActionAdapter.setListView(listView);
        // Set backgrounds for the swipe directions
        listView.setAdapter(swipeActionAdapter);
        swipeActionAdapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.row_swipe_far_left)
                .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT,R.layout.row_swipe_far_right)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT,R.layout.row_swipe_left)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT,R.layout.row_swipe_right);

        // A far-swipe fraction of 0 makes any registered swipe count as far, so a left swipe
        // arrives as DIRECTION_FAR_LEFT, the only direction that has an action.
        swipeActionAdapter.setFarSwipeFraction(0F);

        swipeActionAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction){
                // Only a far left swipe has an action (delete)
                return direction == SwipeDirection.DIRECTION_FAR_LEFT;
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction){
                // The swiped row is always dismissed; the data itself is removed by deleteWiFi,
                // which also refreshes the wrapper.
                return true;
            }

            @Override
            public void onSwipe(int[] positionList, SwipeDirection[] directionList){
                // Only the first swiped position and direction are handled; other entries in the
                // arrays are ignored.
                if(positionList.length > 0 && directionList.length > 0) {
                    SwipeDirection direction = directionList[0];
                    int position = positionList[0];
                    switch (direction) {
                        case DIRECTION_FAR_LEFT:
                            deleteWiFi(position);
                            break;
                        case DIRECTION_NORMAL_LEFT:
                            break;
                        case DIRECTION_FAR_RIGHT:
                            break;
                        case DIRECTION_NORMAL_RIGHT:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Passes data to the host through the listener; nothing is sent when the fragment is detached
     * and mListener is null.
     */
    public void onButtonPressed(String data) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so a host without the callback is caught at once and not at
        // the first forwarded event.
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
        // Clearing the reference keeps the fragment from holding a detached activity and makes
        // onButtonPressed a no-op after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the string it was given.
         */
        void onFragmentInteraction(String data);
    }


}
