/*
 * Tests Home under Robolectric against the servers TestSupport starts. It covers feed filtering
 * and swipe-to-read, with read state confirmed on the API, recovery from a revoked token through
 * the login flow, and the first-run tips dialog with the help screen. It also covers the more
 * grid's server-chosen entries and re-registration of a refreshed push token. home() signs in,
 * sets the tips flag, and waits for the first feed load. homeIntent keeps that sign-in for
 * building later Home instances, and tap, swipeLeft and unreadOnServer drive dialog buttons, row
 * swipes and a direct API query.
 */
package com.miverex.wso2;

import static com.miverex.wso2.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.activities.*;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.api.RegistrationService;
import com.miverex.wso2.models.Feed;
import com.miverex.wso2.models.MoreMenu;
import com.miverex.wso2.uitls.LocalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by home(); firstRunTipsShowOnce builds further Home instances from it with the same
     * sign-in.
     */
    private static Intent homeIntent;

    /** Signs in and opens Home on the feed; waits for its first load. */
    private static HomeActivity home(boolean tipsShown) throws Exception {
        TestSupport.startServers();
        homeIntent = TestSupport.signIn();
        // true keeps the first-run tips dialog from showing; false lets Home show it.
        LocalDataManager.saveDidShowHelp(tipsShown);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        ListView list = home.findViewById(R.id.feedListView);
        // The adapter is only set once the feed's first load has finished.
        await(() -> list.getAdapter() != null);
        return home;
    }

    /** Taps a dialog's button; the dialog hands the tap on through the main looper. */
    private static void tap(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Feed item(ListView list, int position) {
        // position is an adapter position, not an index among visible children.
        return (Feed) list.getAdapter().getItem(position);
    }

    /** A finger dragged from the right of the row to its left, on the list. */
    private static void swipeLeft(ListView list, int position) {
        // getChildAt takes an index among visible children, hence the first visible position is
        // subtracted.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // From 90% to 10% of the width in a single move 20 ms after the down; on a 500 px row the
        // finger goes 450 → 50.
        float y = row.getTop() + row.getHeight() / 2f, from = row.getWidth() * 0.9f, to = row.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Whether the API lists the title among the user's unread notifications. */
    private static boolean unreadOnServer(String title) throws Exception {
        // Asks the API directly with the same token for up to 100 unread items over 1000 days,
        // wide enough to include every seed item.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.api.url()
                + "feed/feed?start=0&size=100&days=1000&unreadOnly=true").openConnection();
        c.setRequestProperty("Authorization", TestSupport.token());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body one token, which is searched for the title as
            // plain text.
            return s.useDelimiter("\\A").next().contains(title);
        }
    }

    @Test
    public void feedFiltersAndSwipeMarksRead() throws Exception {
        // The API posts its first seed item 2 h before it starts; rows show it in the device's zone.
        SimpleDateFormat shownAs = new SimpleDateFormat("'Posted on 'MMM dd, yyyy 'at' hh.mm a");
        // before and after format the expected time on both sides of the load, so a minute that
        // turns during it is tolerated.
        String before = shownAs.format(new Date(System.currentTimeMillis() - 2 * 3600_000L));
        HomeActivity home = home(true);
        String after = shownAs.format(new Date(System.currentTimeMillis() - 2 * 3600_000L));
        ListView list = home.findViewById(R.id.feedListView);
        Switch unread = home.findViewById(R.id.unreadSwitch);
        // Defaults: unread only, past month (the oldest seed item is 50 days old).
        assertTrue(unread.isChecked());
        // Five of the seed items are unread and within the past month.
        assertEquals(5, list.getCount());
        assertEquals("Welcome to the staff app", item(list, 0).getTitle());
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.feed_cell_meta)).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        home.findViewById(R.id.durationButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the Everything item, as tapping it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_everything));
        // Everything adds the 50-day-old item as the sixth row.
        await(() -> list.getCount() == 6);
        assertEquals("Holiday schedule", item(list, 5).getTitle());

        // Unread only: the swiped item leaves the list, and the API has it read.
        swipeLeft(list, 0);
        // The row leaves at once; the server's read state is polled below.
        assertEquals(5, list.getCount());
        assertEquals("Town hall on Friday", item(list, 0).getTitle());
        await(() -> {
            // The lambda cannot throw checked exceptions, so a failed request becomes an
            // AssertionError.
            try {
                return !unreadOnServer("Welcome to the staff app");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Everything: the read item is back, read; a swipe marks the next one read in place.
        unread.setChecked(false);
        await(() -> list.getCount() == 6);
        // getHasRead is 1 for read and 0 for unread.
        assertEquals(1, item(list, 0).getHasRead());
        assertEquals(0, item(list, 1).getHasRead());
        swipeLeft(list, 1);
        assertEquals(6, list.getCount());
        assertEquals(1, item(list, 1).getHasRead());
        // Swiping a row that is already read leaves the count unchanged.
        swipeLeft(list, 0); // already read: no action
        assertEquals(6, list.getCount());

        unread.setChecked(true);
        // Unread only again: six items less the two marked read leave 4.
        await(() -> list.getCount() == 4);
        assertEquals("Deal won: Example Retail", item(list, 0).getTitle());
    }

    @Test
    public void expiredSessionSignsInAgainAndReloads() throws Exception {
        HomeActivity home = home(true);
        ListView list = home.findViewById(R.id.feedListView);
        // Revokes the current token on the server, so the next feed request gets a 401.
        NotificationsTest.call(l -> APIClient.revokeToken(TestSupport.token(), l));

        // Pull to refresh gets a 401: the auth dialog's OK signs in again.
        ListAdapter before = list.getAdapter();
        // The refresh listener sits in the private field mListener; calling it acts like a pull to
        // refresh.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(home.findViewById(R.id.swiperefresh), "mListener");
        refresh.onRefresh();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cleared so the next started activity is the one the dialog's OK starts.
        shadowOf(home.getApplication()).clearNextStartedActivities();
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ShadowActivity shadow = shadowOf(login);
        // With a calling activity set, login finishes with a result code for Home to receive.
        shadow.setCallingActivity(new ComponentName(home, HomeActivity.class));
        login.loginButtonClicked(null);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent browser = shadow.getNextStartedActivityForResult().intent;
        // TestSupport.browse builds the browser's result from the started intent, completing the
        // sign-in.
        shadow.receiveResult(browser, Activity.RESULT_OK, TestSupport.browse(browser));
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());

        // Delivering login's OK on Home's original request makes Home reload the feed.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        // A different adapter instance means the reload has finished.
        await(() -> list.getAdapter() != before);
        assertEquals(5, list.getCount());
        // After signing in again, Home's validatedPin equals the stored encryption key.
        assertEquals(LocalDataManager.getEncryptionKey(), home.validatedPin);

        // A 401 that comes after the user has gone to another tab shows nothing.
        NotificationsTest.call(l -> APIClient.revokeToken(TestSupport.token(), l));
        SwipeRefreshLayout spinner = home.findViewById(R.id.swiperefresh);
        // Counted now so the later check can show that no dialog was added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        refresh.onRefresh();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(1).select();
        // The spinner stopping shows the 401 has been handled while another tab is selected.
        await(() -> !spinner.isRefreshing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstRunTipsShowOnce() throws Exception {
        home(false);
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // "Not Now"
        // Not Now still records the tips as shown.
        assertTrue(LocalDataManager.getDidShowHelp());

        // Reset so the next Home shows the dialog again.
        LocalDataManager.saveDidShowHelp(false);
        Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent tips = shadowOf(app).getNextStartedActivity();
        // The positive button opens the help screen.
        assertEquals(HelpActivity.class.getName(), tips.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tips).setup().get();
        LinearLayout shown = help.findViewById(R.id.help_tips);
        assertEquals(4, shown.getChildCount());
        assertEquals("Mark notification as read", ((TextView) shown.getChildAt(0)).getText().toString());
        // Opening the help screen does not set the flag; closing it does.
        assertFalse(LocalDataManager.getDidShowHelp());
        help.findViewById(R.id.help_close_button).performClick();
        assertTrue(help.isFinishing());
        assertTrue(LocalDataManager.getDidShowHelp());

        int dialogs = ShadowDialog.getShownDialogs().size();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        ListView list = again.findViewById(R.id.feedListView);
        await(() -> list.getAdapter() != null);
        // With the flag set, a further Home adds no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void moreGridShowsEnabledEntriesAndOpensThem() throws Exception {
        TestSupport.startServers();
        // With two entries turned off on the server, the grid shows the remaining three in the
        // server's order.
        TestSupport.api.setMoreMenu("guest_wifi", false);
        TestSupport.api.setMoreMenu("opd", false);
        Intent intent = TestSupport.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(5).select();
        GridView grid = home.findViewById(R.id.home_more_grid);
        await(() -> grid.getAdapter() != null);
        assertEquals(View.VISIBLE, grid.getVisibility());

        String[] titles = {"Travel", "Emergency Contacts", "Submit Leave"};
        Class<?>[] screens = {TravelActivity.class, ContactsActivity.class, LeaveHistoryActivity.class};
        assertEquals(3, grid.getCount());
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((MoreMenu) grid.getItemAtPosition(i)).getTitle());
            shadowOf(app).clearNextStartedActivities();
            // Passes the child view, its position and an id, as a tap on that cell would.
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Each screen gets the sign-in's PIN as its validated-pin extra.
            assertEquals(intent.getStringExtra("PIN"), opened.getStringExtra("validated-pin"));
        }
    }

    @Test
    public void refreshedPushTokenIsRegisteredOnResume() throws Exception {
        TestSupport.startServers();
        Intent intent = TestSupport.signIn();
        // Sign-in registers the push token asynchronously, so the test waits until one is stored.
        await(() -> LocalDataManager.reigisteredPushToken() != null);
        String old = LocalDataManager.reigisteredPushToken();

        // Deleting the instance id makes the next getToken return a new token.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // The refresh callback sets Home's static flag instead of registering the token itself.
        Robolectric.setupService(RegistrationService.class).onTokenRefresh();
        assertTrue(HomeActivity.shouldRefreshPush);
        String fresh = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(old, fresh);

        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Home's setup clears the flag, then registers the fresh token asynchronously.
        assertFalse(HomeActivity.shouldRefreshPush);
        await(() -> fresh.equals(LocalDataManager.reigisteredPushToken()));
    }
}
