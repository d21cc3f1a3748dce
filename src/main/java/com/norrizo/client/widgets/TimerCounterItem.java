/*
 * Holds a countdown time as a six-digit HHMMSS string that is edited like a keypad entry, with
 * digits shifted in and removed at the right end. Every edit re-parses the string into hours,
 * minutes and seconds and checks them against maxValueInSeconds. That limit stays 0 until
 * setMaxValueInSeconds is called, so before then any nonzero time fails validation.
 */
package com.norrizo.client.widgets;

import com.vallerix.logger.OrLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerCounterItem {

	private String timerString = "000000";
	private int seconds = 0;
	private int minutes = 0;
	private int hours = 0;
	private int maxValueInSeconds;
	
	public TimerCounterItem(String p_initValue)
	{
		timerString = p_initValue;
		convertToTime();
	}
	
	
	public TimerCounterItem setMaxValueInSeconds(int maxValueInSeconds) {
		this.maxValueInSeconds = maxValueInSeconds;
		return this;
	}


	public boolean pushDigit(CharSequence s)
	{
		// Appending and then keeping characters 1 to 6 shifts a single digit in from the right:
		// "000012" plus "3" becomes "000123", which is 1 minute 23 seconds.
		timerString += s.toString();
		timerString = timerString.substring(1,7);
		convertToTime();
		return isValid();
	}
	
	public String getTimerString() 
	{
		return timerString.substring(0,2) + ":" + timerString.substring(2,4) + ":" + timerString.substring(4,6);
	}

	public String getTimerMaxString() 
	{
		Date date = new Date(maxValueInSeconds*1000);
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String display = formatter.format(date);

		OrLogger.debug("getTimerMaxString : " + maxValueInSeconds + " string : " + display + " Date : " +  date.toString());

		return display;
	}
	
	public boolean deleteChar() 
	{
		// Drops the last digit and pads on the left, so "000123" becomes "000012".
		timerString = "0" + timerString.substring(0, 5);
		
		convertToTime();

		return isValid();
	}

	private void convertToTime()
	{
		seconds = Integer.valueOf(timerString.substring(4,6));
		minutes = Integer.valueOf(timerString.substring(2,4));
		hours = Integer.valueOf(timerString.substring(0,2));
	}
	
	public int getTimeInSeconds()
	{
		return (hours*3600) + (minutes*60) + seconds;
	}
	
	public void setValueInSeconds(int p_valueInSeconds)
	{
		seconds = p_valueInSeconds % 60;
		minutes = (p_valueInSeconds / 60) % 60;
		// For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, and the string
		// "010205".
		hours = p_valueInSeconds / 3600;
		timerString = String.format("%02d%02d%02d", hours,minutes,seconds);
	}
	
	private boolean isValid()
	{
		return ((hours < 9) && (minutes < 60) && (seconds < 60) && (getTimeInSeconds() <= maxValueInSeconds));

	}
}
