/*
 * True for a null reference or for a string of length zero.
 */
package com.vallerix.orutils;

public class OrStringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
