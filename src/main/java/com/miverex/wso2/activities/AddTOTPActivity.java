package com.miverex.wso2.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.miverex.wso2.R;
import com.miverex.wso2.totp.AccountDb;
import com.miverex.wso2.totp.Base32String;
import com.miverex.wso2.totp.TOTPHelper;

public class AddTOTPActivity extends AppCompatActivity {
    /**
     * Shortest accepted decoded key. Base32 carries 5 bits per character, so at least 16
     * characters (16 × 5 = 80 bits = 10 bytes) are needed.
     */
    private static final int MIN_KEY_BYTES = 10;
    private EditText mAccountTextField;
    private EditText mKeyTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_totp);

        mAccountTextField = (EditText) findViewById(R.id.editTextAccName);
        mKeyTextField = (EditText) findViewById(R.id.editTextKey);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_add_totp_account);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Gets the key entered by the user. Common mistakes made by users include 0 vs O and
     * 1 vs I, so every 1 is replaced with I and every 0 with O.
     * @return the corrected key
     */
    private String getEnteredKey() {
        // Digits 1 and 0 are never valid here, so after this substitution they can no longer cause
        // the illegal-character error.
        return mKeyTextField.getText().toString()
                .replace('1', 'I')
                .replace('0', 'O');
    }

    /**
     * Returns true if the secret key is valid (i.e., 10 bytes or more). If not, then the appropriate
     * error is displayed on the key field.
     *
     * @param allowSubMessage If true and the secret key is too short, then show a message
     *                        saying so; otherwise the error message is cleared.
     */
    private boolean validateKeyAndUpdateStatus(boolean allowSubMessage) {
        // Validation and saving both call getEnteredKey, so the key that is checked is the same
        // corrected key that is stored.
        String encoded = getEnteredKey();

        // Check if the secret key is < 10 bytes
        byte[] decoded;
        try {
            decoded = Base32String.decode(encoded);

            if (decoded.length < MIN_KEY_BYTES) {
                int msgId;
                // With allowSubMessage false, a short key still returns false, but the field error
                // is cleared instead of shown.
                if (allowSubMessage) {
                    msgId = R.string.enter_key_too_short;
                } else {
                    msgId = 0;
                }
                String errorMessage = msgId != 0 ? getString(msgId) : null;
                mKeyTextField.setError(errorMessage);
                return false;
            }
            mKeyTextField.setError(null);
            return true;
        } catch (Base32String.DecodingException e) {
            mKeyTextField.setError(getString(R.string.enter_key_illegal_char));
            return false;
        }
    }

    public void saveButtonTapped(View view) {
        AccountDb.OtpType type = AccountDb.OtpType.TOTP;
        // Nothing is saved unless the key decodes to at least MIN_KEY_BYTES.
        if (validateKeyAndUpdateStatus(true)) {
            if (saveSecret(this, mAccountTextField.getText().toString(),
                    getEnteredKey(), null, type, AccountDb.DEFAULT_HOTP_COUNTER)) {
                // The screen closes only after a successful save, so a rejected entry keeps the
                // typed values for correction.
                finish();
            }
        }
    }

    public void scanQRButtonTapped(View view) {
        final IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setPrompt("Scan your QR Code");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Puts the account and secret of a scanned otpauth://totp URI into the fields, named as
     * TOTPFragment names scanned accounts ("Issuer (user)" when the URI has an issuer).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Uri uri = result == null || result.getContents() == null ? null
                : Uri.parse(result.getContents());
        if (uri != null && "otpauth".equalsIgnoreCase(uri.getScheme())
                && "totp".equals(uri.getAuthority())
                && uri.getPath() != null && uri.getPath().startsWith("/")) {
            String account = uri.getPath().substring(1).trim();
            String issuer = uri.getQueryParameter("issuer");
            String[] split = account.split(":");
            if (issuer != null && issuer.length() > 0) {
                account = issuer + " (" + (split.length > 1 ? split[1] : split[0]) + ")";
            }
            mAccountTextField.setText(account);
            mKeyTextField.setText(uri.getQueryParameter("secret"));
        }
    }

    /**
     * Saves the account name and secret key in the account database.
     *
     * @param context      context used to show the result message
     * @param user         account name
     * @param secret       secret key
     * @param providerName name of the OTP provider for this secret key
     * @param type         OTP type
     * @param counter      HOTP counter
     * @return true if the secret was saved, false if the secret key is null
     */
    static boolean saveSecret(Context context, String user, String secret, String providerName,
            AccountDb.OtpType type, Integer counter) {
        int messageId = 0;
        // Use a default account name if none provided
        if (providerName == null) {
            // The provider name falls back to the account name, so it is never null when passed to
            // the database.
            providerName = user;
        }
        if (secret != null) {
            TOTPHelper.getAccountDb().update(user, secret, providerName, type, counter);
            messageId = R.string.secret_saved;
        } else {
            Log.e("TAG", "Trying to save an empty secret key");
            Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
            return false;
        }
        // Reached only on the save path; a null secret has already shown its own toast and
        // returned.
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        return true;
    }
}
