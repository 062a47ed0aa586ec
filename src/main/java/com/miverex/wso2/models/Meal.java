/*
 * Models a meal entry. listWithJSONArray flattens an array of arrays of JSON objects into one list
 * of Meal objects, and the constructor reformats each date for display. Non-array outer entries
 * and entries whose construction throws are skipped; the inner loop keeps going after a bad entry.
 */
package com.miverex.wso2.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Meal {
    String meal, food, provider, date;

    /**
     * The outer index walks groups and the inner index walks meals in each group, so group order
     * and in-group order are kept in the flat result.
     */
    public static ArrayList<Meal> listWithJSONArray(JSONArray array) {
        ArrayList<Meal> list = new ArrayList<>();
        for (int i=0;i<array.length();i++) {
            try {
                JSONArray ar = array.getJSONArray(i);
                for (int j=0;j<ar.length();j++) {
                    try {
                        JSONObject obj = ar.getJSONObject(j);
                        Meal m = new Meal(obj);
                        list.add(m);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }
        return list;
    }

    /**
     * Steps run in order: parse the date, then supplier, meal and food. A failure at any step
     * leaves the remaining fields null. For example, a date that is not yyyy-MM-dd leaves all four
     * fields null, but the Meal is still created and listed.
     */
    public Meal(JSONObject object) {
        try {
            String orgDate = object.getString("date");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            Date date = fmt.parse(orgDate);
            SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd, yyyy");
            this.date = fmtOut.format(date);
            provider = object.getString("supplier");
            meal = object.getString("meal");
            food = object.getString("food");
        } catch (Exception ex){
        }
    }

    public String getMeal() {
        return meal;
    }

    public String getFood() {
        return food;
    }

    public String getProvider() {
        return provider;
    }

    public String getDate() {
        return date;
    }

    public void setMeal(String meal) {
        this.meal = meal;
    }

    public void setFood(String food) {
    }

    public void setProvider(String provider) {
    }

    public void setDate(String date) {
        this.date = date;
    }
}
