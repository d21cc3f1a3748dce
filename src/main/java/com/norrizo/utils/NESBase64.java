package com.norrizo.utils;

import com.vallerix.orutils.OrBase64;

import java.nio.charset.StandardCharsets;

/**
 * String to string Base64 for values kept in local storage: the text is taken as UTF-8 and
 * encoded with OrBase64's URL-safe alphabet, so the result never holds '#' or a quote.
 */
public class NESBase64 {

    public static String Encode(String text) {
        return OrBase64.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64, such as a length that is not a
     * multiple of 4.
     */
    public static String Decode(String encoded) {
        return new String(OrBase64.decode(encoded), StandardCharsets.UTF_8);
    }
}
