package com.miverex.wso2;

import static org.junit.Assert.*;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.miverex.wso2.api.APIClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {

    /** What reached the listener: "ok" or the error code. */
    static class Result implements JSONObjectRequestListener {
        String outcome;

        public void onResponse(JSONObject response) {
            outcome = "ok";
        }

        public void onError(ANError error) {
            outcome = "" + error.getErrorCode();
        }

        String await() {
            TestSupport.await(() -> outcome != null);
            return outcome;
        }
    }

    @Test
    public void errorsAndRevokedToken() throws Exception {
        TestSupport.signedInPin();
        String token = TestSupport.token();

        Result taken = new Result();
        APIClient.newWiFi(token, "visitor01", "secret99", taken);
        assertEquals("409", taken.await());

        Result revoked = new Result();
        APIClient.revokeToken(token, revoked);
        assertEquals("ok", revoked.await());

        Result after = new Result();
        APIClient.listWiFi(token, after);
        assertEquals("401", after.await());
    }
}
