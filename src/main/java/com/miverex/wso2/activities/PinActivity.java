/*
 * Runs a four-digit PIN keypad that either sets up a new PIN or checks an existing one, with the
 * current stage held in pinType. The stage comes from the launching intent and, after recreation,
 * from saved state. Key taps build pin, and the fourth digit triggers submitPIN, which moves
 * between stages. Setup asks for the PIN twice (CREATE, then VERIFY) and on a match stores the
 * intent's TOKEN extra under it through LocalDataManager. Checking asks LocalDataManager for the
 * token with the entered PIN and allows three tries before sending the user to login, while
 * updatePinUI mirrors pin's length in four dot images.
 */
package com.miverex.wso2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tapadoo.alerter.Alerter;
import com.miverex.wso2.R;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.LocalDataManager;

import java.io.Serializable;

public class PinActivity extends AppCompatActivity {

    /**
     * Current stage, CREATE unless the intent or saved state gives another. submitPIN advances it,
     * and it is the only state kept across recreation.
     */
    private PinType pinType = PinType.CREATE;
    /**
     * Digits typed so far, as a string of 0 to 4 characters such as "372". Every change to it is
     * followed by updatePinUI.
     */
    private String pin = "";
    /**
     * First setup entry, kept during VERIFY for comparison and empty otherwise.
     */
    private String oldPin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras are read first so that saved state, applied next, wins over them.
        processExtras();
        // A recreated screen goes on from the stage it was at, so wrong tries are not forgotten.
        if (savedInstanceState != null) {
            pinType = (PinType) savedInstanceState.getSerializable(PinType.class.getName());
        }

        setContentView(R.layout.activity_pin);

        // Up navigation is offered only during setup. The three validation stages show no up
        // button.
        if (pinType == PinType.CREATE || pinType == PinType.VERIFY) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.secondarybg));

        switch (pinType) {
            case CREATE:
                setTitle(getResources().getString(R.string.title_create_pin) );
                Alerter.create(this)
                        .setText(R.string.dialog_msg_create_pin)
                        .setBackgroundColorRes(R.color.info)
                        .setIcon(R.drawable.ic_info_outline_black)
                        .show();
            default: break;
        }

        // Every stage but CREATE gets its title here: VERIFY has its own title, and the three
        // validation stages share one.
        boolean show = pinType != PinType.CREATE;

        if (show) {
            if (pinType == PinType.VERIFY) {
                setTitle(getResources().getString(R.string.title_verify_pin));
            } else {
                setTitle(getResources().getString(R.string.title_enter_pin));
            }
        }

    }

    private void processExtras() {
        // A missing extra leaves the CREATE default in place.
        Serializable s = getIntent().getSerializableExtra(PinType.class.getName());
        if (s != null) {
            pinType = (PinType) s;
        }
    }

    public void buttonTapped(View view) {
        Button b = (Button) view;
        // Keypad buttons carry their value in the tag: 0 to 9 are digits, 10 clears and 11 deletes
        // one digit. A tag that is not an integer string throws NumberFormatException.
        int tag = Integer.parseInt(b.getTag().toString());
        Log.d("PIN", "Button Tapped");

        if (tag == 10) {
            pin = "";
            updatePinUI();
            return;
        }
        if (tag == 11) {
            if (pin.length() > 0) {
                pin = pin.substring(0, pin.length()-1);
                updatePinUI();
            }
            return;
        }

        // Digits past the fourth are ignored, so pin never grows beyond four characters.
        if (pin.length() < 4) {
            pin = pin + tag;
            updatePinUI();
            if (pin.length() == 4) {
                // The check waits 200 ms so the fourth dot is drawn filled before submitPIN runs
                // and clears it. The inner post puts that call on the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                submitPIN();
                            }
                        });
                    }
                }, 200L);
            }
        }
    }

    /**
     * Acts on the complete four-digit pin according to pinType, and in most cases clears it for
     * the next entry.
     */
    private void submitPIN() {

        switch (pinType) {
            case CREATE:
                // First setup entry: remember it and ask for it again.
                oldPin = new String(pin);
                pinType = PinType.VERIFY;
                clearPIN();
               Alerter.create(this)
                        .setText(R.string.dialog_msg_verify_pin)
                        .setBackgroundColorRes(R.color.info)
                        .show();
                return;
            case VERIFY:
                // A match ends setup. The TOKEN extra is saved under the PIN, and only if that
                // save reports success are this activity and those below it finished and the home
                // screen opened. A missing token or a failed save leaves the screen as it is.
                if (oldPin.equals(pin)) {
                    Bundle extras = getIntent().getExtras();
                    String loginToken = extras.getString("TOKEN", null);
                    if (loginToken != null && LocalDataManager.saveLoginToken(loginToken, pin)) {
                        ActivityCompat.finishAffinity(this);
                        navigateToHomeScreen();
                    }
                } else {
                    Alerter.create(this)
                            .setText(R.string.dialog_msg_verify_pin_failed)
                            .setBackgroundColorRes(R.color.error)
                            .setIcon(R.drawable.ic_cancel_black)
                            .show();
                    // A mismatch starts setup over from the first entry.
                    pinType = PinType.CREATE;
                    oldPin = "";
                    clearPIN();
                }
                return;
            case VALIDATE:
                // A non-null token means the PIN opened the stored login token. Each failure moves
                // one stage on, from VALIDATE to REVALIDATE to REREVALIDATE, so the third wrong
                // PIN in a row is the last.
                String token = LocalDataManager.getLoginToken(pin);
                if (token != null) {
                    navigateToHomeScreen();
                } else {
                    pinType = PinType.REVALIDATE;
                }
                clearPIN();
                return;
            case REVALIDATE:
                token = LocalDataManager.getLoginToken(pin);
                if (token != null) {
                    navigateToHomeScreen();
                } else {
                    pinType = PinType.REREVALIDATE;
                }
                clearPIN();
                return;
            case REREVALIDATE:
                token = LocalDataManager.getLoginToken(pin);
                if (token != null) {
                    navigateToHomeScreen();
                } else {
                    // After the third failure the caller gets result code 204, and the login
                    // screen is started in place of this one.
                    setResult(PinResultType.VALIDATION_FAILED.getValue(), getIntent());
                    vipeAppllDataandGotoLogin();
                }
                clearPIN();
                return;
            default:return;
        }

    }

    private void clearPIN() {
        pin = "";
        updatePinUI();
    }

    /**
     * Fills dots 1 to n for a pin of length n, so "37" selects the first two. Any length outside 1
     * to 4, such as 0, clears all four.
     */
    private void updatePinUI() {
        ImageView digit1 = (ImageView) findViewById(R.id.imageViewDigit1);
        ImageView digit2 = (ImageView) findViewById(R.id.imageViewDigit2);
        ImageView digit3 = (ImageView) findViewById(R.id.imageViewDigit3);
        ImageView digit4 = (ImageView) findViewById(R.id.imageViewDigit4);

        switch (pin.length()) {
            case 1:
                digit1.setSelected(true);
                digit2.setSelected(false);
                digit3.setSelected(false);
                digit4.setSelected(false);
                break;
            case 2:
                digit1.setSelected(true);
                digit2.setSelected(true);
                digit3.setSelected(false);
                digit4.setSelected(false);
                break;
            case 3:
                digit1.setSelected(true);
                digit2.setSelected(true);
                digit3.setSelected(true);
                digit4.setSelected(false);
                break;
            case 4:
                digit1.setSelected(true);
                digit2.setSelected(true);
                digit3.setSelected(true);
                digit4.setSelected(true);
                break;
            default:
                digit1.setSelected(false);
                digit2.setSelected(false);
                digit3.setSelected(false);
                digit4.setSelected(false);

        }
    }

    /**
     * Only opens the login screen and finishes this activity.
     */
    private void vipeAppllDataandGotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Hands the PIN to the home screen as the PIN extra. If Firebase has a non-empty registration
     * token, that token is registered with the server along with the login token unlocked by the
     * same PIN. This activity is not finished here.
     */
    private void navigateToHomeScreen() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("PIN", pin);
        startActivity(intent);

        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && token.length() > 0) {
            APIClient.registerForNotiifcations(token, LocalDataManager.getLoginToken(pin));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the stage is saved; pin and oldPin are not.
        outState.putSerializable(PinType.class.getName(), pinType);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops any partly typed PIN and the first setup entry, while pinType
        // is kept.
        pin = "";
        oldPin = "";
        clearPIN();
    }

}
