/*
 * Tests the OPD claim screens against the test API's seed claims. It checks balances and claim
 * rows for the current and previous year, then the validation and balance checks on a new claim.
 * It also covers submitting that claim, seeing it listed, and adding a bill when no balances could
 * load. reloaded waits for a new adapter instance as the sign that a load has finished. history
 * opens the history screen with a validated-pin extra, and title and row read the latest dialog
 * and the first laid-out row.
 */
package com.miverex.wso2;

import static com.miverex.wso2.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.activities.NewOPDActivity;
import com.miverex.wso2.activities.OPDHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** OPD claims (jobs 15 and 16) against the API stand-in's seed claims (stubs/data/opd.json). */
@RunWith(RobolectricTestRunner.class)
public class OPDTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the list to get a new adapter and returns it. */
    private static ListAdapter reloaded(ListView list, ListAdapter old) {
        // With old null this waits for the first adapter; later it waits for one different from
        // old.
        await(() -> list.getAdapter() != null && list.getAdapter() != old);
        return list.getAdapter();
    }

    private static ActivityController<OPDHistoryActivity> history(String pin) {
        // setup takes the screen to resumed; the controller is returned so a test can pause and
        // restart it.
        return Robolectric.buildActivity(OPDHistoryActivity.class,
                new Intent().putExtra("validated-pin", pin)).setup();
    }

    /** Title of the latest dialog, null when it is not an alert. */
    private static String title() {
        // Uses the alertTitle view of the support AlertDialog; other dialogs have none, hence the
        // null.
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** The first shown row after the list has laid out. */
    private static View row(ListView list) {
        // A ListView has children only after a layout pass, so this waits for one.
        await(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void balancesAndClaimsOfBothYears() throws Exception {
        OPDHistoryActivity a = history(TestSupport.signedInPin()).get();
        ListView list = a.findViewById(R.id.list_opd_history);
        ListAdapter rows = reloaded(list, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_year).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lbl_no_data).getVisibility());
        // Claimed 7,500 is general 4,500 plus spectacles 3,000; remaining is 25,000 − 7,500 =
        // 17,500.
        assertEquals("Rs.25,000.00", text(a, R.id.txt_claimable));
        assertEquals("Rs.7,500.00", text(a, R.id.txt_claimed));
        assertEquals("Rs.4,500.00", text(a, R.id.txt_gen_claimed));
        assertEquals("Rs.3,000.00", text(a, R.id.txt_spect_claimed));
        assertEquals("Rs.17,500.00", text(a, R.id.txt_remaining));
        // Newest claim first.
        assertEquals(2, rows.getCount());
        // getView with no convertView builds the row directly, without the list laying it out.
        View first = rows.getView(0, null, list);
        assertEquals("Description : New lenses", text(first, R.id.description));
        assertEquals("Category : Spectacles", text(first, R.id.category));
        assertEquals("Rs.3,000.00", text(first, R.id.amount));
        assertEquals("Pending", text(first, R.id.status));
        assertEquals("Description : Dental visit", text(rows.getView(1, null, list), R.id.description));

        // Choosing the previous year loads that year's claims into a new adapter.
        a.findViewById(R.id.rad_prev_year).performClick();
        rows = reloaded(list, rows);
        // The rejected claim is listed but not counted.
        assertEquals("Rs.2,200.00", text(a, R.id.txt_claimed));
        assertEquals("Rs.2,200.00", text(a, R.id.txt_gen_claimed));
        assertEquals("Rs.0.00", text(a, R.id.txt_spect_claimed));
        // Only the 2,200 claim counts, giving 25,000 − 2,200 = 22,800 remaining.
        assertEquals("Rs.22,800.00", text(a, R.id.txt_remaining));
        assertEquals(2, rows.getCount());
        first = rows.getView(0, null, list);
        assertEquals("Description : GP consultation", text(first, R.id.description));
        assertEquals("Rejected", text(first, R.id.status));
        assertEquals("Description : Lab tests", text(rows.getView(1, null, list), R.id.description));
    }

    @Test
    public void newClaimIsCheckedSubmittedAndListed() throws Exception {
        ActivityController<OPDHistoryActivity> c = history(TestSupport.signedInPin());
        OPDHistoryActivity a = c.get();
        ListView list = a.findViewById(R.id.list_opd_history);
        ListAdapter rows = reloaded(list, null);
        // Cleared so the next started activity is the one the fab starts.
        shadowOf(a.getApplication()).clearNextStartedActivities();
        a.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Leaving the history screen paused and stopped, as opening another screen would;
        // restarting it later makes it reload.
        c.pause().stop();
        NewOPDActivity n = Robolectric.buildActivity(NewOPDActivity.class, intent).setup().get();
        ListView bills = n.findViewById(R.id.listView);
        // The bills list gets an adapter holding a single blank bill.
        reloaded(bills, null);
        // The new-claim screen shows the same 17,500 remaining as the history screen.
        assertEquals("Rs.17,500.00", text(n, R.id.txt_remaining));
        assertEquals("Rs.7,000.00", text(n, R.id.txt_spect));

        // The blank bill is refused and shows its field errors.
        View submit = n.findViewById(R.id.btn_submit);
        submit.performClick();
        // The blank bill is refused with this title and field errors; the bill date has none
        // because it starts filled.
        assertEquals("Incomplete bill(s)", title());
        View row = row(bills);
        assertEquals("1 - 16 Characters for the description.", ((TextView) row.findViewById(R.id.txt_description)).getError().toString());
        assertEquals("1 - 5 Characters for the Bill reference.", ((TextView) row.findViewById(R.id.txt_bill_ref)).getError().toString());
        assertEquals("Amount should be higher than Rs. 1.00.", ((TextView) row.findViewById(R.id.txt_amount)).getError().toString());
        assertNull(((TextView) row.findViewById(R.id.txt_bill_date)).getError());

        ((TextView) row.findViewById(R.id.txt_description)).setText("Eye test");
        ((TextView) row.findViewById(R.id.txt_bill_ref)).setText("E1");
        ((TextView) row.findViewById(R.id.txt_amount)).setText("20000");
        submit.performClick();
        // 20,000 in the general category exceeds the 17,500 remaining.
        assertEquals("Insufficient OPD Claim balance (For General)", title());
        row = row(bills);
        // The row is fetched again after the dialog; the radio button moves the bill to
        // Spectacles.
        row.findViewById(R.id.rad_spect).performClick();
        ((TextView) row.findViewById(R.id.txt_amount)).setText("8000");
        submit.performClick();
        // 8,000 exceeds the 7,000 available for spectacles.
        assertEquals("Insufficient OPD Claim balance (For Spectacles)", title());

        ((TextView) row(bills).findViewById(R.id.txt_amount)).setText("1200");
        // 1,200 fits both the spectacles and the overall balance, so submission goes ahead.
        submit.performClick();
        await(() -> "Claim submission success!".equals(title()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(n::isFinishing);

        // Restarting and resuming the history screen reloads its list.
        c.restart().resume();
        rows = reloaded(list, rows);
        assertEquals(3, rows.getCount());
        View first = rows.getView(0, null, list);
        assertEquals("Description : Eye test", text(first, R.id.description));
        assertEquals("Category : Spectacles", text(first, R.id.category));
        assertEquals("Pending", text(first, R.id.status));
        // 3,000 + 1,200 = 4,200 for spectacles; 7,500 + 1,200 = 8,700 claimed; 25,000 − 8,700 =
        // 16,300 remaining.
        assertEquals("Rs.4,200.00", text(a, R.id.txt_spect_claimed));
        assertEquals("Rs.8,700.00", text(a, R.id.txt_claimed));
        assertEquals("Rs.16,300.00", text(a, R.id.txt_remaining));
    }

    /** Adding a bill when no balances were loaded (here: not signed in) keeps the screen up. */
    @Test
    public void addWithoutLoadedBalances() throws Exception {
        TestSupport.startServers();
        // Servers are running but there is no sign-in, so the balances never load.
        NewOPDActivity n = Robolectric.buildActivity(NewOPDActivity.class, new Intent()).setup().get();
        n.findViewById(R.id.leave_fab).performClick();
        // The tap adds no bill list, and the screen stays up.
        assertNull(((ListView) n.findViewById(R.id.listView)).getAdapter());
    }
}
