/*
 * Gson-exposed pair of a scenario type and a unit list, matching the four per-scenario lists that
 * AlarmSystem keeps.
 */
package com.norrizo.data.alarm;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.data.GsonSerializable;

import java.util.ArrayList;

public class UpdateAlarmScenarioParams implements GsonSerializable {
	@Expose
	public AlarmSystem.AlarmScenarioType type;
	
	@Expose
	public ArrayList<UnitItemBase> scenario = new ArrayList<>();
}
