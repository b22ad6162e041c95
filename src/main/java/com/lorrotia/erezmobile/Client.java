package com.lorrotia.erezmobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One client as read from the server's JSON (hardFiles/clients.txt).
 */
public class Client {

    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;

    /**
     * All five keys are required; a missing key makes this return null. A JSON null reads as "",
     * so callers only need to test for an empty string.
     */
    public static Client fromJson(JSONObject jsonObject) {
        Client c = new Client();
        try {
            c.id = text(jsonObject, "id");
            c.firstName = text(jsonObject, "first_name");
            c.lastName = text(jsonObject, "last_name");
            c.email = text(jsonObject, "email");
            c.phoneNumber = text(jsonObject, "phone_number");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Entries that are not objects or fail to parse are skipped, so the list can be shorter than
     * the array.
     */
    public static ArrayList<Client> fromJson(JSONArray jsonObjects) {
        ArrayList<Client> clients = new ArrayList<Client>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject clientJson = null;
            try {
                clientJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Client client = Client.fromJson(clientJson);
            if (client != null) {
                clients.add(client);
            }
        }
        return clients;
    }

    // getString gives "null" for a JSON null.
    private static String text(JSONObject jsonObject, String key) throws JSONException {
        String value = jsonObject.getString(key);
        return value.equals("null") ? "" : value;
    }

    public String getID() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return this.firstName + " " + this.lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
