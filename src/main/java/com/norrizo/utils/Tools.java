package com.norrizo.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.norrizo.client.Globals;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Tools {
    private static final String PARTIAL_IP_REGEX = "^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?";

    /**
     * Offset from GMT in minutes at this moment, daylight saving included. An unknown id falls
     * back to GMT and gives 0.
     */
    public static int getTimeZoneOffsetByName(String timeZoneId) {
        return getOffsetMinutes(TimeZone.getTimeZone(timeZoneId));
    }

    /**
     * The phone's own offset from GMT in minutes, the same unit as CuData.timeZone.
     */
    public static int getLocalTimeZoneOffset() {
        return getOffsetMinutes(TimeZone.getDefault());
    }

    /**
     * The current date and time in the given zone, in the phone's medium date and time formats,
     * followed by the zone's offset, e.g. "Mar 5, 2024 14:30 GMT+02:00".
     */
    public static String getTimeStringFromTimeZone(Context context, TimeZone timeZone) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        Date now = new Date();
        return dateFormat.format(now) + " " + timeFormat.format(now) + " " + Globals.formatTimeZone(getOffsetMinutes(timeZone));
    }

    /**
     * One filter that lets an edit through only while the text stays a prefix of a dotted IPv4
     * address with every part at most 255. Deletions are always allowed.
     */
    public static InputFilter[] getIpAddressFilter() {
        InputFilter ipFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (end <= start) {
                    return null;
                }
                String destText = dest.toString();
                String result = destText.substring(0, dstart) + source.subSequence(start, end) + destText.substring(dend);
                if (!result.matches(PARTIAL_IP_REGEX)) {
                    return "";
                }
                for (String part : result.split("\\.")) {
                    if (Integer.parseInt(part) > 255) {
                        return "";
                    }
                }
                // null keeps the typed text unchanged.
                return null;
            }
        };
        return new InputFilter[]{ipFilter};
    }

    private static int getOffsetMinutes(TimeZone timeZone) {
        return timeZone.getOffset(System.currentTimeMillis()) / 60000;
    }
}
