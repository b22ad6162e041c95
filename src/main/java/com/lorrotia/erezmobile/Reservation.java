/*
 * Holds one reservation from the server's JSON as six strings that are set only through fromJson.
 * The object parser reads "id", "confirmation_number", "first_name", "last_name", "departure_date"
 * and "vendor", and the array parser calls it for each element, keeping only those that parse.
 */
package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reservation {

    private String resID;
    private String confirmationNumber;
    private String firstName;
    private String lastName;
    private String vendor;
    private String departureDate;


    //DECONSTRUCTS RESERVATIONS
    public static Reservation fromJson(JSONObject jsonObject) {
        Reservation r = new Reservation();
        // Deserialize json into object fields
        try {
            // getString throws when any of the six keys is missing, and null is then returned
            // instead of a partly filled object.
            r.resID = jsonObject.getString("id");
            r.confirmationNumber = jsonObject.getString("confirmation_number");
            r.firstName = jsonObject.getString("first_name");
            r.lastName = jsonObject.getString("last_name");
            r.departureDate = jsonObject.getString("departure_date");
            r.vendor = jsonObject.getString("vendor");


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Return new object
        return r;
    }

    /**
     * Elements that are not objects are logged and skipped, as are objects that fromJson rejects.
     * The result can be shorter than the array but keeps its order, and an empty array gives an
     * empty list.
     */
    public static ArrayList<Reservation> fromJson(JSONArray jsonObjects) {
        ArrayList<Reservation> reservations = new ArrayList<Reservation>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject reservationJson = null;
            try {
                reservationJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Reservation reservation = Reservation.fromJson(reservationJson);
            if (reservation != null) {
                reservations.add(reservation);
            }
        }
        return reservations;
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

    /**
     * Joins the two names with one space; a name that is null prints as "null".
     */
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
