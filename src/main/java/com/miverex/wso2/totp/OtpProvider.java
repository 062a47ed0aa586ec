package com.miverex.wso2.totp;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Computes 6-digit codes: HOTP (RFC 4226) over the account's secret, with the counter value of
 * the clock's time for TOTP accounts (RFC 6238, 30 s step) or the stored counter for HOTP ones.
 */
public class OtpProvider implements OtpSource {
    private static final long TIME_STEP_SECONDS = 30;

    private final AccountDb accountDb;
    private final TotpClock totpClock;
    private final TotpCounter totpCounter = new TotpCounter(TIME_STEP_SECONDS);

    public OtpProvider(AccountDb accountDb, TotpClock totpClock) {
        this.accountDb = accountDb;
        this.totpClock = totpClock;
    }

    /**
     * For an HOTP account the stored counter is incremented first and the code is for the new
     * value.
     */
    @Override
    public String getNextCode(String accountName) throws OtpSourceException {
        String secret = accountDb.getSecret(accountName);
        AccountDb.Signer signer = secret == null ? null : AccountDb.getSigningOracle(secret);
        if (signer == null) {
            throw new OtpSourceException("No usable secret for " + accountName);
        }
        AccountDb.OtpType type = accountDb.getType(accountName);
        long value;
        if (type == AccountDb.OtpType.HOTP) {
            int counter = accountDb.getCounter(accountName) + 1;
            accountDb.update(accountName, secret, accountName, type, counter);
            value = counter;
        } else {
            value = totpCounter.getValueAtTime(
                    Utilities.millisToSeconds(totpClock.currentTimeMillis()));
        }
        byte[] hash = signer.sign(ByteBuffer.allocate(8).putLong(value).array());
        // Dynamic truncation: the low 4 bits of the last byte pick 4 bytes, top bit cleared.
        int offset = hash[hash.length - 1] & 0xf;
        int truncated = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        return String.format(Locale.US, "%06d", truncated % 1000000);
    }

    @Override
    public TotpCounter getTotpCounter() {
        return totpCounter;
    }

    @Override
    public TotpClock getTotpClock() {
        return totpClock;
    }
}
