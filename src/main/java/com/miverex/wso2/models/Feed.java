/*
 * Turns JSON feed entries into Feed objects with display-ready strings. FeedsWithJSONArray walks
 * an array and hands each object to the JSON constructor, which reads each field on its own. It
 * also reformats the group list and turns the two timestamps into a readable "Posted on" line; a
 * missing or malformed key only blanks that one field.
 */
package com.miverex.wso2.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed {
    int id;
    String title, message, type, image, displayGroup, updated, created;
    int hasRead;
    String website;

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public String getUpdated() {
        return updated;
    }

    public String getCreated() {
        return created;
    }

    public int getHasRead() {
        return hasRead;
    }

    public String getWebsite() {
        return website;
    }

    public Feed() {

    }

    /**
     * Each key sits in its own try block, so a missing or wrongly typed key does not stop the rest
     * from loading. Defaults are id -1, hasRead 0 and null for every string.
     */
    public Feed(JSONObject object){
        try {
            id = object.getInt("id");
        } catch (JSONException ex) {
            id = -1;
        }
        try {
            title = object.getString("title");
        } catch (JSONException ex) {
            title = null;
        }
        try {
            message = object.getString("message");
        } catch (JSONException ex) {
            message = null;
        }
        try {
            type = object.getString("type");
        } catch (JSONException ex) {
            type = null;
        }
        try {
            image = object.getString("image");
        } catch (JSONException ex) {
            image = null;
        }
        try {
            displayGroup = object.getString("display_group");
            // Adds a space after each comma for display, so "a,b" becomes "a, b".
            displayGroup = displayGroup.replace(",",", ");
        } catch (JSONException ex) {
            displayGroup = null;
        }
        // Catches Exception rather than JSONException because displayDate can also throw
        // ParseException; an unparseable timestamp leaves the field null.
        try {
            updated = displayDate(object.getString("updated"));
        } catch (Exception ex) {
            updated = null;
        }
        try {
            created = displayDate(object.getString("created"));
        } catch (Exception ex) {
            created = null;
        }
        try {
            hasRead = object.getInt("has_read");
        } catch (Exception ex) {
            hasRead = 0;
        }
        try {
            website = object.getString("misc_2");
        } catch (Exception ex) {
            website = null;
        }
    }

    /**
     * The input must match the millisecond pattern ending in a literal Z, or ParseException
     * reaches the caller. The output formatter has no zone set, so the text is rendered in the
     * device's default zone as "Posted on" month, day and year, then the 12-hour time with a dot
     * separator and an AM/PM marker.
     */
    private String displayDate(String dateStr) throws ParseException {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // the timezone is forced to IST here
        fmt.setTimeZone(TimeZone.getTimeZone("IST"));
        Date date = fmt.parse(dateStr);
        SimpleDateFormat fmtOut = new SimpleDateFormat("'Posted on 'MMM dd, yyyy 'at' hh.mm a");
        String dateString = fmtOut.format(date);
        return dateString;
    }

    /**
     * Entries that are not JSON objects are skipped silently, so the result can be shorter than
     * the array. The others keep their array order.
     */
    public static List<Feed> FeedsWithJSONArray(JSONArray array){
        List<Feed> feeds = new ArrayList<>();
        for (int i=0;i<array.length();i++)
            try {
                JSONObject obj = array.getJSONObject(i);
                Feed now = new Feed(obj);
                feeds.add(now);
            } catch (JSONException ex) {
            }
        return feeds;
    }
}
