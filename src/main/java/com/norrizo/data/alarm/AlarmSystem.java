/*
 * Holds the alarm's current mode and state plus four unit lists, one per AlarmScenarioType, and
 * answers whether a unit belongs to a scenario or is currently watched. isSensorActive combines
 * the mode with scenario membership through doesScenarioContainsSensor. getUnitItem presents the
 * whole system as one cached UnitItem that carries a copy of the timers. Mode names come from the
 * app's string resources.
 */
package com.norrizo.data.alarm;

import com.google.gson.annotations.Expose;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.GsonSerializable;
import com.norrizo.data.TimerItem;
import com.norrizo.data.UnitItem;

import java.util.ArrayList;
import java.util.Vector;

public class AlarmSystem implements GsonSerializable {

	public enum State {
		AWAY, HOME;
	}
	
	/**
	 * Selects which of the away, home, silent or audible lists doesScenarioContainsSensor
	 * searches.
	 */
	public enum AlarmScenarioType {
		AWAY, AT_HOME, SILENT, AUDIBLE
	}
	
	@Expose
	public boolean show = true;
	@Expose
	public AlarmMode mode = AlarmMode.DISARMED;
	@Expose
	public AlarmState state = AlarmState.OFF;
	@Expose
	public ArrayList<UnitItemBase> away = new ArrayList<>();
	@Expose
	public ArrayList<UnitItemBase> home = new ArrayList<>();
	@Expose
	public ArrayList<UnitItemBase> silent = new ArrayList<>();
	@Expose
	public ArrayList<UnitItemBase> audible = new ArrayList<>();
	@Expose
	public ArrayList<TimerItem> timers = new ArrayList<>();

	/**
	 * Matches by unitId alone. Only the exact string "Home" selects home, and any other name, such
	 * as "Away" or "home", falls through to away. A null name throws, because equals is called on
	 * it.
	 */
	public boolean doesContain(int unitId, String scenarioName){
		ArrayList<UnitItemBase> scenario;
		if (scenarioName.equals("Home")){
			scenario = home;
		} else {
			scenario = away;
		}

		for (UnitItemBase item: scenario){
			if (item.unitId == unitId){
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike doesContain, a unit matches only when both unitId and type agree, so the same unitId
	 * with a different type is not found.
	 */
	public boolean doesScenarioContainsSensor(AlarmScenarioType scenario, int unitId, int type) {

		ArrayList<UnitItemBase> sensors = new ArrayList<>();

		switch (scenario) {
			case AWAY:
				sensors = away;
				break;
			case AT_HOME:
				sensors = home;
				break;
			case SILENT:
				sensors = silent;
				break;
			case AUDIBLE:
				sensors = audible;
				break;
		}

		for (UnitItemBase sensor : sensors) {
			if (sensor.unitId == unitId && sensor.type == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The away and home lists count only in the fully armed modes, not in the DELAY ones, while
	 * the silent and audible lists count in every mode, even DISARMED. For example, mode
	 * DELAY_AWAY with the unit only in away gives false.
	 */
	public boolean isSensorActive(int unitId, int type) {
		return (mode == AlarmMode.ARMED_AWAY
			&& doesScenarioContainsSensor(AlarmScenarioType.AWAY, unitId, type))
		    || (mode == AlarmMode.ARMED_HOME
			&& doesScenarioContainsSensor(AlarmScenarioType.AT_HOME, unitId, type))
			|| doesScenarioContainsSensor(AlarmScenarioType.SILENT, unitId, type)
			|| doesScenarioContainsSensor(AlarmScenarioType.AUDIBLE, unitId, type);
	}

	private UnitItem unitItem;

	public UnitItem getUnitItem() {
		if (unitItem == null) {
			unitItem = new UnitItem();
			unitItem.type = EndUnitType.ALARM_SYSTEM.getValue();
			unitItem.name = "Alarm System";
			unitItem.zoneName = "Alarm System";
		}

		// Replaced on every call with a new Vector copied from timers, so the cached item follows
		// later timer changes while all callers share the one UnitItem instance.
		unitItem.timers = new Vector<>(timers);

		return unitItem;
	}

	/**
	 * Needs NorriZoApp.app to be set. All five modes have strings, so "" is returned only if a
	 * constant is added without a case here.
	 */
	public String getAlarmModeName(AlarmMode alarmMode) {
		switch (alarmMode) {
		case ARMED_AWAY:
			return NorriZoApp.app.getApplicationContext().getString(R.string.armed_away);
		case ARMED_HOME:
			return NorriZoApp.app.getApplicationContext().getString(R.string.armed_home);
		case DELAY_AWAY:
			return NorriZoApp.app.getApplicationContext().getString(R.string.delay_away);
		case DELAY_HOME:
			return NorriZoApp.app.getApplicationContext().getString(R.string.delay_home);
		case DISARMED:
			return NorriZoApp.app.getApplicationContext().getString(R.string.disarmed);
		default:
			return "";
		}
	}

	/**
	 * Counts DELAY_HOME as activated as well, unlike isSensorActive, which needs ARMED_HOME.
	 */
	public boolean isHomeActivated() {
		return (mode == AlarmMode.ARMED_HOME || mode == AlarmMode.DELAY_HOME);
	}

	public boolean isAwayActivated() {
		return (mode == AlarmMode.ARMED_AWAY || mode == AlarmMode.DELAY_AWAY);
	}
}
