package util;

import com.google.android.gms.common.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Returns "" when the input is blank or does not parse with inputFormate. Both patterns use
     * the device's default locale.
     */
    public static String changeDateFormat(String inputFormate, String outputFormate, String inputDateString) {

        if (Strings.isEmptyOrWhitespace(inputDateString)) {
            return "";
        }

        SimpleDateFormat formatter2 = new SimpleDateFormat(inputFormate, Locale.getDefault());
        SimpleDateFormat formatter1 = new SimpleDateFormat(outputFormate, Locale.getDefault());
        Date date = null;
        try {
            date = formatter2.parse(inputDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            return formatter1.format(date);
        }
        return "";
    }
}
