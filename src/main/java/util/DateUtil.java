package util;

import com.google.android.gms.common.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Returns "" when the input is blank or does not parse with inputFormat. Both patterns use
     * the device's default locale.
     */
    public static String changeDateFormat(String inputFormat, String outputFormat, String inputDateString) {

        if (Strings.isEmptyOrWhitespace(inputDateString)) {
            return "";
        }

        SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());
        Date date = null;
        try {
            date = inputFormatter.parse(inputDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            return outputFormatter.format(date);
        }
        return "";
    }
}
