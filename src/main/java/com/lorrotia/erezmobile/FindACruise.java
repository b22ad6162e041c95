/*
 * Shows the portal's find-a-cruise page through PortalActivity; its whichActivity key is the short
 * fac, and getInstance returns the newest screen.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /findacruise/ (see PortalActivity).
 */
public class FindACruise extends PortalActivity {

    static FindACruise instance;

    public static FindACruise getInstance() {
        return instance;
    }

    public FindACruise() {
        super("fac", "Find a Cruise", "/findacruise/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
