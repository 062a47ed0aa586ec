/*
 * Models a trip, made of an id and its flights, parsed from a response whose "data" array holds
 * trip objects. travelsFromResponse calls travelWithObject on each entry, which hands the trip's
 * "flights" array to Flight.flightsWithArray.
 */
package com.miverex.wso2.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Travel {
    String travelId;
    /**
     * UI expand/collapse flag; it starts false and parsing never changes it.
     */
    Boolean isExpanded = false;
    List<Flight> flights;

    public String getTravelId() {
        return travelId;
    }

    public Boolean getExpanded() {
        return isExpanded;
    }

    public List<Flight> getFlights() {
        return flights;
    }

    public void setTravelId(String travelId){
        this.travelId = travelId;
    }

    public void setExpanded(Boolean expanded) {
        isExpanded = expanded;
    }

    public void setFlights(List<Flight> flights) {
        this.flights = flights;
    }

    /**
     * The try block wraps the whole loop, so a non-object entry stops parsing there and returns
     * only the trips read before it. A missing "data" array gives an empty list.
     */
    public static List<Travel> travelsFromResponse(JSONObject object) {
        List<Travel> travels = new ArrayList<>();
        try {
            JSONArray travelArray = object.getJSONArray("data");
            if (travelArray.length() > 0) {
                for (int i=0;i<travelArray.length();i++) {
                    JSONObject item = travelArray.getJSONObject(i);
                    Travel travel = travelWithObject(item);
                    if (travel != null) {
                        travels.add(travel);
                    }
                }
            }
        } catch (JSONException ex) {
        }
        return travels;
    }

    /**
     * A missing "travel_id" or "flights" key makes the whole trip null, and the caller skips it.
     */
    public static Travel travelWithObject(JSONObject object){
        try {
            Travel travel = new Travel();
            travel.travelId = object.getString("travel_id");
            JSONArray array = object.getJSONArray("flights");
            List<Flight> flights = Flight.flightsWithArray(array);
            travel.flights = flights;
            return travel;
        } catch (JSONException ex) {
            return null;
        }
    }
}
