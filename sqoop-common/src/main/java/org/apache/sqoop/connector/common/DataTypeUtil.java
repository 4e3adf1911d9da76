/*
 * Converts date and time text between a caller-supplied pattern and fixed output patterns, and
 * into java.sql Date, Timestamp and Time values. Parsing builds a fresh SimpleDateFormat from the
 * given pattern on each call, while formatting reuses the shared static formatters, each locked on
 * itself because SimpleDateFormat keeps mutable state between calls. Every parse failure is
 * rethrown as a SqoopException with INTERMEDIATE_DATA_FORMAT_0006, and the Date and Timestamp
 * formatting overloads return null for null input.
 */
package org.apache.sqoop.connector.common;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.IntermediateDataFormatError;

public class DataTypeUtil {
    /**
     * Shared across threads, so every use below is wrapped in synchronized on this same object.
     */
    public static final SimpleDateFormat NOMAL_DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat NOMAL_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat NOMAL_DATETIMEFORMAT_FOR_FILENAME = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS");

    /**
     * Returns epoch milliseconds, with the text read in the JVM default time zone and locale that
     * the new SimpleDateFormat picks up.
     */
    public static long parseTime(String timeStr, String format){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date date = dateFormat.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            throw new SqoopException(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e);
        }
    }

    /**
     * Reparses with the caller's pattern and reformats to millisecond precision; fields the input
     * pattern lacks come out as zero, so pattern "yyyy-MM-dd" yields a time part of 00:00:00.000.
     */
    public static String adjustTimestamp(String timeStr, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            return adjustTimestamp(dateFormat.parse(timeStr));
        } catch (ParseException e) {
            throw new SqoopException(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e);
        }
    }

    public static String adjustTimestamp(Date date){
        if(date == null){
            return null;
        }

        synchronized(NOMAL_DATETIMEFORMAT){
            return NOMAL_DATETIMEFORMAT.format(date);
        }
    }

    public static String adjustDate(String timeStr, String format){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            // The lock covers parse and format together, though only the shared output formatter
            // needs it.
            synchronized(NOMAL_DATEFORMAT){
                return NOMAL_DATEFORMAT.format(dateFormat.parse(timeStr));
            }
        } catch (ParseException e) {
            throw new SqoopException(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e);
        }
    }

    public static String adjustDate(Date date){
        if(date == null){
            return null;
        }

        synchronized(NOMAL_DATEFORMAT){
            return NOMAL_DATEFORMAT.format(date);
        }
    }

    /**
     * A Timestamp is formatted as a Date, so its time of day and nanoseconds are dropped.
     */
    public static String adjustDate(Timestamp date){
        if(date == null){
            return null;
        }

        synchronized(NOMAL_DATEFORMAT){
            return NOMAL_DATEFORMAT.format(date);
        }
    }


    /**
     * Keeps the full parsed milliseconds, including any time of day, rather than truncating to
     * midnight.
     */
    public static java.sql.Date toDate(String timeStr, String format){
        Date date = parseDate(timeStr,format);
        return new java.sql.Date(date.getTime());
    }

    public static Timestamp toTimestamp(String timeStr, String format){
        Date date = parseDate(timeStr,format);
        return new Timestamp(date.getTime());
    }
    public static Time toTime(String timeStr, String format){
        Date date = parseDate(timeStr,format);
        return new Time(date.getTime());
    }

    private static Date parseDate(String timeStr, String format) {
        SimpleDateFormat dateFormat = null;
        try {
            dateFormat = new SimpleDateFormat(format);
            return dateFormat.parse(timeStr);
        } catch (ParseException e) {
            throw new SqoopException(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e);
        }
    }

    /**
     * Underscores and dots replace the space and colons so the result can be used inside a file
     * name.
     */
    public static String getCurrentTimestamp(){
        synchronized(NOMAL_DATETIMEFORMAT_FOR_FILENAME){
            return NOMAL_DATETIMEFORMAT_FOR_FILENAME.format(new Date(System
                            .currentTimeMillis()));
        }
    }

}
