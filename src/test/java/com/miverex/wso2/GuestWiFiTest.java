/*
 * Drives the guest Wi-Fi screen, opened with a validated-pin extra as Home's more grid opens it,
 * against the test servers. It checks that seed accounts are listed, that creating an account
 * shows its credentials, and that rows are deleted from the context menu and by a swipe. It also
 * covers the server refusing a taken name or a delete, and a blank field. open rebuilds the
 * activity and rebinds list, shown reads the adapter, and awaitShown and dialog poll until the
 * screen matches.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.activities.WiFiContainerActivity;
import com.miverex.wso2.api.APIClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 12: guest Wi-Fi accounts, opened as Home's more grid does. */
@RunWith(RobolectricTestRunner.class)
public class GuestWiFiTest {

    /**
     * open replaces both fields, so each test calls it before any helper that reads them.
     */
    private WiFiContainerActivity activity;
    private ListView list;

    private void open(String pin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiFiContainerActivity.class)
                .putExtra("validated-pin", pin);
        activity = Robolectric.buildActivity(WiFiContainerActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.guestWiFiList);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // With no adapter yet the result is empty, shown as "[]"; the adapter is checked again on
        // every pass.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private void awaitShown(String expected) {
        // The expected value is List.toString form such as "[visitor01, vendor-demo]", so order
        // matters as well as content.
        TestSupport.await(() -> shown().toString().equals(expected));
    }

    private void create(String name, String password) {
        ((TextView) activity.findViewById(R.id.userNameTextField)).setText(name);
        ((TextView) activity.findViewById(R.id.passwordTextField)).setText(password);
        // The outcome, success or refusal, comes back as a dialog that the caller waits for with
        // dialog.
        activity.findViewById(R.id.createWiFiButton).performClick();
    }

    /** Waits for a dialog with this title and returns its message. */
    private String dialog(String title) {
        TestSupport.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The title comes from the alertTitle view, so only alert dialogs can match.
            return d != null && d.isShowing() && title.equals(text(d, R.id.alertTitle));
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // Dismissing it clears isShowing, so a later wait for the same title cannot match this old
        // dialog.
        d.dismiss();
        return text(d, android.R.id.message);
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void swipe(int position, float fraction) {
        // Idling first runs any pending layout, so the row's bounds are current.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        // The drag starts at 90% of the row width, across its vertical centre.
        float x = row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Negative fractions drag left in two equal steps; on a 400 px row, -0.3 moves the finger
        // 360 → 300 → 240.
        float[] xs = {x, x + row.getWidth() * fraction / 2, x + row.getWidth() * fraction};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void listsCreatesAndDeletes() throws Exception {
        String pin = TestSupport.signedInPin();
        open(pin);
        // The two seed accounts, in the server's order.
        awaitShown("[visitor01, vendor-demo]");

        create("guest-7", "pass7");
        // The success dialog's message carries the new username and password.
        assertEquals("Username: guest-7\nPassword: pass7", dialog("New guest WiFi account created."));
        awaitShown("[visitor01, vendor-demo, guest-7]");
        // The name field is cleared after success.
        assertEquals("", ((TextView) activity.findViewById(R.id.userNameTextField)).getText().toString());

        // The first row's context menu (what a long press opens), then its "Delete".
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        awaitShown("[vendor-demo, guest-7]");

        // A swipe left past a fifth of the row counts as far left: delete.
        swipe(1, -0.3f);
        // No wait here: the row is gone at once, before any server reply.
        assertEquals("[vendor-demo]", shown().toString());
        // The screen is left (its fragment gone) before the answer comes.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow removes the fragment synchronously, so the delete's reply arrives with no
        // fragment on screen.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.wifi_container)).commitNow();
        // Rows go before the server answers: a new screen shows what the server kept.
        open(pin);
        // A fresh screen shows the server's list, confirming the delete went through after the
        // fragment was gone.
        awaitShown("[vendor-demo]");

        // Deleted meanwhile elsewhere: the server refuses, the banner shows, the list is fetched again.
        NotificationsTest.call(l -> APIClient.deleteWiFi(TestSupport.token(), "vendor-demo", l));
        swipe(0, -0.3f);
        // The banner is found by its "alerter" tag on the window's decor view.
        TestSupport.await(() -> activity.getWindow().getDecorView().findViewWithTag("alerter") != null);
        awaitShown("[]");
    }

    @Test
    public void refusesTakenNameAndEmptyField() throws Exception {
        open(TestSupport.signedInPin());
        awaitShown("[visitor01, vendor-demo]");

        create("visitor01", "other");
        assertEquals("Username already exists, Please try again with different Username.",
                dialog("Failed to create new guest WiFi account!"));
        assertEquals("", ((TextView) activity.findViewById(R.id.passwordTextField)).getText().toString());

        create("guest-8", "");
        // A blank password gets a different dialog title from the taken-name case.
        assertEquals("Please enter valid username and password", dialog("Invalid Username/Password"));
    }
}
