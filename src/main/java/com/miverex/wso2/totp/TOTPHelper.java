package com.miverex.wso2.totp;

import android.content.Context;

import com.miverex.wso2.uitls.WSO2Application;

/**
 * Holds the app's one account database and the OTP provider over it.
 */
public class TOTPHelper {
    private static AccountDb accountDb;
    private static Context accountDbContext;
    private static OtpProvider otpProvider;

    /** A new application context (a new app instance) gets its own database. */
    public static synchronized AccountDb getAccountDb() {
        Context context = WSO2Application.getAppContext();
        if (accountDb == null || accountDbContext != context) {
            accountDb = new AccountDb(context);
            accountDbContext = context;
            otpProvider = null;
        }
        return accountDb;
    }

    public static synchronized OtpSource getOtpProvider() {
        AccountDb db = getAccountDb();
        if (otpProvider == null) {
            otpProvider = new OtpProvider(db, new TotpClock());
        }
        return otpProvider;
    }
}
