package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reservation as read from the server's JSON.
 */
public class Reservation {

    private String resID;
    private String confirmationNumber;
    private String firstName;
    private String lastName;
    private String vendor;
    private String departureDate;


    //DECONSTRUCTS RESERVATIONS
    public static Reservation fromJson(JSONObject jsonObject) {
        // All six keys are required. Any missing key makes this return null rather than a partly
        // filled object.
        Reservation b = new Reservation();
        // Deserialize json into object fields
        try {
            b.resID = jsonObject.getString("id");
            b.confirmationNumber = jsonObject.getString("confirmation_number");
            b.firstName = jsonObject.getString("first_name");
            b.lastName = jsonObject.getString("last_name");
            b.departureDate = jsonObject.getString("departure_date");
            b.vendor = jsonObject.getString("vendor");


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Return new object
        return b;
    }

    /**
     * Entries that are not objects or fail to parse are skipped, so the list can be shorter than
     * the array. An empty array gives an empty list.
     */
    public static ArrayList<Reservation> fromJson(JSONArray jsonObjects) {
        ArrayList<Reservation> books = new ArrayList<Reservation>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject bookJson = null;
            try {
                bookJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Reservation book = Reservation.fromJson(bookJson);
            if (book != null) {
                books.add(book);
            }
        }
        return books;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName(){
        return this.firstName + " " + this.lastName;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public String getVendor() {
        return vendor;
    }

    public String getId() {
        return this.resID;
    }

}
