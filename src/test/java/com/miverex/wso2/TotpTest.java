package com.miverex.wso2;

import static org.junit.Assert.*;

import com.miverex.wso2.totp.AccountDb;
import com.miverex.wso2.totp.Base32String;
import com.miverex.wso2.totp.OtpProvider;
import com.miverex.wso2.totp.OtpSourceException;
import com.miverex.wso2.totp.TOTPHelper;
import com.miverex.wso2.totp.TotpClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules job 7 rests on: RFC 6238 codes (SHA-1, 6 digits) and RFC 4648 Base32. */
@RunWith(RobolectricTestRunner.class)
public class TotpTest {

    @Test
    public void rfc6238Sha1Vectors() throws Exception {
        AccountDb db = TOTPHelper.getAccountDb();
        db.update("rfc", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "rfc", AccountDb.OtpType.TOTP, 0);
        long[] now = {0};
        OtpProvider otp = new OtpProvider(db, new TotpClock() {
            @Override
            public long currentTimeMillis() {
                return now[0];
            }
        });
        long[] times = {59, 1111111109, 1111111111, 1234567890, 2000000000, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < times.length; i++) {
            now[0] = times[i] * 1000;
            assertEquals(codes[i], otp.getNextCode("rfc"));
        }
        assertNull(AccountDb.getSigningOracle("MZXW1"));
        try {
            otp.getNextCode("nobody");
            fail();
        } catch (OtpSourceException expected) {
        }
    }

    @Test
    public void base32Rfc4648() throws Exception {
        String[][] vectors = {{"", ""}, {"MY======", "f"}, {"MZXQ====", "fo"}, {"MZXW6===", "foo"},
                {"MZXW6YQ=", "foob"}, {"MZXW6YTB", "fooba"}, {"MZXW6YTBOI======", "foobar"},
                {"mzxw 6ytb-oi", "foobar"}};
        for (String[] v : vectors) {
            assertEquals(v[1], new String(Base32String.decode(v[0]), "US-ASCII"));
        }
        for (String bad : new String[] {"MZXW1", "MZXW8YTB", "MZ=XW6"}) {
            try {
                Base32String.decode(bad);
                fail(bad);
            } catch (Base32String.DecodingException expected) {
            }
        }
    }
}
