/*
 * Shows the portal's CP Hub page through PortalActivity, with the newest screen kept in a static
 * field for getInstance.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /cphub/ (see PortalActivity).
 */
public class CPHub extends PortalActivity {

    static CPHub instance;

    public static CPHub getInstance() {
        return instance;
    }

    public CPHub() {
        super("cphub", "CP Hub", "/cphub/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
