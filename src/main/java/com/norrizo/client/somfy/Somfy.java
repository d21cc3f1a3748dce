/*
 * Integer command codes: single buttons use separate bits, and paired codes OR two bits with
 * 0x1000.
 */
package com.norrizo.client.somfy;

public class Somfy {
    public static final int MY_VAL = 0x01;
    public static final int UP_VAL = 0x02;
    public static final int DOWN_VAL = 0x04;
    /**
     * Evaluates to 0x1003; UP_DOWN_VAL is 0x1006 and MY_DOWN_VAL is 0x1005.
     */
    public static final int MY_UP_VAL = MY_VAL | UP_VAL | 0x1000;
    public static final int UP_DOWN_VAL = UP_VAL | DOWN_VAL | 0x1000;
    public static final int MY_DOWN_VAL = MY_VAL | DOWN_VAL | 0x1000;
    public static final int PROGRAM_VAL = 0x1008;
}
