/*
 * Builds the list of optional "more" menu entries from a response's data.more_menu flags. Five
 * possible entries are created in a fixed order, and each gets a title, a drawable resource and a
 * fixed index. Only entries whose flag is true are added to the list.
 */
package com.miverex.wso2.models;

import com.miverex.wso2.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreMenu {

    String title;
    int imageResource;
    Boolean enabled;
    /**
     * The entry's fixed slot, 0 to 4. It is assigned whether or not earlier entries were added, so
     * it can differ from the entry's position in the returned list.
     */
    int index;

    public String getTitle() {
        return title;
    }

    public int getImageResource() {
        return imageResource;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Suppose guest_wifi is false and travel is true. Travel then sits at list position 0 but
     * keeps index 1. A missing flag throws JSONException, and the entries added before it are
     * returned.
     */
    public static ArrayList<MoreMenu> listWithJSON(JSONObject objects) {
        ArrayList<MoreMenu> list = new ArrayList<>();
        try {
           JSONObject data = objects.getJSONObject("data");
           JSONObject moreMenu = data.getJSONObject("more_menu");
           MoreMenu guestWifi = new MoreMenu();
           guestWifi.enabled = moreMenu.getBoolean("guest_wifi");
           guestWifi.imageResource = R.drawable.ic_menu_guestwifi;
           guestWifi.title = "Guest WiFi";
           guestWifi.index = 0;
           if (guestWifi.enabled) {
               list.add(guestWifi);
           }
            MoreMenu travel = new MoreMenu();
            travel.enabled = moreMenu.getBoolean("travel");
            travel.imageResource = R.drawable.ic_menu_traval;
            travel.title = "Travel";
            travel.index = 1;
            if (travel.enabled) {
                list.add(travel);
            }
            MoreMenu emergencyContacts = new MoreMenu();
            emergencyContacts.enabled = moreMenu.getBoolean("contacts");
            emergencyContacts.imageResource = R.drawable.ic_menu_contact;
            emergencyContacts.title = "Emergency Contacts";
            emergencyContacts.index = 2;
            if (emergencyContacts.enabled) {
                list.add(emergencyContacts);
            }
            MoreMenu opd = new MoreMenu();
            opd.enabled = moreMenu.getBoolean("opd");
            opd.imageResource = R.drawable.ic_menu_opd;
            opd.title = "OPD Claims";
            opd.index = 3;
            if (opd.enabled) {
                list.add(opd);
            }
            MoreMenu leave = new MoreMenu();
            leave.enabled = moreMenu.getBoolean("leaves");
            leave.imageResource = R.drawable.menu_apply_leave;
            leave.title = "Submit Leave";
            leave.index = 4;
            if (leave.enabled) {
                list.add(leave);
            }
        } catch (JSONException ex) {
        }
        return list;
    }
}
