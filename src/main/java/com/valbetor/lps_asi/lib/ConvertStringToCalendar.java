/*
 * Parses a date string with the given pattern into a Calendar.
 */
package com.valbetor.lps_asi.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConvertStringToCalendar {
    public static Calendar convert(String date, String format){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            calendar.setTime(sdf.parse(date));
        } catch (ParseException e) {
        }
        return calendar;
    }
}
