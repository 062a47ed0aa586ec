/*
 * Models one flight leg and parses it from JSON. Travel hands each flights array to
 * flightsWithArray, which calls flightWithObject for every entry and keeps only non-null results.
 * flightWithObject splits the two location strings into code, city and country. The three private
 * helpers derive the date, time and duration text from the timestamps.
 */
package com.miverex.wso2.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flight {
    /**
     * Field names keep the "depature" spelling, and every public getter and setter follows it.
     */
    String arrivalDate, arrivalTime, depatureDate, depatureTime, duration, flightNumber, arrivalCity, arrivalCountry, arrival, depature, depatureCity, depatureCountry, travelLocation;
    /**
     * UI expand/collapse flag; it starts false and parsing never changes it.
     */
    Boolean expanded = false;

    public String getArrivalDate() {
        return arrivalDate;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getDepatureDate() {
        return depatureDate;
    }

    public String getDepatureTime() {
        return depatureTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getArrivalCity() {
        return arrivalCity;
    }

    public String getArrivalCountry() {
        return arrivalCountry;
    }

    public String getArrival() {
        return arrival;
    }

    public String getDepature() {
        return depature;
    }

    public String getDepatureCity() {
        return depatureCity;
    }

    public String getDepatureCountry() {
        return depatureCountry;
    }

    public String getTravelLocation() {
        return travelLocation;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setDepatureDate(String depatureDate) {
        this.depatureDate = depatureDate;
    }

    public void setDepatureTime(String depatureTime) {
        this.depatureTime = depatureTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setArrivalCity(String arrivalCity) {
        this.arrivalCity = arrivalCity;
    }

    public void setArrivalCountry(String arrivalCountry) {
        this.arrivalCountry = arrivalCountry;
    }

    public void setArrival(String arrival) {
        this.arrival = arrival;
    }

    public void setDepature(String depature) {
        this.depature = depature;
    }

    public void setDepatureCity(String depatureCity) {
        this.depatureCity = depatureCity;
    }

    public void setDepatureCountry(String depatureCountry) {
        this.depatureCountry = depatureCountry;
    }

    public void setTravelLocation(String travelLocation) {
        this.travelLocation = travelLocation;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Any missing required key throws JSONException, and the whole flight becomes null rather than
     * partly filled. Date keys that parse badly do not fail the flight; the helpers return "-" for
     * them instead.
     */
    public static Flight flightWithObject(JSONObject object){
        try {
            Flight flight = new Flight();
            String arivalLocation = object.getString("arrival_location");
            // A location such as "X : Y : Z" gives code X, city Y and country Z. With fewer than
            // three parts those fields stay null, and parts beyond the third are ignored.
            String arrivalLocations[] = arivalLocation.split(" : ");
            if (arrivalLocations.length >= 3) {
                flight.arrival = arrivalLocations[0];
                flight.arrivalCity = arrivalLocations[1];
                flight.arrivalCountry = arrivalLocations[2];
            }
            String depatureLocation = object.getString("departure_location");
            String depatureLocations[] = depatureLocation.split(" : ");
            if (depatureLocations.length >= 3) {
                flight.depature = depatureLocations[0];
                flight.depatureCity = depatureLocations[1];
                flight.depatureCountry = depatureLocations[2];
            }
            flight.arrivalDate = flight.calcDate(object.getString("arrival_date"));
            flight.arrivalTime = flight.calcTime(object.getString("arrival_date"));
            flight.depatureDate = flight.calcDate(object.getString("departure_date"));
            flight.depatureTime = flight.calcTime(object.getString("departure_date"));
            // Departure is passed first, so the duration comes out positive when arrival is later.
            flight.duration = flight.calcDuration(object.getString("departure_date"),object.getString("arrival_date"));
            flight.flightNumber = object.getString("flight_number");
            String locations = object.getString("city");
            // Literal backslash-n sequences are removed before single backslashes. In the reverse
            // order a "\n" would leave a stray "n" behind.
            locations = locations.replace("\\n","");
            locations = locations.replace("\\","");
            locations = locations.trim();
            flight.travelLocation = locations;
            return flight;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Non-object entries and flights that came back null are dropped silently. The remaining
     * flights keep their array order.
     */
    public static List<Flight> flightsWithArray(JSONArray array) {
        List<Flight> flights = new ArrayList<>();
        if (array.length() > 0) {
            for (int i=0;i<array.length();i++){
                try {
                    JSONObject object = array.getJSONObject(i);
                    Flight flight = flightWithObject(object);
                    if (flight != null) {
                        flights.add(flight);
                    }
                } catch (JSONException ex) {
                }
            }
        }
        return flights;
    }

    /**
     * The timestamp must match the pattern with a numeric zone offset. A null or unparseable value
     * gives "-". The output is day, short month and year in the device's default zone.
     */
    private String calcDate(String date) {
        if (date != null) {
            String dateString = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                Date newDate = sdf.parse(date);
                sdf = new SimpleDateFormat("dd, MMM yyyy");
                dateString = sdf.format(newDate);
            } catch (ParseException e) {
                return "-";
            }
            return dateString;
        } else {
            return "-";
        }
    }

    /**
     * Parses the same way as calcDate but formats a 12-hour time with a dot separator and an AM/PM
     * marker, using "-" on null or failure.
     */
    private String calcTime(String date) {
        if (date != null) {
            String dateString = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                Date newDate = sdf.parse(date);
                sdf = new SimpleDateFormat("hh.mm a");
                dateString = sdf.format(newDate);
            } catch (ParseException e) {
                return "-";
            }
            return dateString;
        } else {
            return "-";
        }
    }

    /**
     * Works from the millisecond difference of the two parsed instants. For example, 9,000,000 ms
     * is 150 whole minutes, so hours is 2 and minutes is 150 % 60 = 30, giving "2H 30min". If
     * either value is null or fails to parse, the result is "-".
     */
    private String calcDuration(String StartTime, String EndTime) {
        if ((EndTime != null) && (StartTime != null)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                Date dateFirst = sdf.parse(StartTime);
                Date dateSecond = sdf.parse(EndTime);
                long diff = dateSecond.getTime() - dateFirst.getTime();
                long durationMinutes = (diff / (60 * 1000) % 60);
                long durationHours = diff / (60 * 60 * 1000);
                return (durationHours+"H "+durationMinutes+"min");
            } catch (ParseException e) {
                return "-";
            }
        } else {
            return "-";
        }
    }
}
