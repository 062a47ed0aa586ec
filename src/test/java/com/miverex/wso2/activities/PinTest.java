/*
 * Robolectric tests of PinActivity: creating a PIN, which takes two matching entries; validating a
 * stored PIN, which allows three tries and keeps the count across recreation; and the size of the
 * keypad buttons. start builds the screen and clears the app-wide list of started activities.
 * enter taps keypad buttons by tag and moves the main looper clock ahead. next reports the screen
 * that was started, together with its PIN extra.
 */
package com.miverex.wso2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.miverex.wso2.TestSupport;
import com.miverex.wso2.uitls.LocalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private static PinActivity start(Intent intent) {
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        shadowOf(pin.getApplication()).clearNextStartedActivities();
        return pin;
    }

    /** Taps the keypad buttons (tags "0".."9"), then lets the delayed submit run. */
    private static void enter(Activity pin, String digits) {
        for (char c : digits.toCharArray()) {
            pin.findViewById(android.R.id.content).findViewWithTag(String.valueOf(c)).performClick();
        }
        // The submit after the last digit is delayed, so the clock is moved 200 ms forward for it
        // to run. These tests need that delay to be at most 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String next(Activity pin) {
        Intent next = shadowOf(pin).getNextStartedActivity();
        // A missing PIN extra appears as "null" in the result.
        return next == null ? null : next.getComponent().getClassName() + " " + next.getStringExtra("PIN");
    }

    @Test
    public void createVerifiesAndStoresToken() throws Exception {
        TestSupport.startServers();
        // With a TOKEN extra and no PinType extra the screen creates a PIN, as this test shows.
        PinActivity pin = start(new Intent().putExtra("TOKEN", "session-1"));
        enter(pin, "1234");
        // The second entry does not match the first, so no screen opens and the next two entries
        // start a new pair.
        enter(pin, "5678");
        assertNull(next(pin));
        enter(pin, "1111");
        assertNull(next(pin));
        enter(pin, "1111");
        assertEquals(HomeActivity.class.getName() + " 1111", next(pin));
        // The session token is now stored under the new PIN.
        assertEquals("session-1", LocalDataManager.getLoginToken("1111"));
    }

    @Test
    public void validateAllowsThreeTries() throws Exception {
        TestSupport.startServers();
        // Stores a token under PIN 2580, which is the PIN validation checks against.
        LocalDataManager.saveLoginToken("session-1", "2580");
        Intent validate = new Intent().putExtra(PinType.class.getName(), PinType.VALIDATE);

        PinActivity pin = start(validate);
        enter(pin, "1111");
        enter(pin, "2222");
        assertNull(next(pin));
        enter(pin, "2580");
        // The third try is still allowed after two wrong ones.
        assertEquals(HomeActivity.class.getName() + " 2580", next(pin));

        // A recreated screen (e.g. rotated) keeps the wrong tries.
        ActivityController<PinActivity> c = Robolectric.buildActivity(PinActivity.class, validate).setup();
        enter(c.get(), "1111");
        enter(c.get(), "2222");
        // The recreated screen still counts the two wrong tries, so the next wrong entry is the
        // third.
        pin = c.recreate().get();
        enter(pin, "3333");
        assertEquals(LoginActivity.class.getName() + " null", next(pin));
        // After three failures the screen opens Login, sets result code 204 and finishes.
        assertEquals(204, shadowOf(pin).getResultCode());
        assertTrue(pin.isFinishing());
    }

    /** A keypad button is as wide as it is high, the smaller of the sizes the parent offers. */
    @Test
    public void keypadButtonsAreSquare() throws Exception {
        TestSupport.startServers();
        View key = start(new Intent()).findViewById(android.R.id.content).findViewWithTag("5");
        // The parent offers exactly 100 wide and at most 500 high. The smaller size, 100, is used
        // for both sides.
        key.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(100, key.getMeasuredWidth());
        assertEquals(100, key.getMeasuredHeight());
    }
}
