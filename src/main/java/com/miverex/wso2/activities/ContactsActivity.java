/*
 * Shows a fixed list of phone contacts and lets a tap place a call. Four parallel arrays feed
 * Contact.GenerateContactList and a ContactsAdapter bound to the list view, and the item click
 * listener passes the tapped row's number to callNumber. Calling needs the CALL_PHONE permission.
 * When the permission is missing, the number is parked in onGoingCall and a request is raised, and
 * onRequestPermissionsResult retries the call once the grant arrives.
 */
package com.miverex.wso2.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miverex.wso2.R;
import com.miverex.wso2.adapters.ContactsAdapter;
import com.miverex.wso2.models.Contact;

import java.util.ArrayList;

public class ContactsActivity extends AppCompatActivity {

    /**
     * Each of the four arrays holds 15 entries, and entry i of every array describes the same row.
     * Adding or removing a contact therefore means editing all four arrays at the same index;
     * empty strings in placeSubs keep those rows aligned while giving them no subtitle.
     */
    String[] numbers = new String[]{"+94 77 000 0001", "+94 72 000 0002", "+94 77 000 0003", "+94 77 000 0004", "+94 77 000 0005", "+94 77 000 0006", "119", "+94 11 232 3690", "+94 11 269 2748", "+94 21 321 1258", "110", "113", "1990", "+94 11 243 3335", "118"};

    String[] places = new String[]{"Alex Fernando", "Sam Silva", "Chris Perera", "Jordan Dias", "Taylor Jayasinghe", "Morgan Costa", "Sri Lanka Police Emergency", "Kollupitiya Police Station", "Maradana Police Station", "Jaffna Police Station", "Fire and Rescue", "Sri Lanka Army Emergency", "Ambulance Service", "Bomb Disposal Squad", "National Help Line"};

    String[] placeSubs = new String[]{"Head of Digital Operations", "Vice President - HR", "Vice President - Customer Success", "Senior Vice President - Engineering", "Technical Lead", "Lead - Administration", "", "","","","","","","",""};

    int[] icons = new int[]{R.drawable.logo_inverse_telephone, R.drawable.logo_inverse_telephone, R.drawable.logo_inverse_telephone, R.drawable.logo_inverse_telephone, R.drawable.logo_inverse_telephone, R.drawable.logo_inverse_telephone, R.drawable.emerg_logo, R.drawable.police_logo, R.drawable.police_logo, R.drawable.police_logo,R.drawable.fire_logo,R.drawable.army_logo,R.drawable.ambulance_logo,R.drawable.bomb_logo,R.drawable.help_logo};

    String onGoingCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.contact_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_emergancy_contact);

        ListView listView = (ListView) findViewById(R.id.contact_list);

        // Construct the data source
        ArrayList<Contact> arrayOfContacts = Contact.GenerateContactList(numbers, places, placeSubs, icons);
        // Create the adapter to convert the array to views
        ContactsAdapter adapter = new ContactsAdapter(arrayOfContacts, this, listView);
        // Attach the adapter to a ListView

        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The number is read from the array by list position, which relies on the adapter
                // showing contacts in array order.
                String number = numbers[position];

                callNumber(number);
            }
        });

    }

    /**
     * Spaces are removed before the tel: URI is built, so an entry written as "+1 2" is dialled as
     * "tel:+12". ACTION_CALL dials straight away, which is why the permission is checked first.
     */
    private void callNumber(String phoneNumber){
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber.replace(" ", "")));
            startActivity(intent);

        }else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            // Runtime requests exist only from Android M. On older versions without the grant this
            // branch is skipped and the tap does nothing. Request code 1 must match the check in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},1);
            onGoingCall = phoneNumber;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==1 && grantResults.length>0){
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
                if (onGoingCall!=null){
                    // callNumber checks the permission again, finds it granted and takes the
                    // ACTION_CALL path. The pending number is then cleared so a later grant cannot
                    // repeat the call. Only the first result is read because a single permission
                    // was requested, and an empty result array is ignored.
                    callNumber(onGoingCall);
                    onGoingCall = null;
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
