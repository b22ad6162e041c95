package com.lorrotia.erezmobile;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue that every request of the app goes through. The queue is made on
 * first use, on the application context, so it outlives any screen.
 */
public class VolleyManager {

    private static VolleyManager instance;

    private final RequestQueue requestQueue;

    private VolleyManager() {
        requestQueue = Volley.newRequestQueue(UILApplication.getAppContext());
    }

    public static synchronized VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
