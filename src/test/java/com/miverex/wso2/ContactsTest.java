/*
 * Opens the emergency contacts screen and checks its listed entries and the call a tap places.
 * Both paths are covered: with CALL_PHONE granted, and denied then granted through the permission
 * callback.
 */
package com.miverex.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miverex.wso2.activities.ContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void listedAndTapCalls() {
        // The screen is opened with a validated-pin extra, as other screens pass it.
        Intent start = new Intent().putExtra("validated-pin", "pin");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, start).setup().get();
        Application app = contacts.getApplication();
        ShadowActivity shadow = shadowOf(contacts);
        ListView list = contacts.findViewById(R.id.contact_list);
        ListAdapter adapter = list.getAdapter();
        // The adapter holds 15 entries; row 7 is inflated directly from the adapter, so no layout
        // is needed.
        assertEquals(15, adapter.getCount());
        android.view.View row = adapter.getView(7, null, list);
        assertEquals("Kollupitiya Police Station", ((TextView) row.findViewById(R.id.contact_row_place_text)).getText().toString());
        assertEquals("+94 11 232 3690", ((TextView) row.findViewById(R.id.contact_row_number_text)).getText().toString());

        // Previous started activities are cleared, so the next one read is the call intent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        list.performItemClick(row, 7, 7);
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed URI keeps the plus sign and drops the display spaces.
        assertEquals("tel:+94112323690", call.getDataString());

        // Without the permission it asks, and calls once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // Robolectric records the permission request as a started activity with this action. No
        // call follows it, so the next read is null.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Feeding back a granted result for the same request code makes the screen place the
        // pending call for row 0.
        contacts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+94770000001", shadow.getNextStartedActivity().getDataString());
    }
}
