/*
 * Checks the settings tab of Home: the feed filter labels, the values they store through
 * LocalDataManager, and logout. Push token registration with the servers TestSupport starts is
 * checked before and after logout by reading the server object's private device-token map through
 * reflection. Each filter is chosen by opening its label's popup menu and calling the menu's
 * listener with the wanted item.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.activities.LoginActivity;
import com.miverex.wso2.uitls.LocalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void filtersStoredAndShownThenLogout() throws Exception {
        TestSupport.startServers();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.signIn()).setup().get();
        String push = FirebaseInstanceId.getInstance().getToken();
        // The push token must be registered before anything else, so its removal after logout is a
        // real change.
        TestSupport.await(() -> registered(push));
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(4).select();
        // The settings labels exist only once the tab at index 4 is selected and inflated.
        TestSupport.await(() -> home.findViewById(R.id.lblDurationVal) != null);
        TextView duration = home.findViewById(R.id.lblDurationVal);
        TextView read = home.findViewById(R.id.lblReadVal);
        // Defaults: past month, unread only.
        assertEquals(home.getString(R.string.menu_past_month), duration.getText().toString());
        assertEquals(home.getString(R.string.menu_unread_only), read.getText().toString());

        pick(duration, R.id.menu_past_week);
        pick(home.findViewById(R.id.lblRead), R.id.menu_read_everything);
        // Past week is stored as 0 and read-everything as 1.
        assertEquals(0, LocalDataManager.getDurationFilter());
        assertEquals(1, LocalDataManager.getReadFilter());
        assertEquals(home.getString(R.string.menu_past_week), duration.getText().toString());
        assertEquals(home.getString(R.string.menu_everything), read.getText().toString());

        shadowOf(home.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen is awaited since it starts only after the confirmation's work runs.
        TestSupport.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(LocalDataManager.isLoggedIn());
        // After logout the duration filter reads 1 again rather than the 0 just stored, and the
        // app's user data is cleared.
        assertEquals(1, LocalDataManager.getDurationFilter());
        assertTrue(shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        TestSupport.await(() -> !registered(push));
    }

    private static void pick(View view, int item) {
        view.performClick();
        // The click shows a popup; ShadowPopupMenu gives the latest one, and its listener is
        // called directly with the item instead of tapping a menu row.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Whether the API stand-in holds the push token for the signed-in user. */
    @SuppressWarnings("unchecked")
    private static boolean registered(String push) {
        try {
            // deviceTokens is private, so it is read by reflection; it maps a user's address to
            // that user's tokens.
            Field field = TestSupport.api.getClass().getDeclaredField("deviceTokens");
            field.setAccessible(true);
            // Holds the server object's monitor while the map is read, so the read is ordered with
            // code that locks the same object.
            synchronized (TestSupport.api) {
                Set<String> tokens = ((Map<String, Set<String>>) field.get(TestSupport.api)).get("amara.perera@mail.example");
                // No entry for the user counts as not registered.
                return tokens != null && tokens.contains(push);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, failing the test with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
