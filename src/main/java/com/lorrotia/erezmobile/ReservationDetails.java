/*
 * Shows one reservation's portal page, taking the reservation id for the path and the confirmation
 * number for the title from the intent extras.
 */
package com.lorrotia.erezmobile;

import android.os.Bundle;

/**
 * Portal page /reservations/view/<ReservationId> (see PortalActivity).
 */
public class ReservationDetails extends PortalActivity {

    static ReservationDetails instance;

    public static ReservationDetails getInstance() {
        return instance;
    }

    public ReservationDetails() {
        super("reservationDetails", "Reservation ", "/reservations/view/");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    String portalPath() {
        // A ReservationId of 17, for example, gives /reservations/view/17.
        return super.portalPath() + getIntent().getStringExtra("ReservationId");
    }

    @Override
    String title() {
        // The base title ends in a space, so confirmation number X shows as "Reservation X".
        return super.title() + getIntent().getStringExtra("ConfirmationNumber");
    }
}
