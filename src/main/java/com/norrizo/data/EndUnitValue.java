/*
 * Named status and command codes with their numbers, plus a lookup from a number back to its
 * constant that returns null for numbers not listed.
 */
package com.norrizo.data;

import java.util.HashMap;

public enum EndUnitValue
{
	NO_ANSWER_FROM_MODULE(255),
	OVER_HEAT_1(254),
	OVER_HEAT_2(253),
	OVER_CURRENT(252),
	OVER_VOLTAGE(251),
	SHUTTER_CALIBARATION_ERROR(250),
	
	MIN_ERROR_VALUE(250),
	
	PERFORM_CALIBRATION(201),
	
	BACKLIGHT_LEVEL0(160),
	
	GET_STATUS(180),
	
	IR_BLOCK0(131),       
	IR_LAST_BLOCK(134),
	
	LOCK(181),
	UNLOCK(182),
	LONG_PRESS0(190),
	TOUCH_SENSITIVITY0(150),
	PROXIMITY_ENABLE(155),
	PROXIMITY_DISABLE(156);
	
    private static final HashMap<Integer, EndUnitValue> valueToEnumMap = new HashMap<Integer, EndUnitValue>();

    private final int value;

    static
    {
        for (EndUnitValue item : EndUnitValue.values())            
        {
        	// SHUTTER_CALIBARATION_ERROR and MIN_ERROR_VALUE both use 250, and the later put wins,
        	// so getEnumFromValue(250) returns MIN_ERROR_VALUE.
        	valueToEnumMap.put(item.value, item);
        }
    }

    private EndUnitValue(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }    

    public static EndUnitValue getEnumFromValue(int value)
    {
        return valueToEnumMap.get(value);
    }
}
