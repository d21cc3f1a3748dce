/*
 * A numbered, named zone holding unit items; only the @Expose fields take part in Gson output.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;

import java.util.Vector;

public class NorriZoZone
{
	@Expose
	public int id;
	
	@Expose
	public String name;
	
	@Expose
	public boolean isClosed;
	
	@Expose 
	public Vector<UnitItem> items = new Vector<UnitItem>();
	
	/**
	 * A no-argument constructor gives Gson something to call before it fills the fields.
	 */
	public NorriZoZone()
	{
		
	}
	
	public NorriZoZone(int id, String name)
	{
		this.name = name;
		this.id = id;
	}
	
	@Override
	public String toString() 
	{
		// Id 3 and name Kitchen give 3,Kitchen.
		return id + "," + name;
	}
	
	public boolean isEmpty()
	{
		// True if the zone contains no unit
		return items.size() == 0;
	}
	
	public void addUnitItem(UnitItem item)
	{
		items.add(item);
	}	
}
