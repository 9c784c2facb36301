/*
 * Static helpers used across the library: a corrected current time, decoding of position-indexed
 * hex strings, parsing of server date strings, countdowns to a deadline, mapping of alert codes to
 * localized text and a severity, line-based text reading, and Java serialization to files or byte
 * arrays. realDate and translate read the CobraServerLibrary singleton (its time delta and
 * context) at call time. The two date parsers share static SimpleDateFormat fields and reset their
 * time zone before each parse.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.os.SystemClock;

import com.tordefen.mobile.shared.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
    /**
     * With a delta recorded, the time is SystemClock.elapsedRealtime(), the milliseconds since
     * boot, plus that delta, so later changes to the device wall clock do not affect it. A delta
     * of exactly 0 counts as none recorded, and the wall clock is used.
     */
    public static Date realDate() {
        if(CobraServerLibrary.getInstance().realUtcTimeDelta == 0L)
            return new Date();
        else{
            return new Date(SystemClock.elapsedRealtime() + CobraServerLibrary.getInstance().realUtcTimeDelta );
        }

    }

    /**
     * Decodes a string made of 4-character groups: a 2-digit hex position
     * (optionally prefixed by a non-digit character) followed by a 2-digit hex character code.
     */
    public static String  dk(String s) {
        // One output character per 4-character group. A position at or past that count throws
        // ArrayIndexOutOfBoundsException, and positions never written stay char 0.
        int[] xlat = new int[s.length() / 4];
        StringBuilder str = new StringBuilder();
        int len = s.length();
        // The length must be a multiple of 4, or the substring for the last group runs past the
        // end and throws.
        for(int i = 0; i < len; ) {
            String s1 = s.substring(i, i+2);
            i += 2;
            String s2 = s.substring(i, i+2);
            i += 2;

            // ':' follows '9', so any non-digit first character, letters included, is dropped and
            // the position is the remaining hex digit: "x3" and "a3" both give position 3.
            if(s1.charAt(0) >= ':') {
                s1 = s1.substring(1);
            }

            // Groups may arrive in any order: "01420041" sets xlat[1] = 0x42 and xlat[0] = 0x41,
            // giving "AB".
            xlat[Integer.parseInt(s1, 16)] = Integer.parseInt(s2, 16);
        }

        for(int i = 0; i < len/4; i++) {
            str.append((char)xlat[i]);
        }

        return str.toString();
    }

    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat fullDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Null, empty or unparseable text gives null. DateFormat.parse(String) needs only a matching
     * prefix, so trailing text such as fractional seconds is ignored.
     */
    public static Date parseStringDate(String dateString) {
        if(dateString == null || dateString.isEmpty())
            return null;

        // "UNLIMITED", in any case, becomes a far-future date instead of null.
        if("UNLIMITED".equalsIgnoreCase(dateString))
            dateString = "2100-01-01T00:00:00";

        try {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise. The pattern's
            // fields are read in the zone set here.
            dateFormatter.setTimeZone(TimeZone.getTimeZone("X"));
            return dateFormatter.parse(dateString);
        } catch (ParseException e) {
            Logger.error("ParseDateEx", e);
        }

        return null;
    }

    /**
     * Same flow as parseStringDate, with milliseconds. The 'Z' is matched as literal text, not as
     * an offset, so the zone comes only from setTimeZone.
     */
    public static Date parseFullStringDate(String dateString) {
        if(dateString == null || dateString.isEmpty())
            return null;

        if("UNLIMITED".equalsIgnoreCase(dateString))
            dateString = "2100-01-01T00:00:00.000Z";

        try {
            fullDateFormatter.setTimeZone(TimeZone.getTimeZone("X"));
            return fullDateFormatter.parse(dateString);
        } catch (ParseException e) {
            Logger.error("ParseDateEx", e);
        }

        return null;
    }

    /**
     * Rounds to the nearest multiple of 5, halves upward: 12 gives floor(14.5/5)*5 = 10, 13 gives
     * 15, and -3 gives floor(-0.1)*5 = -5.
     */
    public static int roundSpeed(int speed) {
        return (int) (Math.floor((speed + 2.5) / 5.0)) * 5;
    }

    /**
     * Negative once the date has passed. There is no null check here, so a null date throws
     * NullPointerException.
     */
    public static long getMillisLeft(Date date) {
        return date.getTime() - System.currentTimeMillis();
    }

    /**
     * Truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1. Past dates stay negative, and
     * the value is clamped to the int range.
     */
    public static int getSecondsLeft(Date date) {
        if(date == null)
            return 0;

        long secondsLeft = (date.getTime() - System.currentTimeMillis()) / 1000;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(secondsLeft, Integer.MAX_VALUE));
    }

    /**
     * Null or past dates give 0. Otherwise whole minutes plus one: 0 ms and 59999 ms give 1, and
     * 60000 ms gives 2.
     */
    public static int getMinutesLeft(Date date) {
        if(date == null)
            return 0;

        long millisLeft = date.getTime() - System.currentTimeMillis();

        if(millisLeft < 0)
            return 0;
        else
            return (int) (millisLeft / (60*1000)) + 1;
    }

    /**
     * Listed codes match case-insensitively and set alertLevel[0] to 0, 2 or 3 when an array is
     * passed. Other codes leave alertLevel untouched and look up a string resource named "alert_"
     * plus the code. If no such resource exists or the lookup throws, the code itself is returned.
     */
    public  static String getTranslatedAlertMessage(Context context, String safCode, int[] alertLevel) {
        if("wel".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 0;
            return context.getString(R.string.alert_wel);
        } else if("tha".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_tha);
        } else if("SERVER".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_SERVER);
        } else if("mo1".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_mo1);
        } else if("mo2".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_mo2);
        } else if("sab".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_sab);
        } else if("ign".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_ign);
        } else if("in1".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_in1);
        } else if("in2".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_in2);
        } else if("in4".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_in4);
        } else if("pcb".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_pcb);
        } else if("gsj".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_gsj);
        } else if("gps".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_gps);
        } else if("hce".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_hce);
        } else if("gme".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_gme);
        } else if("tme".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_tme);
        } else if("sme".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_sme);
        } else if("fme".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_fme);
        } else if("spd".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_spd);
        } else if("zin".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_zin);
        } else if("zou".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_zou);
        } else if("dcb".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_dcb);
        } else if("bat".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_bat);
        } else if("acc".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 2;
            return context.getString(R.string.alert_acc);
        } else if("tra".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_tra);
        } else if("crash_start".equalsIgnoreCase(safCode)) {
            if(alertLevel != null)
                alertLevel[0] = 3;
            return context.getString(R.string.alert_crash_start);
        }

        try {
            int resourceId = context.getResources().getIdentifier("alert_" + safCode,"string", context.getApplicationContext().getPackageName());

            if (resourceId != 0) {
                return context.getString(resourceId);
            }
        } catch (Exception ex) {
        }

        return safCode;
    }

    /**
     * Lines are joined with "\n", so \r\n and \r endings are normalised and a trailing newline is
     * lost. It decodes with the platform default charset and does not close the stream, so the
     * caller keeps ownership of it.
     */
    public static String readTextFile(InputStream inputStream) throws IOException {
        StringBuilder buf = new StringBuilder();
        BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));
        String str;
        while ((str = in.readLine()) != null) {
            // Every line gets a leading separator, and the first one is cut off below: "a","b"
            // builds "\na\nb" and returns "a\nb".
            buf.append("\n");
            buf.append(str);
        }
        if(buf.length() > 0)
            return buf.toString().substring(1);
        else
            return buf.toString();
    }

    /**
     * Replaces any file at path with obj in Java serialized form, creating missing parent
     * directories first. path needs a parent component, because getParentFile() is null for a bare
     * name. Everything obj references must be Serializable.
     */
    public static void serializeObjectToFile(String path, Object obj) throws Exception {
        File file = new File(path);

        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        if(file.exists())
            file.delete();

        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
            out.flush();
            // Closing the object stream flushes its buffered data into fileOut. The finally block
            // still closes fileOut if writeObject throws.
            out.close();
        } finally {
            fileOut.close();
        }
    }

    /**
     * A missing file throws FileNotFoundException before the try. The caller casts the returned
     * object.
     */
    public static Object deserializeObjectFromFile(String path) throws Exception {
        File file = new File(path);
        FileInputStream fileIn = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            Object obj = in.readObject();
            in.close();
            return obj;
        } finally {
            fileIn.close();
        }
    }

    /**
     * The reverse of serializeObject. ClassNotFoundException and stream errors propagate to the
     * caller.
     */
    public static Object deserializeObject(byte[] objectBuffer) throws Exception {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(objectBuffer);
        ObjectInputStream objectIn = new ObjectInputStream(byteStream);
        Object obj = objectIn.readObject();
        objectIn.close();
        return obj;
    }

    public static byte[] serializeObject(Object obj) throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(byteStream);
        objectOut.writeObject(obj);
        objectOut.flush();
        // close() pushes the stream's buffered block data into byteStream, so the array must be
        // taken after it or the bytes could be truncated.
        objectOut.close();
        return byteStream.toByteArray();
    }

    /**
     * Looks a string resource up by name in the library context. An unknown name returns id
     * itself, so a missing translation shows the raw key.
     */
    public static String translate(String id) {
        int resourceId = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(id, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
        if(resourceId != 0)
            return CobraServerLibrary.getInstance().ctx.getResources().getString(resourceId);
        else
            return id;
    }

    /**
     * When no resource matches, id is returned with formatArgs not applied.
     */
    public static String translate(String id, Object... formatArgs) {
        int resourceId = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(id, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
        if(resourceId != 0)
            return CobraServerLibrary.getInstance().ctx.getResources().getString(resourceId, formatArgs);
        else
            return id;
    }

}
