/*
 * Drives the authenticator tab and its add screen under Robolectric. Accounts are added by a typed
 * Base32 key and by scan results that are fed back as activity results. A code is checked against
 * one computed here with RFC 6238, then copied and deleted through both the long-press menu and a
 * swipe. Both tests read and change the account database through TOTPHelper. menu, text and touch
 * replay taps on menu entries, reads of row fields and finger drags, and code computes the
 * expected six-digit value.
 */
package com.miverex.wso2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.miverex.wso2.activities.AddTOTPActivity;
import com.miverex.wso2.activities.CaptureActivityPortrait;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.totp.Base32String;
import com.miverex.wso2.totp.CountdownIndicator;
import com.miverex.wso2.totp.TOTPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Job 7: the authenticator tab of Home, its menu, AddTOTPActivity and the scanner. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    /**
     * An otpauth TOTP URI with an issuer and an account label; the tests expect the app to show it
     * as the issuer followed by the account in parentheses.
     */
    static final String SCAN = "otpauth://totp/Miverex:nuwan?secret=JBFHX9CSUMMI2IFV&issuer=Miverex";

    @Test
    public void addByKeyAndQrShowCodesCopyAndDelete() throws Exception {
        // The servers must be running before signIn, which returns the intent that Home is built
        // with.
        TestSupport.startServers();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, TestSupport.signIn()).setup();
        HomeActivity home = c.get();
        ShadowActivity sh = shadowOf(home);
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(1).select();
        // Selecting tab 1 creates the authenticator fragment, so its list only exists after this
        // wait.
        TestSupport.await(() -> home.findViewById(R.id.totp_list) != null);
        menu(home, R.id.totp_fragment_menu_add_account);
        // Robolectric only records the started intent, so the add screen is built by hand from it.
        Intent add = sh.getNextStartedActivity();
        assertEquals(AddTOTPActivity.class.getName(), add.getComponent().getClassName());
        AddTOTPActivity a = Robolectric.buildActivity(AddTOTPActivity.class, add).setup().get();
        ((TextView) a.findViewById(R.id.editTextAccName)).setText("amara");
        // RFC 6238's key "12345678901234567890", typed with a 0 for an O
        ((TextView) a.findViewById(R.id.editTextKey)).setText("GEZDGNBVGY3TQ0JQGEZDGNBVGY3TQOJQ");
        // A valid name and key finish the add screen; a refused key leaves it open, as the second
        // test shows.
        a.findViewById(R.id.saveButton).performClick();
        assertTrue(a.isFinishing());
        // t0 and t1 bracket the moment the code is shown, so a 30-second step boundary between
        // them is tolerated by accepting either step's code.
        long t0 = System.currentTimeMillis() / 1000;
        // Cycling Home back to resumed has the tab reread the database, as returning from the add
        // screen would.
        c.pause().stop().restart().start().resume();
        ListView list = home.findViewById(R.id.totp_list);
        TestSupport.await(() -> list.getChildCount() == 1);
        String pin = text(list, 0, R.id.pin_value);
        long t1 = System.currentTimeMillis() / 1000;
        assertTrue(pin, pin.equals(code(t0)) || pin.equals(code(t1)));
        assertEquals("amara", text(list, 0, R.id.current_user));

        // the countdown moves
        Field phase = CountdownIndicator.class.getDeclaredField("phase");
        // phase is a private field of CountdownIndicator, so it is read by reflection from the
        // row's countdown view.
        phase.setAccessible(true);
        double[] p = new double[2];
        for (int i = 0; i < 2; i++) {
            Thread.sleep(20);
            // Advancing the main looper 100 ms runs the indicator's pending updates; the later
            // sample must differ from the first and lie in (0, 1].
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            p[i] = phase.getDouble(list.getChildAt(0).findViewById(R.id.countdown_icon));
        }
        assertTrue(p[0] + " " + p[1], p[1] > 0 && p[1] <= 1 && p[1] != p[0]);

        // by QR: the camera permission, the scanner and its result
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(home, R.id.totp_fragment_menu_add_account_qr);
        ShadowActivity.IntentForResult scan = sh.getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        // The test expects this static flag to be cleared while the scanner is open and set again
        // once its result arrives.
        assertFalse(HomeActivity.shouldFinishOnPause);
        // The result carries the scanned text in the SCAN_RESULT extra, the form the zxing scanner
        // returns it in.
        sh.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", SCAN));
        assertTrue(HomeActivity.shouldFinishOnPause);
        TestSupport.await(() -> list.getChildCount() == 2);
        assertEquals("Miverex (nuwan)", text(list, 1, R.id.current_user));

        // context menu: copy (the code shown now), then delete
        pin = text(list, 0, R.id.pin_value);
        // A long press opens the row's context menu; item 0 copies and item 1 deletes.
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clip = home.getSystemService(ClipboardManager.class);
        // The row shows the code as two groups of three digits with a space between them; the
        // clipboard gets the six digits with no space.
        assertEquals(pin.replace(" ", ""), clip.getPrimaryClip().getItemAt(0).getText().toString());
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TestSupport.await(() -> list.getChildCount() == 1);
        assertEquals("Miverex (nuwan)", text(list, 0, R.id.current_user));

        // swipe menu: drag the row left, tap its Delete
        View row = list.getChildAt(0);
        // The vertical centre of the only remaining row, so that every touch below lands on it.
        float y = row.getTop() + row.getHeight() / 2f;
        // Down at x 300 and moves through 200 to 100 drag the row 200 px left to open its swipe
        // menu; the later tap at 300 lands on the revealed Delete.
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 200, y);
        touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_UP, 300, y);
        TestSupport.await(() -> list.getVisibility() == View.GONE);
        // getNames fills the given list and returns a count; 0 shows the database is empty as well
        // as the list being hidden.
        assertEquals(0, TOTPHelper.getAccountDb().getNames(new ArrayList<>()));

        // codes that are not otpauth URIs (plain text, a Wi-Fi code) add nothing
        for (String other : new String[] {"hello", "WIFI:S:guest;T:WPA;P:pass;;"}) {
            menu(home, R.id.totp_fragment_menu_add_account_qr);
            // Each scan goes through the same result path as a real scan; neither text is an
            // otpauth URI, so the list stays hidden.
            sh.receiveResult(sh.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", other));
        }
        assertEquals(View.GONE, list.getVisibility());

        // an otpauth://hotp scan: listed with the HOTP code (RFC 4226) for the counter after 5
        menu(home, R.id.totp_fragment_menu_add_account_qr);
        // The URI gives counter 5, but the expected code is the one for counter 6, so the counter
        // is advanced once before a code is shown.
        sh.receiveResult(sh.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "otpauth://hotp/Jenkins:ops?secret=ONOZD4GJDXTJP2LM&issuer=Jenkins&counter=5"));
        TestSupport.await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Jenkins (ops)", text(list, 0, R.id.current_user));
        assertEquals("192 763", text(list, 0, R.id.pin_value)); // key "secret exa", counter 6
    }

    @Test
    public void addScreenChecksKeyAndTakesScan() throws Exception {
        // Built without an intent, so the screen runs apart from Home.
        AddTOTPActivity a = Robolectric.buildActivity(AddTOTPActivity.class).setup().get();
        TextView name = a.findViewById(R.id.editTextAccName), key = a.findViewById(R.id.editTextKey);
        name.setText("kasun");
        key.setText("ABCDEFGHIJKLMNO"); // 9 bytes: one short of 10
        // The handler is called directly with a null view; a short key sets its error on the key
        // field and does not save.
        a.saveButtonTapped(null);
        assertEquals(a.getString(R.string.enter_key_too_short), key.getError());
        // Sixteen characters make 10 bytes, so the length passes, and the 8, which lies outside
        // the Base32 alphabet A–Z and 2–7, is refused instead.
        key.setText("ABCDEFGH8JKLMNOP");
        a.saveButtonTapped(null);
        assertEquals(a.getString(R.string.enter_key_illegal_char), key.getError());
        assertFalse(a.isFinishing());
        // a key as services show it: any case, spaced and hyphenated
        assertEquals("foobar", new String(Base32String.decode("mzxw 6ytb-oi"), "US-ASCII"));

        a.findViewById(R.id.scanQRButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The add screen starts the portrait scanner with IntentIntegrator's request code, which
        // its result handling matches.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", SCAN));
        // The scan fills the name field with the issuer-and-account name that the URI yields.
        assertEquals("Miverex (nuwan)", name.getText().toString());
        a.saveButtonTapped(null);
        assertTrue(a.isFinishing());
        // Saving stores the URI's secret as scanned, under the filled-in name.
        assertEquals("JBFHX9CSUMMI2IFV", TOTPHelper.getAccountDb().getSecret("Miverex (nuwan)"));
    }

    static void menu(HomeActivity home, int id) {
        // Hands Home's menu callback the item from the shadow options menu, as a tap on that entry
        // would.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(home).getOptionsMenu().findItem(id));
    }

    static String text(ListView list, int row, int id) {
        // row is an index among the laid-out children, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void touch(ListView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; idling the looper after each event runs whatever
        // the list posted in response.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RFC 6238 with HMAC-SHA1, 30-second steps and the 20-byte ASCII key, for comparison with the
     * pin the app shows.
     */
    static String code(long seconds) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(), "HmacSHA1"));
        // The counter is seconds / 30 written as an 8-byte big-endian long; 59 s and 60 s fall
        // into steps 1 and 2.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / 30).array());
        // Dynamic truncation: the low 4 bits of the last of the 20 HMAC bytes choose where 4 bytes
        // are read; with 10 they are bytes 10–13. The sign bit is cleared, and mod 1,000,000 keeps
        // six digits.
        int v = (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1000000;
        // Each half is zero-padded to three digits, so 7081 becomes "007 081", matching the row's
        // format.
        return String.format("%03d %03d", v / 1000, v % 1000);
    }
}
