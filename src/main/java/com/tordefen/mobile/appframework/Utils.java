/*
 * Static helpers with no state of their own: unit conversion, turning a drawable into a bitmap,
 * date formatting that reads the user's date and time patterns from Prefs on each call, string
 * lookup by resource name, polyline encoding, manifest meta-data, and whole-file reads and writes.
 * The date helpers build a new SimpleDateFormat on every call. The string helpers fall back to the
 * name itself when no resource matches.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.Button;

import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Helpers of the modules: sizes, images, dates in the user's formats, strings by name, files. */
public class Utils {

    public static int dpToPx(float dp, Resources resources) {
        // applyDimension multiplies by the display density, and the cast drops the fraction: 10.3
        // dp at density 2.0 gives 20.6, so 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int pxToDp(int px, Resources resources) {
        // The division by density is truncated: 25 px at density 2.0 gives 12 dp, so a round trip
        // through dpToPx can lose a unit.
        return (int) (px / resources.getDisplayMetrics().density);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned rather than a new one, so drawing into the
        // result changes the drawable's image.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size report -1, and the floor of 1 keeps createBitmap from being
        // asked for a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable that was passed in, and it keeps these bounds after the
        // call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static float getFloatResource(Context context, int resId) {
        TypedValue value = new TypedValue();
        // true resolves a reference to another resource before the type is read.
        context.getResources().getValue(resId, value, true);
        // A dimension comes back in pixels for this display; any other type is read as a plain
        // float.
        return value.type == TypedValue.TYPE_DIMENSION
                ? value.getDimension(context.getResources().getDisplayMetrics()) : value.getFloat();
    }

    public static String formatDate(Date date) {
        // date must not be null here; the two-argument form handles null.
        return new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat()).format(date);
    }

    public static String formatDate(Date date, String ifNull) {
        return date == null ? ifNull : formatDate(date);
    }

    public static String formatTime(Date date, boolean showTime) {
        if (date == null) {
            return "";
        }
        // Only the exact setting 12h picks the 12-hour clock; any other value, null included,
        // gives 24-hour.
        String pattern = "12h".equals(Prefs.getAppPrefs().getTimeFormat()) ? "hh:mm a" : "HH:mm";
        // With showTime false only the hour is left: hh:mm a becomes hh a, and HH:mm becomes HH.
        return new SimpleDateFormat(showTime ? pattern : pattern.replace(":mm", "")).format(date);
    }

    public static String formatDateTime(Date date, boolean showSeconds) {
        if (date == null) {
            return "";
        }
        // Seconds are added on either clock; for example, 24-hour with seconds appends HH:mm:ss to
        // the date pattern after a space.
        String time = "12h".equals(Prefs.getAppPrefs().getTimeFormat())
                ? (showSeconds ? "hh:mm:ss a" : "hh:mm a") : (showSeconds ? "HH:mm:ss" : "HH:mm");
        return new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat() + " " + time).format(date);
    }

    public static String getLastUpdateString(Date date) {
        // The label comes from the string resource named last_update, or is that name itself when
        // there is no such resource; a null date shows a dash.
        return getString("last_update") + " " + (date == null ? "-" : formatDateTime(date, false));
    }

    public static Date parseDateString(String date, String pattern) {
        try {
            // Every failure gives null instead of an exception: a null or unparsable string, or a
            // bad pattern.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /** The string resource of that name, or the name itself when there is none. */
    public static String getString(Context context, String name) {
        if (name == null) {
            return null;
        }
        // getIdentifier returns 0 when the app's package has no string of that name, and the name
        // is then returned unchanged.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    public static String getString(String name, Context context) {
        return getString(context, name);
    }

    public static String getString(String name) {
        // The static CobraAppLib.context must be set before the first call.
        return getString(CobraAppLib.context, name);
    }

    public static String getPrettyErrorMessage(Exception e, String defaultMessage) {
        // Only a CobraNetworkException that has a message is translated. Its message is looked up
        // as a resource name and shown as it is when nothing matches.
        if (e instanceof CobraNetworkException && e.getMessage() != null) {
            return getString(e.getMessage());
        }
        return defaultMessage;
    }

    public static CharSequence toTitleCase(CharSequence text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean newWord = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(newWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only whitespace starts a new word, so hyphens and apostrophes don't: "jean-luc
            // O'NEIL" becomes "Jean-luc O'neil".
            newWord = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    /** Encodes a path in Google's encoded polyline format. */
    public static String encodePolyLine(List<LatLng> path) {
        StringBuilder encoded = new StringBuilder();
        // Each point is written as its difference from the previous point, and the first point is
        // measured from 0,0.
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            // The value is scaled to five decimal places and rounded, so 48.858844 becomes
            // 4885884.
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        // A left shift frees the low bit for the sign, and negative values are inverted: -1
        // becomes 1, and 100 becomes 200.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Writes 5-bit groups, lowest first. Every group except the last has 0x20 set, and each is
        // offset by 63 into printable ASCII. For 200 the groups are 8 and then 6, written as g
        // then E.
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }

    /** The drawable name of a car model's image: lower case, other characters as '_'. */
    public static String getCarFileName(String model) {
        // "Model S-3" becomes "model_s_3", and null gives an empty string.
        return model == null ? "" : model.toLowerCase().replaceAll("[^a-z0-9]", "_");
    }

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest has no meta-data block, has no entry of that name, or the
            // package lookup fails.
            return ai.metaData == null ? null : ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file's length at the time of the call. The loop keeps
        // reading because one read may return fewer bytes than asked. It stops early at end of
        // file and leaves the remaining bytes zero.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return data;
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        // A FileOutputStream opened without append replaces any existing content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void tintButton(Button button, int backgroundColor, int textColor) {
        // ViewCompat applies the background tint on older platform levels too; the text colour is
        // set separately and is not part of the tint.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(backgroundColor));
        button.setTextColor(textColor);
    }
}
