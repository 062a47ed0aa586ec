package com.miverex.wso2.totp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticator's accounts (name, Base32 secret, HOTP counter, OTP type), kept in SQLite.
 */
public class AccountDb {
    public static final int DEFAULT_HOTP_COUNTER = 0;

    private static final String TABLE = "accounts";
    private static final String NAME = "name";
    private static final String SECRET = "secret";
    private static final String COUNTER = "counter";
    private static final String TYPE = "type";

    /** Stored by ordinal: TOTP is 0, HOTP is 1. */
    public enum OtpType {
        TOTP, HOTP
    }

    /** Signs data with the HMAC-SHA1 key of one account. */
    public interface Signer {
        byte[] sign(byte[] data);
    }

    private final SQLiteOpenHelper helper;

    public AccountDb(Context context) {
        helper = new SQLiteOpenHelper(context, "accounts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, "
                        + NAME + " TEXT NOT NULL UNIQUE, " + SECRET + " TEXT NOT NULL, "
                        + COUNTER + " INTEGER DEFAULT " + DEFAULT_HOTP_COUNTER + ", "
                        + TYPE + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Adds the account names, oldest first, to result and returns how many there are.
     */
    public int getNames(List<String> result) {
        Cursor cursor = helper.getReadableDatabase()
                .query(TABLE, new String[] {NAME}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Returns null when there is no such account. */
    public String getSecret(String name) {
        return getValue(name, SECRET);
    }

    /** Returns DEFAULT_HOTP_COUNTER when there is no such account. */
    public int getCounter(String name) {
        String value = getValue(name, COUNTER);
        return value == null ? DEFAULT_HOTP_COUNTER : Integer.parseInt(value);
    }

    /** Returns null when there is no such account. */
    public OtpType getType(String name) {
        String value = getValue(name, TYPE);
        return value == null ? null : OtpType.values()[Integer.parseInt(value)];
    }

    /**
     * Stores the account under newName in place of the one named oldName, or adds it when there
     * is none.
     */
    public void update(String oldName, String secret, String newName, OtpType type,
            Integer counter) {
        ContentValues values = new ContentValues();
        values.put(NAME, newName);
        values.put(SECRET, secret);
        values.put(TYPE, type.ordinal());
        values.put(COUNTER, counter);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.update(TABLE, values, NAME + " = ?", new String[] {oldName}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public void delete(String name) {
        helper.getWritableDatabase().delete(TABLE, NAME + " = ?", new String[] {name});
    }

    /**
     * Returns an HMAC-SHA1 signer keyed with the Base32-decoded secret, or null when the secret
     * does not decode to a key.
     */
    public static Signer getSigningOracle(String secret) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base32String.decode(secret), "HmacSHA1"));
            return new Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException | GeneralSecurityException
                | IllegalArgumentException e) {
            // IllegalArgumentException: the secret decodes to an empty key.
            return null;
        }
    }

    private String getValue(String name, String column) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {column},
                NAME + " = ?", new String[] {name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
