/*
 * Gson-exposed alarm settings: a subscriber list, three integer timing values and an alarm
 * message, with no logic of their own.
 */
package com.norrizo.data.alarm;

import com.google.gson.annotations.Expose;
import com.norrizo.data.GsonSerializable;

import java.util.ArrayList;

public class AlarmSettings implements GsonSerializable {
	@Expose
	public  ArrayList<String> subscribers;
	@Expose
	public  int alarmTriggerDelay;
	@Expose
	public  int activationTimeout;
	@Expose
	public  int sensorTimeout;
	@Expose
	public String alarmMessage;

}
