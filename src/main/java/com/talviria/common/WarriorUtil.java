package com.talviria.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WarriorUtil {

    /**
     * The country of the device's locale, e.g. "US".
     */
    public static String GetCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the given zone, e.g. GetDateFormat(0, "GMT+8:00") gives
     * "1970-01-01 08:00:00".
     */
    public static String GetDateFormat(long millis, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }
}
