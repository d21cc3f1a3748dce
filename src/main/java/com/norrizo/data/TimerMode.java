/*
 * Integer constants for TimerItem.mode, whose default is NORMAL.
 */
package com.norrizo.data;

public class TimerMode
{
	public static final int NORMAL = 0;
	public static final int SUNRISE = 1;
	public static final int SUNSET = 2;
}
