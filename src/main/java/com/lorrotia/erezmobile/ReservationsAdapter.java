/*
 * Binds Reservation objects to list rows: one line shows the client's first and last name, and a
 * details line is built from whichever of the confirmation number, departure date and vendor are
 * present. The ArrayList passed in is the list ArrayAdapter works on, so clear and addAll on the
 * adapter change that same list.
 */
package com.lorrotia.erezmobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReservationsAdapter extends ArrayAdapter<Reservation>
{
    Context context;

    public ReservationsAdapter(Context context, ArrayList<Reservation> reservations)
    {
        // Resource 0 is passed because getView inflates reservation_item itself and never uses
        // ArrayAdapter's default row layout.
        super(context, 0, reservations);
        this.context = context;
    }

    public class ViewHolder
    {
        TextView clientName;
        TextView details;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        Reservation reservation = getItem(position);

        // A new holder is made on every call and never stored on the view, so both TextViews are
        // looked up again for each row, recycled or not.
        ViewHolder reservationHolder= new ViewHolder();

        // A recycled row is reused as it is; only a missing one is inflated, using parent for
        // layout params without being added to it.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.reservation_item, parent, false);
        }

        reservationHolder.clientName = convertView.findViewById(R.id.reservation_client_name);
        reservationHolder.details = convertView.findViewById(R.id.reservation_details);

        reservationHolder.clientName.setText(reservation.getFirstName() + " " + reservation.getLastName());

        // A field counts as missing when it equals the string "null" or is empty. This branch runs
        // when at least one is missing, and the branches below show the present ones in the order
        // confirmation, date, vendor, joined by single spaces. For example, confirmation "null"
        // with date D and vendor V shows "D V".
        if  ((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals("")) ||
             (reservation.getDepartureDate().equals("null")) || (reservation.getDepartureDate().equals("")) ||
             (reservation.getVendor().equals("null")) || (reservation.getVendor().equals("")))
        {
            // Only the confirmation number is missing, so the date comes before the vendor.
            if  (((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals(""))) &&
                 (!(reservation.getDepartureDate().equals("null")) && !(reservation.getDepartureDate().equals(""))) &&
                 (!(reservation.getVendor().equals("null")) && !(reservation.getVendor().equals(""))))
            {
                reservationHolder.details.setText(reservation.getDepartureDate() + " " + reservation.getVendor());
            }
            else if  ((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals("")) ||
                      !(reservation.getDepartureDate().equals("null")) && !(reservation.getDepartureDate().equals("")) ||
                      (reservation.getVendor().equals("null")) || (reservation.getVendor().equals("")))
            {
                if  ((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals("")) ||
                     (reservation.getDepartureDate().equals("null")) || (reservation.getDepartureDate().equals("")) ||
                     !(reservation.getVendor().equals("null")) && !(reservation.getVendor().equals("")))
                {
                    if  (((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals(""))) &&
                         ((reservation.getDepartureDate().equals("null")) || (reservation.getDepartureDate().equals(""))) &&
                         (!(reservation.getVendor().equals("null")) && !(reservation.getVendor().equals(""))))
                    {
                        // Only the vendor is present.
                        reservationHolder.details.setText(reservation.getVendor());
                    }
                    else if  ((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals("")) ||
                              !(reservation.getDepartureDate().equals("null")) && !(reservation.getDepartureDate().equals("")) ||
                              !(reservation.getVendor().equals("null")) && !(reservation.getVendor().equals("")))
                    {
                        if  (((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals(""))) &&
                             (!(reservation.getDepartureDate().equals("null")) && !(reservation.getDepartureDate().equals(""))) &&
                             ((reservation.getVendor().equals("null")) || (reservation.getVendor().equals(""))))
                        {
                            // Only the departure date is present.
                            reservationHolder.details.setText(reservation.getDepartureDate());
                        }
                        else if  (((reservation.getConfirmationNumber().equals("null")) || (reservation.getConfirmationNumber().equals(""))) &&
                                  ((reservation.getDepartureDate().equals("null")) || (reservation.getDepartureDate().equals(""))) &&
                                  ((reservation.getVendor().equals("null")) || (reservation.getVendor().equals(""))))
                        {
                            // All three are missing, so the details line is blanked, which also
                            // clears text left on a recycled row.
                            reservationHolder.details.setText("");
                        }
                    }
                    else
                    {
                        // Only the confirmation number is present.
                        reservationHolder.details.setText(reservation.getConfirmationNumber());
                    }
                }
                else
                {
                    // Only the vendor is missing, so the confirmation comes before the date.
                    reservationHolder.details.setText(reservation.getConfirmationNumber() + " " + reservation.getDepartureDate());
                }
            }
            else
            {
                // Only the departure date is missing, so the confirmation comes before the vendor.
                reservationHolder.details.setText(reservation.getConfirmationNumber() + " " + reservation.getVendor());
            }
        }
        else
        {
            // All three are present, for example "C1 D1 V1".
            reservationHolder.details.setText(reservation.getConfirmationNumber() + " " + reservation.getDepartureDate() + " " + reservation.getVendor());
        }

        return convertView;
    }
}
