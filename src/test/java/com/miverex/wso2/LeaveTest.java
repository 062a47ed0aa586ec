/*
 * Drives the leaves screen and the new-leave form under Robolectric against the servers
 * TestSupport runs, checking rows, the summary panel, cancelling and submitting. Each test starts
 * from a history controller built in the before method with a signed-in pin, so both tests first
 * see the same three leaves. Helpers read the views: listed waits for a given row count, row
 * builds an adapter view, alert and ok read and accept the newest alert, and pick sets and
 * confirms a date picker. The submit test runs the history lifecycle back to resume so its two new
 * leaves are listed on top.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.activities.LeaveHistoryActivity;
import com.miverex.wso2.activities.NewLeaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Jobs 17 (leaves listed with the summary, cancel) and 18 (new leave from the leaves FAB). */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /**
     * Kept as a controller rather than just the activity, so the submit test can run it through
     * pause, stop, restart and resume to reload the list.
     */
    private ActivityController<LeaveHistoryActivity> history;

    /** Signed in, the leaves screen opened with "validated-pin" as Home's more grid does. */
    @Before
    public void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaveHistoryActivity.class)
                .putExtra("validated-pin", TestSupport.signedInPin());
        history = Robolectric.buildActivity(LeaveHistoryActivity.class, intent).setup();
    }

    /**
     * Waits until the adapter exists and reports exactly count rows, so a caller after a cancel or
     * a submission sees the reloaded list; listed(2) after the cancel passes only once the row is
     * gone.
     */
    private ListView listed(int count) {
        ListView list = history.get().findViewById(R.id.leaveList);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Builds the row straight from the adapter with no view to reuse, so a row can be read even if
     * the list has not laid it out.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static String shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /** The message of the latest dialog, once it is an alert (progress dialogs are not). */
    private static String alert() {
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button's handler posted, so the next dialog or
        // list change is in place before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(LocalDate d) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 while LocalDate counts from 1, so a March date is
        // set as month 2.
        dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean bold(View row) {
        Typeface t = ((TextView) row.findViewById(R.id.value)).getTypeface();
        // A null typeface counts as not bold, so a row left on the default font reads as plain.
        return t != null && t.getStyle() == Typeface.BOLD;
    }

    private static String day(LocalDate d) {
        // The same date format the list rows show after "From : ", "To : " and "Date : ".
        return DateTimeFormatter.ofPattern("EEE, dd MMMM yyyy").format(d);
    }

    @Test
    public void listsWithSummaryAndCancels() {
        ListView list = listed(3);
        LinearLayout summary = history.get().findViewById(R.id.summaryLayout);
        // Seven summary rows: Paternity sits at index 3 and Total last at index 6, and Total is
        // bold while Paternity is not.
        assertEquals(7, summary.getChildCount());
        View paternity = summary.getChildAt(3), total = summary.getChildAt(6);
        assertEquals("Paternity Leave 0.0 Days", text(paternity, R.id.key) + " " + text(paternity, R.id.value));
        assertEquals("Total", text(total, R.id.key));
        assertTrue(bold(total) && !bold(paternity));

        // Newest first: the coming annual leave (cancellable), a past half day, a past sick day.
        View annual = row(list, 0), half = row(list, 1), sick = row(list, 2);
        assertEquals("Annual Leave/PTO 3.0 Days shown shown", text(annual, R.id.description) + " "
                + text(annual, R.id.amount) + " " + shown(annual, R.id.bill_date) + " " + shown(annual, R.id.btn_cancel));
        // A leave over several days shows "From : " here with its end date in bill_date; a one-day
        // leave shows "Date : " with bill_date hidden. Amounts of 0.5 and 1.0 read "Day", 3.0
        // reads "Days".
        assertTrue(text(annual, R.id.claimed_date).startsWith("From : "));
        assertEquals("Casual Leave 0.5 Day hidden", text(half, R.id.description) + " "
                + text(half, R.id.amount) + " " + shown(half, R.id.btn_cancel));
        assertEquals("Sick Leave 1.0 Day hidden hidden", text(sick, R.id.description) + " "
                + text(sick, R.id.amount) + " " + shown(sick, R.id.bill_date) + " " + shown(sick, R.id.btn_cancel));
        assertTrue(text(sick, R.id.claimed_date).startsWith("Date : "));

        // Only the coming annual leave shows its cancel button; after confirming, the list reloads
        // to two rows with the half day first.
        annual.findViewById(R.id.btn_cancel).performClick();
        assertEquals("Do you really want to cancel this leave?", alert());
        ok();
        assertEquals("Casual Leave", text(row(listed(2), 0), R.id.description));
    }

    /** A form opened from the FAB's intent, once it has the previous copy e-mails. */
    private static NewLeaveActivity form(Intent intent) {
        NewLeaveActivity form = Robolectric.buildActivity(NewLeaveActivity.class, intent).setup().get();
        TestSupport.await(form.findViewById(R.id.btn_load_emails)::isEnabled);
        return form;
    }

    /** The day count once calculated. */
    private static String count(Activity form) {
        TestSupport.await(() -> ((TextView) form.findViewById(R.id.leave_count_label)).length() > 0);
        return text(form, R.id.leave_count_label);
    }

    /** Submits and confirms; returns the answer's message, its OK pressed. */
    private static String submit(Activity form) {
        form.findViewById(R.id.btn_submit_leave).performClick();
        assertEquals("Do you really want to submit this leave?", alert());
        // The confirmation is held so the wait below can tell the answer alert from it, since
        // alert() alone would accept the confirmation while it is still the latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ok();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != confirm);
        String answer = alert();
        ok();
        return answer;
    }

    @Test
    public void submitsLeavesFromTheFab() {
        listed(3);
        Activity app = history.get();
        shadowOf(app.getApplication()).clearNextStartedActivities();
        app.findViewById(R.id.leave_fab).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // with(MONDAY) moves to the Monday of that ISO week, six weeks ahead so every picked date
        // lies in the future; minusDays(2) from it is the Saturday before, and plusDays(7) the
        // next Monday.
        LocalDate monday = LocalDate.now().plusWeeks(6).with(DayOfWeek.MONDAY);
        String copy = "kasun.jayasinghe@mail.example,nuwan.silva@mail.example,dilini.fernando@mail.example";

        // One day: the previous copy e-mails added once to the one typed; a Saturday is refused.
        NewLeaveActivity form = form(intent);
        TextView emails = form.findViewById(R.id.copy_email_edit_txt);
        emails.setText("kasun.jayasinghe@mail.example");
        // Pressing load twice still leaves the typed address once, at the front, followed by the
        // other two, so the loaded list is merged into the field without duplicates.
        form.findViewById(R.id.btn_load_emails).performClick();
        form.findViewById(R.id.btn_load_emails).performClick();
        assertEquals(copy, emails.getText().toString());
        // fromOnClick is called directly with a null view; it opens the date picker that pick then
        // reads as the latest dialog.
        form.fromOnClick(null);
        pick(monday.minusDays(2));
        assertEquals("This leave request doesn't contain any working days", count(form));
        // The confirmation is still shown, but the answer alert carries a refusal and the form
        // stays open.
        assertEquals("Please check your parameters and try again.", submit(form));
        assertFalse(form.isFinishing());
        form.fromOnClick(null);
        pick(monday);
        assertEquals("This leave request contains 1.0 working day", count(form));
        // A success answer has an empty message, and accepting it closes the form.
        assertEquals("", submit(form));
        assertTrue(form.isFinishing());

        // Several days: one date is refused, then a range over a weekend; the copy e-mails are the last sent.
        form = form(intent);
        form.findViewById(R.id.btn_load_emails).performClick();
        assertEquals(copy, text(form, R.id.copy_email_edit_txt));
        form.findViewById(R.id.annual).performClick();
        form.findViewById(R.id.multiple_days).performClick();
        // Waits for the count left over from the single-day mode before picking dates; after only
        // a from date the label must then read empty.
        count(form);
        form.fromOnClick(null);
        pick(monday.plusDays(1));
        assertEquals("", text(form, R.id.leave_count_label));
        // With only the from date set, submitting stops before the confirmation: the first alert
        // is the missing-range message.
        form.findViewById(R.id.btn_submit_leave).performClick();
        assertEquals("You have not selected a date range while submitting a leave request for multiple days.", alert());
        ok();
        form.toOnClick(null);
        pick(monday.plusDays(7));
        // Tuesday through the following Monday is seven days; dropping Saturday and Sunday leaves
        // 5.0 working days.
        assertEquals("This leave request contains 5.0 working days", count(form));
        assertEquals("", submit(form));
        assertTrue(form.isFinishing());

        // Back on the list, newest first.
        history.pause().stop().restart().start().resume();
        ListView list = listed(5);
        View several = row(list, 0), one = row(list, 1);
        assertEquals("Annual Leave/PTO 5.0 Days From : " + day(monday.plusDays(1)) + " To : " + day(monday.plusDays(7)),
                text(several, R.id.description) + " " + text(several, R.id.amount) + " " + text(several, R.id.claimed_date)
                        + " " + text(several, R.id.bill_date));
        assertEquals("Casual Leave 1.0 Day Date : " + day(monday), text(one, R.id.description) + " "
                + text(one, R.id.amount) + " " + text(one, R.id.claimed_date));
    }
}
