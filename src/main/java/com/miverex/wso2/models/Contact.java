/*
 * Holds one contact entry made of a number, two place strings and an icon resource id, and builds
 * lists of them from parallel arrays.
 */
package com.miverex.wso2.models;

import java.util.ArrayList;

public class Contact {
    String number, place, placeSub;
    int iconResource;

    public String getPlaceSub() {
        return placeSub;
    }

    public void setPlaceSub(String placeSub) {
        this.placeSub = placeSub;
    }

    public String getNumber() {
        return number;
    }

    public String getPlace() {
        return place;
    }

    public int getIconResource() {
        return iconResource;
    }

    public Contact(String n, String p1, String p2, int i) {
        number = n;
        place = p1;
        placeSub = p2;
        iconResource = i;
    }

    /**
     * Element i of each array becomes contact i, in array order. If numbers differs in length from
     * places or from icons, the loop is skipped and an empty list is returned. For example, three
     * numbers, three places and three icons give three contacts.
     */
    public static ArrayList<Contact> GenerateContactList(String[] numbers, String[] places, String[] placeSubs, int[] icons) {
        ArrayList<Contact> list = new ArrayList<>();
        if ((numbers.length == places.length) && (numbers.length == icons.length)) {
            for (int i=0;i<numbers.length;i++) {
                String n, p1, p2;
                int ic;
                n = numbers[i];
                p1 = places[i];
                p2 = placeSubs[i];
                ic = icons[i];
                Contact info = new Contact(n, p1, p2, ic);
                list.add(info);
            }
        }
        return list;
    }

}
