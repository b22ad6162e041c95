/*
 * Shows the portal's add-client page through PortalActivity and keeps the latest created screen in
 * a static field for getInstance.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /clients/add/ (see PortalActivity).
 */
public class AddClient extends PortalActivity {

    static AddClient instance;

    public static AddClient getInstance() {
        return instance;
    }

    public AddClient() {
        super("addClient", "Add Client", "/clients/add/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null until a first onCreate has run.
        instance = this;
    }
}
