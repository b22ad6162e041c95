package taskManager.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lorrotia.erezmobile.R;

import java.util.Calendar;

import util.DateUtil;

/**
 * setmTextView must be called before the dialog is shown. The field is read when the dialog is
 * created and written when a date is picked. When the system recreates the dialog (after a
 * rotation or a process restore) the field is not set, so it closes instead of opening.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    TextView mTextView;

    public TextView getmTextView() {
        return mTextView;
    }

    public void setmTextView(TextView mTextView) {
        this.mTextView = mTextView;
    }

    int day, month, year;
    String dayStr, monthStr, yearStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTextView == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        if (!mTextView.getText().toString().isEmpty()) {
            // The field's text must be in "MMM d, yyyy" form, for example "Mar 15, 2021", before
            // it is converted and split.
            String strTxt = DateUtil.changeDateFormat("MMM d, yyyy", "MM/dd/yyyy", mTextView.getText().toString());
            // example output 03/15/2021
            String[] list = strTxt.split("/");
            monthStr = list[0];
            dayStr = list[1];
            yearStr = list[2];
            // Calendar months start at 0, so "03" becomes 2.
            month = Integer.parseInt(monthStr) - 1;
            year = Integer.parseInt(yearStr);
            day = Integer.parseInt(dayStr);
        } else {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day) {
            @Override
            protected void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                if (day != 0) {
                    // Looks up a view whose id equals the selected day value
                    View dayPicker = findViewById(day);
                    if (dayPicker != null) {
                        dayPicker.setVisibility(View.GONE);
                    }
                }

            }
        };
        // Dates before the current time cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month is converted back to 1-based. Year 2021, month 2, day 17 gives "3/17/2021".
        String strTxt1 = month + 1 + "/" + day + "/" + year;
        // example output Mar 17, 2021
        strTxt1 = DateUtil.changeDateFormat("MM/dd/yyyy", "MMM d, yyyy", strTxt1);
        mTextView.setText(strTxt1);
    }

}
