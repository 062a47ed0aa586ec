package com.miverex.wso2.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.miverex.wso2.R;
import com.miverex.wso2.activities.AddTOTPActivity;
import com.miverex.wso2.activities.CaptureActivityPortrait;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.adapters.TOTPListAdapter;
import com.miverex.wso2.models.TOTPInfo;
import com.miverex.wso2.totp.AccountDb;
import com.miverex.wso2.totp.AccountDb.OtpType;
import com.miverex.wso2.totp.CountdownIndicator;
import com.miverex.wso2.totp.OtpSource;
import com.miverex.wso2.totp.OtpSourceException;
import com.miverex.wso2.totp.TOTPHelper;
import com.miverex.wso2.totp.TotpClock;
import com.miverex.wso2.totp.TotpCountdownTask;
import com.miverex.wso2.totp.TotpCounter;
import com.miverex.wso2.totp.Utilities;
import com.miverex.wso2.uitls.DialogManager;
import com.miverex.wso2.uitls.WSO2Application;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TOTPFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TOTPFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class TOTPFragment extends Fragment{

    /**
     * Argument keys written by newInstance and read back in onCreate. Both sides must use the same
     * key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private AccountDb mAccountDb;
    private SwipeMenuListView mTotpListView;
    private TOTPInfo[] accounts = new TOTPInfo[0];
    private TOTPListAdapter totpListAdapter;
    private OtpSource mOtpProvider;

    /**
     * Request code for the camera permission. onRequestPermissionsResult matches on it and hands
     * any other code to super.
     */
    private static final int REQUEST_CAMERA = 0;

    private OnFragmentInteractionListener mListener;

    public TOTPFragment() {
        // Required empty public constructor
    }
    private static final String OTP_SCHEME = "otpauth";
    private static final String TOTP = "totp";
    private static final String SECRET_PARAM = "secret";
    private static final String COUNTER_PARAM = "counter";
    /**
     * The countdown task ticks every 100 ms, so the phase indicators move about ten times a
     * second.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 100;
    private TotpCounter mTotpCounter;
    private TotpClock mTotpClock;
    private TotpCountdownTask mTotpCountdownTask;
    private double mTotpCountdownPhase;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TOTPFragment.
     */
    public static TOTPFragment newInstance(String param1, String param2) {
        TOTPFragment fragment = new TOTPFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Any other host makes attach
     * fail with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Without this, onCreateOptionsMenu is never called and the add-account actions do not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids are indexes into getListViewContextMenuItems, so id 0 is copy and id 1 is
        // delete. onContextItemSelected depends on that order.
        if (view.getId() == R.id.totp_list) {
            AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String[] menuItems = getListViewContextMenuItems();
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 0 and 1 follow the order of getListViewContextMenuItems. Every selection is reported
        // as handled, including ids this switch ignores.
        switch (item.getItemId()) {
            case 0:
                AdapterView.AdapterContextMenuInfo copyInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                copySecretAtPosition(copyInfo.position);
                break;
            case 1:
                AdapterView.AdapterContextMenuInfo deleteInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                deleteAccountAtPosition(deleteInfo.position);
                break;
        }
        return true;
    }

    /**
     * Returns the context menu items to display for a list view item.
     */
    private String[] getListViewContextMenuItems() {
        // The order here sets the context menu item ids that onContextItemSelected switches on.
        return new String[] {
                getResources().getString(R.string.copy),
                getResources().getString(R.string.delete)};
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.totp_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.totp_fragment_menu_add_account) {

            Intent intent = new Intent(getContext(), AddTOTPActivity.class);
            startActivity(intent);

        } else if (id == R.id.totp_fragment_menu_add_account_qr) {
            //If there is no camera permission check and request permission
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                requestCameraPermission();
            } else {
                // Permission has already been granted
                startQRScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the user has already declined, explain why first and request only when they tap grant.
     * Otherwise request at once. The fragment's requestPermissions sends the result to this
     * fragment's onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            AlertDialog.Builder alertDialogBuilder = DialogManager.dialogBuilder(getString(R.string.msg_title_camera_permission), getString(R.string.msg_camera_permission), getActivity());

            alertDialogBuilder.setPositiveButton(getString(R.string.grant_camera_permission), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getText(R.string.cancel), null);

            alertDialogBuilder.show();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // Received permission result for camera permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQRScanner();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void startQRScanner() {

        // forSupportFragment sends the scan result to this fragment's onActivityResult rather than
        // to the activity.
        final IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setPrompt("Scan your QR Code");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();

        // Keeps the host activity from finishing while the scanner covers it. onActivityResult
        // sets this back to true.
        HomeActivity.shouldFinishOnPause = false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns null for results that did not come from the scanner, and those leave the flag
        // unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            // Contents are null when the scan was cancelled. The flag is still restored below.
            if (contents != null) {
                Uri uri = Uri.parse(contents);
                if (uri != null) {
                    parseSecret(uri, false);
                }
            }
            // Restored whether or not a code was read.
            HomeActivity.shouldFinishOnPause = true;
        }
    }

    private void parseSecret(Uri uri, boolean enforceTotp) {
        // Lower-casing makes the scheme check case-insensitive. Plain text has no scheme.
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase();
        String path = uri.getPath();
        String authority = uri.getAuthority();

        // Validate scheme.
        if (!OTP_SCHEME.equals(scheme)) {
            return;
        }
        // Starts out as the issuer query parameter. validateAndGetUserInPath turns it into the
        // stored account name. Read after the scheme check, as other codes (WIFI:, mailto:) have
        // no query to read.
        String user = uri.getQueryParameter("issuer");

        // Validate authority and parameters
        OtpType type;
        Integer counter;
        // TOTP entries still carry the default counter so they can be stored the same way as
        // counter-based ones.
        if (TOTP.equals(authority)) {
            type = OtpType.TOTP;
            counter = AccountDb.DEFAULT_HOTP_COUNTER;
        } else if ("hotp".equals(authority)) {
            type = OtpType.HOTP;
            String counterParameter = uri.getQueryParameter(COUNTER_PARAM);
            if (counterParameter != null) {
                try {
                    // A counter that is not a number rejects the whole URI.
                    counter = Integer.parseInt(counterParameter);
                } catch (NumberFormatException e) {
                    // Invalid counter value
                    return;
                }
            } else {
                counter = AccountDb.DEFAULT_HOTP_COUNTER;
            }
        } else {
            return;
        }

        // Validate the account name in the path
        user = validateAndGetUserInPath(path, user);
        if (user == null) {
            return;
        }

        // Validate secret
        String secret = uri.getQueryParameter(SECRET_PARAM);
        if (secret == null || secret.length() == 0) {
            return;
        }

        // Secret must yield a signing oracle
        if (AccountDb.getSigningOracle(secret) == null) {
            return;
        }

        // Skip if this account is already stored with the same values
        if (secret.equals(mAccountDb.getSecret(user))
                && counter == mAccountDb.getCounter(user)
                && type.equals(mAccountDb.getType(user))) {
            return;
        }

        // Save the secret
        saveSecretAndRefreshUserList(user, secret, null, type, counter, enforceTotp);
    }

    /**
     * Builds the stored account name from the URI path. "/Issuer:user1" with issuer "Issuer" gives
     * "Issuer (user1)". With no issuer or an empty one, it gives "Issuer:user1" unchanged. A
     * missing path, no leading slash, or nothing after the slash gives null.
     */
    private static String validateAndGetUserInPath(String path, String issuer) {
        // path should begin with a /
        if (path != null && path.startsWith("/")) {
            String account = path.substring(1).trim();
            if (account.length() == 0) {
                return null;
            }
            // Only the second colon-separated part is used, so "a:b:c" yields "b". A name with no
            // colon is used whole.
            String[] split = account.split(":");
            String name = split.length > 1 ? split[1] : split[0];
            if (issuer != null && issuer.length() > 0) {
                return issuer + " (" + name + ")";
            } else {
                return account;
            }
        } else {
            return null;
        }
    }

    private void saveSecretAndRefreshUserList(String oldName, String secret,
            String newName, OtpType type, Integer counter, boolean overwrite) {
        if (saveSecret(this.getActivity(), oldName, secret, newName, type, counter)) {
            refreshUserList(true);
        }
    }

    /**
     * A null newName keeps originalName. A null secret shows an error toast and returns false.
     * Empty secrets are not checked here, so callers reject them first.
     */
    static boolean saveSecret(Context context,
            String originalName,
            String secret,
            String newName, OtpType type, Integer counter) {
        if (newName == null) {
            newName = originalName;
        }
        if (secret != null) {
            TOTPHelper.getAccountDb().update(originalName, secret, newName, type, counter);

            Toast.makeText(context, R.string.secret_saved, Toast.LENGTH_LONG).show();
            return true;
        } else {
            Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_totp, container, false);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "TOTP", "TOTP");
        return view;

    }

    /**
     * The list is set up here because populateListView reads getView(), which exists only after
     * onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.populateListView();
    }

    /**
     * The countdown task runs only between onStart and onStop, so codes are not recomputed while
     * the fragment is not visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateCodesAndStartTotpCountdownTask();
    }

    @Override
    public void onStop() {
        stopTotpCountdownTask();
        super.onStop();
    }

    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Order matters. The list view must be found first, and the account store and OTP provider
     * loaded next, because refreshUserList uses all three.
     */
    private void populateListView() {
        mTotpListView = (SwipeMenuListView) getView().findViewById(R.id.totp_list);
        registerForContextMenu(mTotpListView);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                    WSO2Application.getAppContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(),
                        R.color.error)));
                // set item width
                deleteItem.setWidth(400);
                // set item title
                deleteItem.setTitle(getString(R.string.delete));
                // set item title fontsize
                deleteItem.setTitleSize(21);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        mTotpListView.setMenuCreator(creator);

        mTotpListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only swipe item, delete.
                switch (index) {
                    case 0:
                        if (position <= accounts.length) {
                            deleteAccountAtPosition(position);
                        }
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }

        });
        // Load the account database and OTP provider
        mAccountDb = TOTPHelper.getAccountDb();
        mOtpProvider = TOTPHelper.getOtpProvider();
        mTotpCounter = mOtpProvider.getTotpCounter();
        mTotpClock = mOtpProvider.getTotpClock();

        // Populate the list of accounts
        refreshUserList(true);

        // Populate the list
        totpListAdapter = new TOTPListAdapter(getContext(), R.layout.totp_row, accounts);
        mTotpListView.setAdapter(totpListAdapter);
    }

    /**
     * Deletes by account name, then refreshes without forcing a rebuild. The changed count still
     * makes refreshUserList replace the array.
     */
    private void deleteAccountAtPosition(int position) {
        TOTPInfo acct = accounts[position];
        mAccountDb.delete(acct.user);
        refreshUserList();
    }

    private void copySecretAtPosition(int position) {
        TOTPInfo acct = accounts[position];
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the displayed code, not the stored secret. The grouping space is removed, so "123
        // 456" becomes "123456".
        ClipData clip = ClipData.newPlainText("Secret", acct.totp.replace(" ", ""));
        clipboard.setPrimaryClip(clip);
        String toastCopyCode = getString(R.string.toast_code_copied);
        int toastCopyDuration = Toast.LENGTH_LONG;
        Toast.makeText(getActivity(), toastCopyCode, toastCopyDuration).show();
    }

    private void updateCodesAndStartTotpCountdownTask() {
        // Stops any running task first so only one task drives the indicators.
        stopTotpCountdownTask();

        mTotpCountdownTask =
                new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {

            @Override
            public void onTotpCountdown(long millisRemaining) {
                // Callbacks can still arrive while the fragment is leaving. Skipping them avoids
                // touching a view being torn down.
                if (isRemoving()) {
                    // Fragment is being removed. There is no point in processing this callback.
                    return;
                }

                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (isRemoving()) {
                    // Fragment is being removed. There is no point in processing this callback.
                    return;
                }

                refreshVerificationCodes();

            }
        });
        mTotpCountdownTask.startAndNotifyListener();
    }

    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }


    protected void refreshUserList() {
        refreshUserList(false);
    }

    private void setTotpCountdownPhase(double phase) {
        mTotpCountdownPhase = phase;
        updateCountdownIndicators();
    }

    /**
     * For example, with a 30 s step and 7500 ms left, the phase is 7500 / 30000 = 0.25.
     */
    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        // Phase is the fraction of the time step still remaining
        double timeStepMillis = Utilities.secondsToMillis(mTotpCounter.getTimeStep());
        double phase = (double) millisRemaining / timeStepMillis;
        setTotpCountdownPhase(phase);
    }

    private void refreshVerificationCodes() {
        refreshUserList();
        // New codes have just been generated, so the indicators are reset to full.
        setTotpCountdownPhase(1.0); //Assume that we are at the beginning of a time step
    }

    /**
     * Only rows currently on screen exist as children. Rows scrolled into view later are not
     * updated until the next tick.
     */
    private void updateCountdownIndicators() {
        int childCount = mTotpListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View listEntry = mTotpListView.getChildAt(i);
            CountdownIndicator indicator =
                    (CountdownIndicator) listEntry.findViewById(R.id.countdown_icon);
            if (indicator != null) {
                indicator.setPhase(mTotpCountdownPhase);
            }
        }
    }


    /**
     * fullApplication forces a new array and adapter. Otherwise the array is reused while the
     * account count is unchanged, and entries are updated in place. With no accounts, the array is
     * emptied and the list hidden, but the adapter is left as it was.
     */
    public void refreshUserList(boolean fullApplication) {
        // Fill the users vector with all the usernames
        ArrayList<String> users = new ArrayList<>();
        mAccountDb.getNames(users);

        final int userCount = users.size();
        if (userCount > 0) {
            // Check to see if the list needs to be recreated.
            boolean recreateList = fullApplication || (accounts.length != userCount);

            if (recreateList) {
                // The new array starts as nulls. computeAndDisplayPin fills each slot.
                accounts = new TOTPInfo[userCount]; // Create a new array based on number of users
            }

            // For each user, generate a new Pin
            for (int i = 0; i < userCount; i++) {
                String user = users.get(i);
                // Generate the current pin
                try {
                    // If computing a code fails, that slot keeps its previous code, or shows the
                    // empty code in a new array.
                    computeAndDisplayPin(user, i, false /* computeHotp */);
                } catch (OtpSourceException e) {
                }
            }

            if (recreateList) {
                totpListAdapter = new TOTPListAdapter(getActivity(), R.layout.totp_row, accounts);
                mTotpListView.setAdapter(totpListAdapter);
            }

            // Invalidate the current list
            totpListAdapter.notifyDataSetChanged();

            // Only show if we have a non-empty list
            if (mTotpListView.getVisibility() != View.VISIBLE) {
                mTotpListView.setVisibility(View.VISIBLE);
                // Registered again each time the list goes from hidden to shown.
                registerForContextMenu(mTotpListView);
            }

        } else {
            accounts = new TOTPInfo[0];
            mTotpListView.setVisibility(View.GONE);
        }
    }
    /**
     * Computes the current one-time PIN for the given user and stores it
     * at the given position of the accounts list.
     * @param user account name to compute PIN for
     * @param position position of the code to update in the list
     * @param computeHotp not used
     * @throws OtpSourceException in the case of an error computing the OTP.
     */
    public void computeAndDisplayPin(String user, int position, boolean computeHotp)
            throws OtpSourceException {
        // An existing entry is changed in place. An adapter built on this same array then sees the
        // new code after notifyDataSetChanged.
        TOTPInfo entry;
        if (accounts[position] != null) {
            entry = accounts[position];
        } else {
            entry = new TOTPInfo();
            entry.totp = getString(R.string.empty_totp);
        }

        mAccountDb.getType(user);

        entry.user = user;
        this.accounts[position] = entry;
        entry.totp = formatTOTPPin(mOtpProvider.getNextCode(user));
    }

    /**
     * Formats a six-digit PIN as two groups of three digits.
     */
    private String formatTOTPPin(String pin) {
        // "123456" becomes "123 456". Null and codes of any other length are returned unchanged.
        return (pin == null || pin.length() != 6) ? pin :
                pin.substring(0, 3) + " " + pin.substring(3, 6);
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
