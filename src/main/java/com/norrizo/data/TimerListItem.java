package com.norrizo.data;

import java.util.Vector;

/**
 * A timer together with the unit it belongs to, for timer lists. unitItem is not exposed, so the
 * object is sent to the CU as a plain TimerItem.
 */
public class TimerListItem extends TimerItem
{
	public UnitItem unitItem;
	
	public TimerListItem(TimerItem timerItem, UnitItem unitItem)
	{
		super(timerItem);
		this.unitItem = unitItem;
	}
	
	/**
	 * One entry per timer of the unit, in the unit's order. The entries are copies, so editing
	 * them leaves unitItem.timers unchanged.
	 */
	public static Vector<TimerListItem> getAllTimers(UnitItem unitItem)
	{
		Vector<TimerListItem> ret = new Vector<TimerListItem>();
		
		for (TimerItem timerItem: unitItem.timers)
		{
			ret.add(new TimerListItem(timerItem, unitItem));
		}
		
		return ret;
	}
}
