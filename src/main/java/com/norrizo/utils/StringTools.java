package com.norrizo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Patterns;

import com.norrizo.client.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class StringTools {
    private static final String emoRegex = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";

    /**
     * Validate Email address
     *
     * @param target Givven CharSequence
     * @return true if valid
     */
    public static final boolean isValidEmail(CharSequence target) {
        // A null target throws NullPointerException here rather than returning false.
        if (StringTools.isNullOrEmpty(target.toString()))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Convert InputStream to string
     *
     * @param inputStream InputStrem
     * @return String
     */
    public static String stringFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                // Reads in 1 KB chunks until end of stream. Bytes are decoded only once at the
                // end, so a UTF-8 character split across two reads stays whole.
                int bytesRead = inputStream.read(buffer, 0, buffer.length);
                if (bytesRead != -1) {
                    baos.write(buffer, 0, bytesRead);
                } else {
                    break;
                }
            }

            return new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any read or decoding failure yields null. The stream is left open either way, and
            // the caller keeps it.
            return null;
        }
    }

    /**
     * Test and append to string buffer a string, or the fallback when it is empty
     *
     * @param sb          String buffer
     * @param strToEnc    String
     * @param strToAppend String
     * @param pref        Fallback used when strToEnc is empty
     */
    public static void testAndAppend(StringBuffer sb, String strToEnc, String strToAppend, String pref) {
        // strToAppend is always appended: ("", ";", "x") gives "x;" and ("a", ";", "x") gives
        // "a;".
        if (isNullOrEmpty(strToEnc)) {
            sb.append(pref);
            sb.append(strToAppend);
        } else {
            sb.append(strToEnc);
            sb.append(strToAppend);
        }
    }

    /**
     * Test and append to string buffer a base 64 encoded string.
     *
     * @param sb          String buffer
     * @param strToEnc    String
     * @param strToAppend String
     * @param pref        Fallback used when strToEnc is empty
     */
    public static void testAndAppend64Encoded(StringBuffer sb, String strToEnc, String strToAppend, String pref) {
        // Only a non-empty value is encoded; the fallback pref is appended as is.
        if (isNullOrEmpty(strToEnc)) {
            sb.append(pref);
            sb.append(strToAppend);
        } else {
            sb.append((NESBase64.Encode(strToEnc)));
            sb.append(strToAppend);
        }
    }

    /**
     * Check if String is null or empty
     *
     * @param inStr String
     * @return true if null or empty
     */
    public static boolean isNullOrEmpty(String inStr) {
        // Also treats "nan", "...", "(null)" and "null" in any case as empty, so isValidEmail and
        // both testAndAppend methods do too.
        if (inStr == null || inStr.length() == 0 || inStr.equalsIgnoreCase("nan") || inStr.equalsIgnoreCase("...") || inStr.equalsIgnoreCase("(null)") || inStr.equalsIgnoreCase("null"))
            return true;

        return false;
    }

    /**
     * Get device model
     *
     * @return String with device model
     */
    public static String getDeviceModel() {
        // On release builds CODENAME is "REL", so this gives "android_REL_" followed by the model.
        return String.format("android_%s_%s", Build.VERSION.CODENAME, Build.MODEL);
    }

    /**
     * Convert time from long to String as string format
     *
     * @param time_mmils Time in millis
     * @param format     Format to use on conversion
     * @return String as string format
     */
    public static String getTime(long time_mmils, String format) {
        // Uses the device's default time zone. For 09:05:03, "H:m:s" gives "09:05:03" and any
        // other non-null format gives "09:05". A null format throws.
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(time_mmils);

        calendar.setTime(date);

        int l_hour = calendar.get(Calendar.HOUR_OF_DAY);
        int l_minute = calendar.get(Calendar.MINUTE);
        int l_second = calendar.get(Calendar.SECOND);

        String timestamp;

        timestamp = twoDigits(l_hour);
        timestamp += ":" + twoDigits(l_minute);

        if (format.compareTo("H:m:s") == 0) {
            timestamp += ":" + twoDigits(l_second);

            return new String(timestamp);
        } else if (format.compareTo("H:m") == 0) {
            return new String(timestamp);
        } else {
            return new String(timestamp);
        }
    }

    /**
     * Convert long to string as string format
     *
     * @param time_mmils long time in millis
     * @param format     String format to use on conversion
     * @return String as string format
     */
    public static String getDate(long time_mmils, String format) {
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = new Date(time_mmils);

            calendar.setTime(date);

            int l_day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so January becomes 1.
            int l_month = calendar.get(Calendar.MONTH) + 1;
            int l_year = calendar.get(Calendar.YEAR);

            String timestamp;
            if (format.compareTo("Y-m-d") == 0) {
                timestamp = l_year + "-";
                timestamp += twoDigits(l_month) + "-";
                timestamp += twoDigits(l_day);
            } else if (format.compareTo("d-m-Y") == 0) {
                timestamp = twoDigits(l_day) + "-";
                timestamp += twoDigits(l_month) + "-";
                timestamp += l_year;
            } else {
                // Unknown formats fall back to day/month/year with two-digit day and month.
                timestamp = twoDigits(l_day) + "/";
                timestamp += twoDigits(l_month) + "/";
                timestamp += l_year;
            }

            return timestamp;
        } catch (Exception e) {
            // Reached, for example, when format is null.
            return "_/_/_";
        }
    }

    /**
     * Helper method for string
     *
     * @param value Int to use as value in string
     * @return String
     */
    private static String twoDigits(int value) {
        // Pads 0 to 9 to two digits, so 5 gives "05". Negative values are not padded.
        return value < 10 ? new String("0" + Integer.toString(value)) : new String(Integer.toString(value));
    }

    /**
     * Under an hour it shows truncated minutes, so 45.9 gives "45". Otherwise it shows hours and
     * minutes, so 135.7 gives "02:15". Hours past 99 widen beyond two digits.
     */
    public static String minutesToHours(Context c, double time) {
        String ret = "";

        if (time < 60) {
            ret = String.format("%d\n%s", (int) time, c.getString(R.string.min));
        } else {
            int timeInt = (int) time;

            int min = timeInt % 60;
            int hour = timeInt / 60;

            ret = String.format("%02d:%02d\n%s", hour, min, c.getString(R.string.hour));
        }

        return ret;
    }

    /**
     * Same rules as minutesToHours, but with a space instead of a newline before the unit.
     */
    public static String minutesToHoursOneLine(Context c, double time) {
        String ret = "";

        if (time < 60) {
            ret = String.format("%d %s", (int) time, c.getString(R.string.min));
        } else {
            int timeInt = (int) time;

            int min = timeInt % 60;
            int hour = timeInt / 60;

            ret = String.format("%02d:%02d %s", hour, min, c.getString(R.string.hour));
        }

        return ret;
    }

    /**
     * Convert byte[] to hex string
     *
     * @param in byte[]
     * @return String of bytearray as hex string
     */
    public static String byteArray2HexString(byte[] in) {
        {
            String hex = "";
            // A null array gives an empty string.
            if (in != null) {
                for (int i = 0; i < in.length; ++i) {
                    hex += byte2HexString(in[i]);
                }
            }
            return hex;
        }
    }

    /**
     * Converts byte to hex string
     *
     * @param value byte
     * @return String of byte as hex string
     */
    public static String byte2HexString(byte value) {
        short unsigned = value;
        // Maps the signed byte into 0 to 255, so -1 becomes 255 and gives "FF". The high nibble
        // comes first, always as two uppercase digits.
        if (unsigned < 0) unsigned += 256;
        String hex = "";
        for (int i = 0; i < 2; ++i) {
            byte nibble;
            if (1 == i) nibble = (byte) (unsigned & 0x0f);
            else nibble = (byte) (unsigned >> 4);
            switch (nibble) {
                case 0:
                    hex += "0";
                    break;
                case 1:
                    hex += "1";
                    break;
                case 2:
                    hex += "2";
                    break;
                case 3:
                    hex += "3";
                    break;
                case 4:
                    hex += "4";
                    break;
                case 5:
                    hex += "5";
                    break;
                case 6:
                    hex += "6";
                    break;
                case 7:
                    hex += "7";
                    break;
                case 8:
                    hex += "8";
                    break;
                case 9:
                    hex += "9";
                    break;
                case 10:
                    hex += "A";
                    break;
                case 11:
                    hex += "B";
                    break;
                case 12:
                    hex += "C";
                    break;
                case 13:
                    hex += "D";
                    break;
                case 14:
                    hex += "E";
                    break;
                case 15:
                    hex += "F";
                    break;
            }
        }
        return hex;
    }

    /**
     * Checks if string contain emoji
     *
     * @param text String to check
     * @return true if an emoji is found
     */
    public static boolean hasEmoji(String text) {
        // The pattern is compiled on every call, and a null text throws NullPointerException.
        Pattern p = Pattern.compile(emoRegex);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * Counts user-perceived characters, not chars: "e" plus a combining accent counts 1, though
     * length() is 2. Empty input gives 0.
     */
    public static int getGraphicLength(String inputString) {
        int ret = 0;
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(inputString);
        while (iterator.next() != BreakIterator.DONE) ret++;
        return ret;
    }
}
