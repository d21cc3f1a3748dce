/*
 * Holds a place's alarm system and its zones, both marked @Expose for Gson.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;
import com.norrizo.data.alarm.AlarmSystem;

import java.util.Vector;

public class NorriZoPlace
{
	@Expose
	public AlarmSystem alarm = new AlarmSystem();
	
	@Expose
	public Vector<NorriZoZone> zones = new Vector<NorriZoZone>();
}
