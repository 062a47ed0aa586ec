/*
 * Lets the user view and change the saved duration and read filters, and log out. Tapping either a
 * filter's label or its value opens a popup menu; the chosen index is saved through
 * LocalDataManager, and refreshFilters then rereads both saved values to redraw the labels. After
 * confirmation, logout unregisters push notifications when a Firebase token exists, clears local
 * data and restarts at LoginActivity in a fresh task. On API 19 and above it also wipes the app's
 * data. The host must implement OnFragmentInteractionListener, and for logout it must be a
 * HomeActivity.
 */
package com.miverex.wso2.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.activities.LoginActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;
import com.miverex.wso2.uitls.WSO2Application;

/**
 * Settings application fragment class.
 * Add UI options for the setting.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Static method post initializing this Fragment and used to create a new instance of this fragment using the provided parameters.
     *
     * @return Created fragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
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

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Logout view.
        Button logoutButton = rootView.findViewById(R.id.logoutButton);
        // The fragment itself is the logout button's click listener, and onClick routes the click
        // by view id.
        logoutButton.setOnClickListener(this);

        // Set up views.
        TextView readLabel = rootView.findViewById(R.id.lblRead);
        final TextView readValue = rootView.findViewById(R.id.lblReadVal);

        final TextView durationLabel = rootView.findViewById(R.id.lblDuration);
        final TextView durationValue = rootView.findViewById(R.id.lblDurationVal);

        // Label and value share one handler, so tapping either opens the same popup, always
        // anchored to the value view.
        durationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDuration(durationValue);
            }
        });

        durationValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDuration(durationValue);
            }
        });

        readLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeReadFilter(readValue);
            }
        });

        readValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeReadFilter(readValue);
            }
        });

        // Fills both value labels from the saved filters before the view is returned.
        refreshFilters(rootView);
        return rootView;
    }

    /**
     * Need to show option to select duration of download.
     *
     * @param durationTextView Text view.
     */
    private void changeDuration(final TextView durationTextView) {

        PopupMenu menu = new PopupMenu(getContext(), durationTextView);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.duration_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int filter;
                int itemId = item.getItemId();

                // Item mapping: 0 past week, 1 past month, 2 everything. An unrecognised item
                // returns false and saves nothing.
                if (itemId == R.id.menu_past_week) {
                    filter = 0;
                } else if (item.getItemId() == R.id.menu_past_month) {
                    filter = 1;
                } else if (item.getItemId() == R.id.menu_everything) {
                    filter = 2;
                } else {
                    return false;
                }

                LocalDataManager.saveDurationFilter(filter);
                // Redraws from storage through getView(), which is non-null only while the
                // fragment's view exists.
                refreshFilters(getView());
                return true;
            }
        });

        menu.show();
    }

    /**
     * Change the read unread items filter value.
     *
     * @param readFilterTextView Read filter options text view.
     */
    private void changeReadFilter(final TextView readFilterTextView) {

        PopupMenu menu = new PopupMenu(getContext(), readFilterTextView);
        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.read_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int filter;
                int itemId = item.getItemId();

                // Read filter 0 is "unread only" and 1 is "everything"; these indexes match
                // rValues in refreshFilters.
                if (itemId == R.id.menu_read_unread_only) {
                    filter = 0;
                } else if (item.getItemId() == R.id.menu_read_everything) {
                    filter = 1;
                } else {
                    return false;
                }

                LocalDataManager.saveReadFilter(filter);
                refreshFilters(getView());

                return true;
            }
        });

        menu.show();
    }

    /**
     * Refresh filter saved values.
     *
     * @param rootView Root view of the view controller.
     */
    private void refreshFilters(View rootView) {

        // Both saved values index label arrays directly, so the duration must be 0 to 2 and the
        // read filter 0 or 1; any other value throws ArrayIndexOutOfBoundsException when it is
        // looked up. For example, duration 1 with read 0 shows the past-month and unread-only
        // strings.
        int mFilter = LocalDataManager.getDurationFilter();
        int rFilter = LocalDataManager.getReadFilter();

        TextView durationTextView = rootView.findViewById(R.id.lblDurationVal);
        TextView readTextView = rootView.findViewById(R.id.lblReadVal);

        String[] dValues = {
                getResources().getString(R.string.menu_past_week),
                getResources().getString(R.string.menu_past_month),
                getResources().getString(R.string.menu_everything)
        };

        String[] rValues = {
                getResources().getString(R.string.menu_unread_only),
                getResources().getString(R.string.menu_everything)
        };

        durationTextView.setText(dValues[mFilter]);
        readTextView.setText(rValues[rFilter]);
    }

    /**
     * Fragment interaction method.
     *
     * @param uri Value passed to the interaction listener.
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {

        // Only the logout button is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.logoutButton) {
            logoutButtonTapped(v);
        }
    }

    public void logoutButtonTapped(View view) {

        // Confirmation dialog: the positive button logs out, and the negative button only
        // dismisses.
        AlertDialog.Builder builder = DialogManager.dialogBuilder(
                getString(R.string.msg_title_logout),
                getString(R.string.msg_logout),
                getActivity()
        );

        builder.setPositiveButton(getString(R.string.confirm_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Unregistering happens before local data is cleared, while the login token can
                // still be looked up with the HomeActivity's validated PIN. It is skipped when
                // Firebase returns a null or empty token.
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();

                if (firebaseToken != null && firebaseToken.length() > 0) {
                    // Un-register for push notifications.
                    String loginToken = LocalDataManager.getLoginToken(((HomeActivity) getActivity()).validatedPin);
                    APIClient.unRegisterForNotiifcations(firebaseToken, loginToken);
                }

                // Clear locally stored data.
                LocalDataManager.clearAllData();

                // Go back to Login
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK finishes the activities in the current task,
                // so Back cannot return to the signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                getActivity().startActivity(intent);

                // On API 19 and above, clearApplicationUserData also erases the app's on-disk
                // data, the same as clearing it from system settings.
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    ((ActivityManager) WSO2Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))
                            .clearApplicationUserData();
                }
            }
        });

        // A null listener means the cancel button only closes the dialog.
        builder.setNegativeButton(getResources().getText(R.string.cancel), null);
        builder.show();
    }


    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
