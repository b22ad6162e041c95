/*
 * Shows the portal's additional-sections page through PortalActivity; onCreate stores each new
 * screen in a static field, which getInstance returns.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /additional/ (see PortalActivity).
 */
public class AdditionalSections extends PortalActivity {

    static AdditionalSections instance;

    public static AdditionalSections getInstance() {
        return instance;
    }

    public AdditionalSections() {
        super("additionalSections", "Additional Sections", "/additional/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate has either loaded the page or redirected.
        instance = this;
    }
}
