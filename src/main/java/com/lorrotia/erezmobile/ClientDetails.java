/*
 * Shows one client's portal page: the base path /clients/view/ is completed from the intent, and
 * getInstance returns the newest screen.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /clients/view/<ID> (see PortalActivity).
 */
public class ClientDetails extends PortalActivity {

    static ClientDetails instance;

    public static ClientDetails getInstance() {
        return instance;
    }

    public ClientDetails() {
        super("clientDetails", "Client Details", "/clients/view/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    String portalPath() {
        // An ID extra of 42, for example, gives /clients/view/42 before PortalActivity encodes it.
        return super.portalPath() + getIntent().getStringExtra("ID");
    }
}
