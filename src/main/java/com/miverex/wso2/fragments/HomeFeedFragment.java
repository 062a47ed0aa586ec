/*
 * Shows the user's notification feed in a list with pull-to-refresh, a read/unread switch and a
 * duration filter button. Filter choices are saved through LocalDataManager and trigger a reload.
 * Loading starts in populateListView or the refresh listener and passes to processAPIRequest, then
 * to fetchData, which calls APIClient.fetchFeed with a login token looked up from the host
 * HomeActivity's validated PIN. The parsed feeds are wrapped in a FeedAdapter and then in a
 * SwipeActionAdapter by setListViewAdapter, where a far-left swipe on an unread row marks it read
 * through markNotificationRead. The host must be a HomeActivity implementing
 * OnFragmentInteractionListener.
 */
package com.miverex.wso2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.CreateNotificationActivity;
import com.miverex.wso2.activities.DeleteNotificationActivity;
import com.miverex.wso2.activities.HelpActivity;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.adapters.FeedAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.CompletionListner;
import com.miverex.wso2.listners.AuthCompletion;
import com.miverex.wso2.models.Feed;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.LocalDataManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Feed Fragment class which used to show UI interaction for notifications list.
 */
public class HomeFeedFragment extends Fragment {

    /**
     * Argument keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Tip titles sent to HelpActivity, index-aligned with helpMessages: entry i of each array
     * belongs to the same tip, so both must keep the same length.
     */
    String[] helpTitles = new String[]{
            "Mark notification as read",
            "See only latest notifications",
    };

    String[] helpMessages = new String[]{
            "You can mark any notification 'As read' by taping on 'x' button on top right corner of notification",
            "Now you will see notifications only from last 7 days, you can configure this from the filters"
    };

    int helpIndex = 0;

    // Main `ListView` for showing the feeds list.
    private ListView mListView;

    /**
     * Copied from the arguments bundle in onCreate; they stay null when the fragment was created
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Static method post initializing this Fragment and used to create a new instance of this fragment using the provided parameters.
     *
     * @return Created fragment.
     */
    public static HomeFeedFragment newInstance(String param1, String param2) {
        // Arguments go through setArguments rather than the constructor because the system
        // recreates fragments with the empty constructor and restores only the arguments bundle.
        HomeFeedFragment fragment = new HomeFeedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this flag onCreateOptionsMenu is never called and the create and delete items do
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_home_feed, container, false);
        // Kept in a field because setListViewAdapter and every FeedAdapter built later receive
        // this same list view.
        mListView = fragmentView.findViewById(R.id.feedListView);

        // Handling on scroll list view.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                Log.d("Log", "Log");

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Log.d("Log", "Log");

            }
        });

        // Reports this screen to Firebase Analytics as "Notifications" each time the view is
        // created.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "Notifications", "Notifications");

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both items open an activity with the current login token in the "token" extra. The cast
        // requires the host to be a HomeActivity, whose validatedPin is used to look up the stored
        // token. Returning true consumes the item, and any other id goes to super.
        if (item.getItemId() == R.id.feed_fragment_menu_create_notification) {

            // Get locally stored token.
            String token = LocalDataManager.getLoginToken(((HomeActivity) getActivity()).validatedPin);

            Intent intent = new Intent(getActivity(), CreateNotificationActivity.class);
            intent.putExtra("token", token);
            startActivity(intent);

            return true;

        } else if (item.getItemId() == R.id.feed_fragment_menu_delete_notification) {

            // Get locally stored token.
            String token = LocalDataManager.getLoginToken(((HomeActivity) getActivity()).validatedPin);

            Intent intent = new Intent(getActivity(), DeleteNotificationActivity.class);
            intent.putExtra("token", token);
            startActivity(intent);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first load runs here rather than in onCreateView because populateListView finds the
        // refresh layout through getView(), which is set only after onCreateView returns.
        super.onActivityCreated(savedInstanceState);

        // Data load into list view for the very first found.
        populateListView();

        // The refresh layout's spinner is the loading indicator: it is switched on before each
        // request and off in the completion callback.
        final SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mSwipeRefreshLayout.setRefreshing(true);

                        // A pull-to-refresh fetches the first 100 feeds from offset 0, while
                        // populateListView fetches only the first 20. In both cases the whole
                        // adapter is replaced, not appended to.
                        processAPIRequest(0, 100, new CompletionListner() {
                            @Override
                            public void onResponseObject(boolean successful, List feeds) {

                                mSwipeRefreshLayout.setRefreshing(false);
                                if (successful) {

                                    FeedAdapter adapter;
                                    // getContext() is null once the fragment is detached, so a
                                    // response that arrives after the user has left does not build
                                    // an adapter.
                                    if (getContext() != null) {

                                        adapter = new FeedAdapter((ArrayList<Feed>) feeds, getContext(), (HomeActivity) getActivity(), mListView, HomeFeedFragment.this);
                                        setListViewAdapter(adapter);

                                    } else {
                                        setListViewAdapter(null);
                                    }
                                } else {
                                    setListViewAdapter(null);
                                }
                            }
                        });
                    }
                }
        );

        // The progress bar ends up hidden; loading is shown only through the refresh layout's
        // spinner.
        ProgressBar initialProgressBar = getView().findViewById(R.id.feedProgress);
        initialProgressBar.setIndeterminate(true);
        initialProgressBar.animate();
        initialProgressBar.setVisibility(View.GONE);

        // Adding logic for switches.
        Switch readSwitch = getView().findViewById(R.id.unreadSwitch);
        // A saved read filter of 0 shows the switch checked, and any other value shows it
        // unchecked.
        int readFilter = LocalDataManager.getReadFilter();

        readSwitch.setChecked(readFilter == 0);
        readSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Maps the switch back to the stored value: checked saves 0 and unchecked saves 1.
                // Toggling on and then off saves 0 and then 1, and each change reloads the list.
                int value = 1;
                if (isChecked) {
                    value = ((Switch) buttonView).isChecked() ? 0 : 1;
                }

                LocalDataManager.saveReadFilter(value);

                // Data filters changed.
                populateListView();
            }
        });

        // Adding logic for buttons
        final Button durationButton = getView().findViewById(R.id.durationButton);
        // The saved duration filter indexes dValues, so it must be 0, 1 or 2; any other value
        // throws ArrayIndexOutOfBoundsException on the next line. It is read once here, and after
        // that the label follows the popup choice.
        final int mFilter = LocalDataManager.getDurationFilter();
        Resources resources = getResources();

        final String[] dValues = {
                resources.getString(R.string.menu_past_week),
                resources.getString(R.string.menu_past_month),
                resources.getString(R.string.menu_since_start)
        };

        durationButton.setText(dValues[mFilter]);

        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu menu = new PopupMenu(getContext(), v);
                MenuInflater menuInflater = menu.getMenuInflater();
                menuInflater.inflate(R.menu.duration_menu, menu.getMenu());

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Menu items map to filter 0 (past week), 1 (past month) or 2
                        // (everything), the same indexes as dValues. An unknown item returns false
                        // and leaves both the label and the saved filter unchanged.
                        int filter = 0;
                        int itemId = item.getItemId();

                        if (itemId == R.id.menu_past_week) {
                            filter = 0;
                        } else if (item.getItemId() == R.id.menu_past_month) {
                            filter = 1;
                        } else if (item.getItemId() == R.id.menu_everything) {
                            filter = 2;
                        } else {
                            return false;
                        }

                        durationButton.setText(dValues[filter]);
                        LocalDataManager.saveDurationFilter(filter);

                        // Data filters changed.
                        populateListView();

                        return true;
                    }
                });

                menu.show();
            }
        });

        showHelp();
    }

    /**
     * Show help messages to user.
     */
    private void showHelp() {

        // The first-run prompt appears only while the saved flag is false. In this method only the
        // second listener stores true, so choosing the tips leaves the flag unchanged.
        boolean didShowHelp = LocalDataManager.getDidShowHelp();

        if (!didShowHelp) {

            DialogManager.showMessage(
                    "Welcome to WSO2 Mobile App",
                    "We have few important tips about the application for you",
                    "Show Tips",
                    "Not Now",
                    getContext(),
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends both tip arrays to HelpActivity as the string-array extras
                            // "titles" and "messages".
                            Intent intent = new Intent(getActivity(), HelpActivity.class);
                            intent.putExtra("titles", helpTitles);
                            intent.putExtra("messages", helpMessages);
                            getActivity().startActivity(intent);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocalDataManager.saveDidShowHelp(true);
                        }
                    }
            );

        }
    }

    /**
     * Fragment interaction method.
     *
     * @param uri Value passed to the interaction listener.
     */
    public void onButtonPressed(String uri) {
        // Does nothing while detached, because onDetach sets mListener to null.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host does not implement OnFragmentInteractionListener,
        // which guarantees mListener is non-null while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement onFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not keep hold of an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }

    /**
     * Method load data into main list view.
     */
    public void populateListView() {

        // Requires the fragment's view to exist, since getView() is null before onCreateView and
        // after the view is destroyed. It is called from onActivityCreated, after each filter
        // change and after a successful re-authorization.
        final SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setRefreshing(true);

        // Start listing with offset 0 and limit 20.
        processAPIRequest(0, 20, new CompletionListner() {
            @Override
            public void onResponseObject(boolean successfull, List feeds) {

                // The spinner stops first whatever the outcome; a failure or a detached fragment
                // then goes through setListViewAdapter with null.
                mSwipeRefreshLayout.setRefreshing(false);

                if (successfull) {

                    FeedAdapter adapter;
                    if (getContext() != null) {

                        adapter = new FeedAdapter((ArrayList<Feed>) feeds, getContext(), (HomeActivity) getActivity(), mListView, HomeFeedFragment.this);
                        setListViewAdapter(adapter);

                    } else {
                        setListViewAdapter(null);
                    }

                    // Same failure scenario here.
                } else {
                    setListViewAdapter(null);
                }
            }
        });
    }

    /**
     * Method to set main list view swipe adapter.
     *
     * @param adapter FeedAdapter value.
     */
    private void setListViewAdapter(final FeedAdapter adapter) {

        // A null adapter leaves the list view's current adapter in place, so after a failed load
        // the previously shown rows stay visible.
        if (adapter != null) {
            // FeedAdapter is wrapped in a SwipeActionAdapter, which draws the background layouts
            // added below behind a row while it is swiped and reports finished swipes to the
            // listener.
            SwipeActionAdapter mAdapter = new SwipeActionAdapter(adapter);
            mAdapter.setListView(mListView);
            mListView.setAdapter(mAdapter);

            // Swipe actions.
            // Left and right.
            mAdapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.row_swipe_mark_read_far_left)
                    .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.row_swipe_far_right)
                    .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_swipe_left)
                    .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_swipe_right);

            mAdapter.setFarSwipeFraction(0.0f);

            // set listner
            mAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
                @Override
                public boolean hasActions(int position, SwipeDirection direction) {
                    // Only a far-left swipe on an unread row (hasRead 0) is an action; every other
                    // direction, and any row already read, reports none.
                    if (direction == SwipeDirection.DIRECTION_FAR_LEFT) {
                        return adapter.getItem(position).getHasRead() == 0;
                    }

                    return false;
                }

                @Override
                public boolean shouldDismiss(int position, SwipeDirection direction) {
                    return true;
                }

                @Override
                public void onSwipe(int[] positionList, SwipeDirection[] swipeDirections) {
                    // Only the first position and direction are handled, and any further entries
                    // in the arrays are ignored.
                    if (positionList.length > 0 && swipeDirections.length > 0) {

                        SwipeDirection direction = swipeDirections[0];

                        int position = positionList[0];
                        // The feed is fetched before any removal so its id is still available. An
                        // unread row under read filter 1 stays in the list and is flipped to read;
                        // in every other case the row is removed, for example an unread row under
                        // filter 0. The server call and the redraw happen in both cases.
                        if (direction == SwipeDirection.DIRECTION_FAR_LEFT) {

                            // Mark as read.
                            Feed aFeed = adapter.getItem(position);

                            // Update UI and during latest filter applied.
                            if (aFeed.getHasRead() == 0 && LocalDataManager.getReadFilter() == 1) {
                                aFeed.setHasRead(1);
                            } else {
                                adapter.remove(position);
                            }

                            // Update read and reload UI.
                            markNotificationRead(aFeed.getId());
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Method to make a API call to mark a particular notification as read.
     *
     * @param feedID feed id value.
     */
    private void markNotificationRead(int feedID) {

        // Nothing is sent when the host has no validated PIN, because the login token is looked up
        // with it. Both callbacks are empty, so a failed call is not reported and the local change
        // stays as it is.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity.validatedPin != null) {
            // Get locally stored token.
            String token = LocalDataManager.getLoginToken(activity.validatedPin);

            // Call mark as read API.
            APIClient.readNotification(feedID, token, new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public void onError(ANError anError) {

                }
            });
        }
    }

    /**
     * Helper method to process received json values.
     * Return all success and failure details using completion listner.
     *
     * @param offset   offset value.
     * @param limit    limit value.
     * @param listener Listener instance to propagate values via call backs.
     */
    public void processAPIRequest(int offset, int limit, final CompletionListner listener) {

        // Every response or error from the request ends in exactly one listener call: true with
        // the parsed feeds or an empty list, or false with null.
        fetchData(offset, limit, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Validate response details.
                    if (response.getBoolean("success") && response.getJSONArray("data").length() > 0) {

                        List<Feed> feeds = Feed.FeedsWithJSONArray(response.getJSONArray("data"));

                        // Success with valid data.
                        listener.onResponseObject(true, feeds);
                        return;

                    } else if (response.getString("message").equals("No feed found")) {

                        // "No feed found" counts as success with an empty list, so the adapter is
                        // rebuilt with zero rows. The dialog is shown only while the fragment
                        // still has an activity.
                        if (getActivity() != null) {
                            DialogManager.showMessage(
                                    "No Notifications found",
                                    "Currently you don't have any notification, this may be because of your notification filters, you can try adjusting filters",
                                    getActivity(),
                                    null);
                        }
                        listener.onResponseObject(true, new ArrayList<Feed>());
                        return;

                    } else {

                        // Any other response is treated as an API error: after the alert, control
                        // falls through to the failure call below.
                        DialogManager.showErrorAlerter(
                                R.string.alert_title_api_error,
                                R.string.alert_message_api_error,
                                getActivity()
                        );
                    }
                } catch (JSONException e) {

                    DialogManager.showErrorAlerter(
                            R.string.alert_title_api_error,
                            R.string.alert_message_api_error,
                            getActivity()
                    );
                }

                // These will be request error cases.
                listener.onResponseObject(false, null);
            }

            @Override
            public void onError(ANError anError) {

                // Once the fragment is no longer added, no dialog is shown, but the listener is
                // still told of the failure.
                if (!isAdded()) {
                    // The user has left this screen: nothing is shown.
                } else if (anError.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // An HTTP 401 offers re-authorization through the host HomeActivity. When that
                    // returns a non-null token, the list is loaded again from offset 0.
                    DialogManager.showMessage(
                            getString(R.string.alert_title_api_auth_error),
                            getString(R.string.alert_message_api_auth_error),
                            getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((HomeActivity) getActivity()).requestAuthorization(new AuthCompletion() {
                                        @Override
                                        public void onResponseObject(String token) {
                                            if (token != null) {
                                                populateListView();
                                            }
                                        }
                                    });
                                }
                            }
                    );
                } else {
                    // Any other network or HTTP error gets the generic API error alert.
                    DialogManager.showErrorAlerter(
                            R.string.alert_title_api_error,
                            R.string.alert_message_api_error,
                            getActivity()
                    );
                }

                // Same failure scenario here.
                listener.onResponseObject(false, null);
            }

        });
    }

    /**
     * Method for invoke network API call.
     *
     * @param offset   offset value.
     * @param limit    limit value.
     * @param listener listener reference.
     */
    public void fetchData(final int offset, final int limit, JSONObjectRequestListener listener) {

        // Without a validated PIN no request is made, and the listener gets no callback at all, so
        // the caller's completion code does not run.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity.validatedPin != null) {

            // Get locally stored token.
            String token = LocalDataManager.getLoginToken(activity.validatedPin);

            // Call fetch feed API.
            APIClient.fetchFeed(offset, limit, token, listener);
        }
    }
}
