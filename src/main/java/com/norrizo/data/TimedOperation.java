/*
 * One scheduled action: a value applied at hour:min on the days set in a bitmask, with helpers
 * that format and parse the time and turn the mask into day names or day indexes.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;
import com.norrizo.client.Globals;

import java.util.ArrayList;
import java.util.List;

public class TimedOperation 
{
	@Expose
	public int value;
	
	@Expose
	public int hour; 
	
	@Expose
	public int min; 
	
	@Expose
	public int days; 
	
	public TimedOperation()
	{
	}
	
	public TimedOperation(TimedOperation timedOperation)
	{
		this.days = timedOperation.days;
		this.hour = timedOperation.hour;
		this.min = timedOperation.min;
		this.value = timedOperation.value;
	}

	public String getDaysString()
	{
		String daysString = "";
		
		// Only exactly 0x7F (bits 0 to 6 set, bit 7 clear) gets the single every-day string. Any
		// other mask adds one name per set bit, and the last comma is trimmed.
		if (days == 0x7F)
		{
			return Globals.everyDayString;
		}
		else
		{
			int mask = 1;
			
			// Seven week days plus the holiday bit
			for (int i = 0; i < 8; i++)
			{
				if ((days & mask) != 0)
				{
					daysString += (Globals.getDayName(i) + ", ");
				}
				
				mask = mask << 1;
			}
		}

		return daysString.length() > 0 ? daysString.substring(0, (daysString.length() - 2)) : daysString;
	}

	public String getTimeString()
	{
		// Zero-pads values below 10: hour 7 and min 5 give 07:05.
		return (hour < 10 ? "0" : "") + this.hour + ":" + (min < 10 ? "0" : "") + this.min;
	}
	
	public boolean fromTimeString(String timeString)
	{
		boolean isFailed = false;
		
		String[] time = timeString.split(":");
		
		if (time.length == 2)
		{
			hour = Integer.parseInt(time[0]);
			min = Integer.parseInt(time[1]);
		}
		else
		{
			isFailed = true;
		}
		
		// Returns true on failure; a part that is not a number makes parseInt throw.
		return isFailed;
	}

	public List<Integer> getDaysList() 
	{
		ArrayList<Integer> daysList = new ArrayList<Integer>();

		// With holiday active, bit 7 set gives every index 0 to 6 and bit 7 clear gives an empty
		// list; otherwise days 0x05 gives [0, 2].
		if(Globals.cuData.isHolidayActive())
		{
			if ((this.days & (1 << 7)) != 0)
			{
				for(int i = 0 ; i < 7 ; i++)
				{
					daysList.add(i);
				}
			}
		}
		else
		{
			int day = 1;
			for(int i = 0 ; i < 7 ; i++)
			{
				if ((this.days & day) != 0)
				{
					daysList.add(i);
				}
				day = day << 1;
			}
		}
		
		return daysList;
	}
}
