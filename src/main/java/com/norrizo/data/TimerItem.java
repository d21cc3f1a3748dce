/*
 * A timer on one unit: its operations, active flag, mode and the unit's type number. The copy
 * constructor copies each operation, so editing the copy leaves the source unchanged.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;

import java.util.Vector;

public class TimerItem 
{
	@Expose
	public int timerId;
	
	@Expose
	public boolean active;
	
	@Expose
	public Vector<TimedOperation> operations = new Vector<TimedOperation>();
	
	@Expose
	public int unitId;
	
	@Expose
	public int type; // EndUnitType.value;
	
	@Expose
	public int mode = TimerMode.NORMAL;
	
	public TimerItem()
	{
		
	}
	
	public TimerItem(TimerItem timerItem)
	{
		this.timerId = timerItem.timerId;
		this.active = timerItem.active;
		this.unitId = timerItem.unitId;
		this.type = timerItem.type;
		this.mode = timerItem.mode;
		
		for (TimedOperation timedOperation: timerItem.operations)
		{
			operations.add(new TimedOperation(timedOperation));
		}
	}

	public boolean isInDay(int days)
	{
		boolean isInDay = false;
		
		for (TimedOperation timedOperation: this.operations)
		{
			// Any shared bit counts: days 0x02 matches an operation with 0x03.
			if ((timedOperation.days & days) != 0)
			{
				isInDay = true;
				break;
			}
		}
		
		return isInDay;
	}

	public boolean isAlarmTimer()
	{
		// type holds an EndUnitType value, so this compares it against 400.
		return (this.type == EndUnitType.ALARM_SYSTEM.getValue());
	}	
}
