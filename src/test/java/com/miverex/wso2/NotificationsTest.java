/*
 * Tests the send-notification and delete-notification screens reached from Home's feed menu, using
 * the servers TestSupport starts. Static helpers are shared: fromFeedMenu opens a screen from a
 * menu item, call turns an APIClient callback into a returned JSON answer, and feedOf signs in as
 * another user to read what reached them. The send test checks input validation, picks recipients
 * in the team dialog and then reads each member's feed. The delete test creates two notifications
 * through the API, removes one in the app, then deletes the other directly so the app's own delete
 * fails.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.miverex.wso2.activities.CreateNotificationActivity;
import com.miverex.wso2.activities.DeleteNotificationActivity;
import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.models.Feed;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs 5 and 6: send a notification to team members; list the sent ones and delete one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Two recipient addresses: both get the notifications made in the delete test, while the send
     * test picks only the first and uses the second to show an unpicked member gets nothing.
     */
    static final String NUWAN = "nuwan.silva@mail.example", DILINI = "dilini.fernando@mail.example";

    /** Signs in, opens Home and picks the feed menu item; returns the screen it started. */
    static <T extends Activity> T fromFeedMenu(Class<T> screen, int item) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.signIn()).setup().get();
        // Clearing earlier started activities makes getNextStartedActivity return the one the menu
        // item launched; the class name check then fails fast if the item opens another screen.
        shadowOf(home.getApplication()).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(item);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static AlertDialog awaitAlertDialog() {
        // The dialog must also be showing, so an alert already dismissed does not end the wait.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answer of an APIClient call, waited for. */
    static JSONObject call(java.util.function.Consumer<JSONObjectRequestListener> request) {
        // The listener may answer on another thread, so the holder is atomic; it takes either the
        // JSON response or the ANError and stays null until one arrives.
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new JSONObjectRequestListener() {
            public void onResponse(JSONObject response) {
                answer.set(response);
            }

            public void onError(ANError error) {
                answer.set(error);
            }
        });
        TestSupport.await(() -> answer.get() != null);
        // The failure message is the answer's own text, so an ANError's details show when the call
        // fails.
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof JSONObject);
        return (JSONObject) answer.get();
    }

    /** This user's feed (signing in as them), as JSON text. */
    static String feedOf(String user) throws Exception {
        // Switching the gateway user before signing in makes the token, and so the fetched feed,
        // belong to that user; the signed-in account stays switched for whatever follows.
        TestSupport.gateway.setUser(user);
        TestSupport.signIn();
        // Only the data array is returned, as text, so callers just search it for a title or
        // message.
        return call(l -> APIClient.fetchFeed(0, 100, TestSupport.token(), l)).getJSONArray("data").toString();
    }

    @Test
    public void sendsToPickedTeamMembersAfterValidation() throws Exception {
        TestSupport.startServers();
        CreateNotificationActivity a = fromFeedMenu(CreateNotificationActivity.class, R.id.feed_fragment_menu_create_notification);
        EditText title = a.findViewById(R.id.txtTitle), text = a.findViewById(R.id.txtDescription);
        TextView people = a.findViewById(R.id.txtPeople);

        // Refused: a title under 5 characters, a text under 10, no recipients.
        title.setText(" Hey ");
        // " Hey " is five characters with its spaces yet is refused, so the check counts the
        // trimmed title; "Hello" then passes at exactly five, and "Too short", nine characters,
        // fails the ten-character text rule.
        a.findViewById(R.id.sendButton).performClick();
        assertNotNull(title.getError());
        title.setText("Hello");
        text.setText("Too short");
        a.findViewById(R.id.sendButton).performClick();
        assertNotNull(text.getError());
        text.setText("The lift is out of order today");
        a.findViewById(R.id.sendButton).performClick();
        assertNotNull(people.getError());
        // While a check fails no progress dialog is shown, so nothing was sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ACProgressFlower);

        // The team: everyone but the sender (Nuwan, Dilini, Kasun); pick Nuwan and Kasun.
        a.findViewById(R.id.selectRecipientsButton).performClick();
        AlertDialog picker = awaitAlertDialog();
        ListView members = picker.getListView();
        assertEquals(3, members.getCount());
        assertEquals("Nuwan Silva", members.getItemAtPosition(0).toString());
        // Positions 0 and 2 are ticked, skipping the member at 1; confirming sets the label to the
        // number picked.
        members.performItemClick(null, 0, 0);
        members.performItemClick(null, 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "2 People".equals(people.getText().toString()));
        assertNull(people.getError());

        a.findViewById(R.id.sendButton).performClick();
        // A valid send closes the screen.
        TestSupport.await(a::isFinishing);

        assertTrue(feedOf(NUWAN).contains("The lift is out of order today"));
        assertTrue(feedOf("kasun.jayasinghe@mail.example").contains("The lift is out of order today"));
        // The unpicked member's feed lacks the message, so only ticked members receive it.
        assertFalse(feedOf(DILINI).contains("The lift is out of order today"));
    }

    @Test
    public void deletesOneSentNotificationAndKeepsTheRowWhenDeleteFails() throws Exception {
        TestSupport.startServers();
        TestSupport.signIn();
        // Created through APIClient rather than the app; the one made last is listed first.
        for (String t : new String[]{"Keep this one", "Delete this one"}) {
            call(l -> APIClient.createFeed(TestSupport.token(), t, "A message for the team", false,
                    new String[]{NUWAN, DILINI}, l));
        }
        DeleteNotificationActivity a = fromFeedMenu(DeleteNotificationActivity.class, R.id.feed_fragment_menu_delete_notification);
        ListView list = a.findViewById(R.id.delete_notification_list);
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.feed_cell_title);
        assertEquals("Delete this one", row.getText().toString());

        // Tap the row, confirm: the row goes, and the server's list keeps only the other.
        list.performItemClick(null, 0, 0);
        // Confirming deletes on the server and removes the row; the drop to one row is what the
        // wait watches.
        awaitAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> list.getCount() == 1);
        // Rows hold Feed objects, so the kept one's id can be reused for the direct delete below.
        Feed kept = (Feed) list.getItemAtPosition(0);
        assertEquals("Keep this one", kept.getTitle());
        // The screen's own token is reused so the server list read is the one this screen shows.
        String token = a.getIntent().getStringExtra("token");
        String sent = call(l -> APIClient.listFeed(token, l)).getJSONArray("data").toString();
        assertTrue(sent.contains("Keep this one"));
        assertFalse(sent.contains("Delete this one"));
        String feed = feedOf(NUWAN);
        assertTrue(feed.contains("Keep this one"));
        assertFalse(feed.contains("Delete this one"));

        // Gone on the server already: the delete fails, the row stays and the error banner shows.
        call(l -> APIClient.deleteFeed(token, kept.getId(), l));
        // The app still lists a notification the server no longer has, so its delete request
        // fails.
        list.performItemClick(null, 0, 0);
        awaitAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error banner is found by its "alerter" tag in the decor view, and the list keeps its
        // single row.
        TestSupport.await(() -> a.getWindow().getDecorView().findViewWithTag("alerter") != null);
        assertEquals(1, list.getCount());
    }
}
