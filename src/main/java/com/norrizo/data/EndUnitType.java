/*
 * Maps each end-unit kind to a numeric value and splits it into a hardware family, a configured
 * role and a module number. A static map built once from values() gives direct lookup by number.
 * getEndUnitType scans the constants for a matching hardware/role/module triple.
 * changeConfiguration uses that scan to keep a unit's hardware and module and swap only its role,
 * returning null when that hardware has no constant for the new role.
 */
package com.norrizo.data;

import java.util.HashMap;

public enum EndUnitType
{
	// Switch Types
	SWITCH_TRIAC1(1, HardwareType.TRIAC, ConfiguredType.SWITCH, 1),
	SWITCH_TRIAC2(2, HardwareType.TRIAC, ConfiguredType.SWITCH, 2),
	SWITCH_TRIAC3(3, HardwareType.TRIAC, ConfiguredType.SWITCH, 3),

	// Logic Types
	LOGIC_TRIAC1(4, HardwareType.TRIAC, ConfiguredType.LOGIC, 1),
	LOGIC_TRIAC2(5, HardwareType.TRIAC, ConfiguredType.LOGIC, 2),
	LOGIC_TRIAC3(6, HardwareType.TRIAC, ConfiguredType.LOGIC, 3),

	// Two-Way
	TWO_WAY_TRIAC1(7, HardwareType.TRIAC, ConfiguredType.TWO_WAY, 1),
	TWO_WAY_TRIAC2(8, HardwareType.TRIAC, ConfiguredType.TWO_WAY, 2),
	TWO_WAY_TRIAC3(9, HardwareType.TRIAC, ConfiguredType.TWO_WAY, 3),

	// Dimmer
	DIMMER_TRIAC1(10, HardwareType.TRIAC, ConfiguredType.DIMMER, 1),
	DIMMER_TRIAC2(11, HardwareType.TRIAC, ConfiguredType.DIMMER, 2),
	DIMMER_TRIAC3(12, HardwareType.TRIAC, ConfiguredType.DIMMER, 3),

	// Timed Zone Triac
	TIMED_TRIAC1(25, HardwareType.TRIAC, ConfiguredType.TIMED_SWITCH, 1),
	TIMED_TRIAC2(26, HardwareType.TRIAC, ConfiguredType.TIMED_SWITCH, 2),
	TIMED_TRIAC3(27, HardwareType.TRIAC, ConfiguredType.TIMED_SWITCH, 3),

	// Two Way one Place
	TWO_WAY_PHYSICAL1(17, HardwareType.TWO_WAY_PHYSICAL, ConfiguredType.TWO_WAY_PHYSICAL, 1),
	TWO_WAY_PHYSICAL2(18, HardwareType.TWO_WAY_PHYSICAL, ConfiguredType.TWO_WAY_PHYSICAL, 2),
	TWO_WAY_PHYSICAL3(19, HardwareType.TWO_WAY_PHYSICAL, ConfiguredType.TWO_WAY_PHYSICAL, 3),

	// Relay Types
	SWITCH_RELAY1(13, HardwareType.RELAY, ConfiguredType.SWITCH, 1),
	SWITCH_RELAY2(14, HardwareType.RELAY, ConfiguredType.SWITCH, 2),
	SWITCH_RELAY3(15, HardwareType.RELAY, ConfiguredType.SWITCH, 3),

	// Logic Types
	LOGIC_RELAY1(28, HardwareType.RELAY, ConfiguredType.LOGIC, 1),
	LOGIC_RELAY2(29, HardwareType.RELAY, ConfiguredType.LOGIC, 2),
	LOGIC_RELAY3(30, HardwareType.RELAY, ConfiguredType.LOGIC, 3),

	// Two-Way
	TWO_WAY_RELAY1(31, HardwareType.RELAY, ConfiguredType.TWO_WAY, 1),
	TWO_WAY_RELAY2(32, HardwareType.RELAY, ConfiguredType.TWO_WAY, 2),
	TWO_WAY_RELAY3(33, HardwareType.RELAY, ConfiguredType.TWO_WAY, 3),

	// Relay Socket
	SOCKET(20, HardwareType.SOCKET, ConfiguredType.SWITCH, 1),
	SOCKET_DIMMER(21, HardwareType.SOCKET, ConfiguredType.DIMMER, 1),
	TIMED_SOCKET(47, HardwareType.SOCKET, ConfiguredType.TIMED_SWITCH, 1),
	
	// IR Socket
	SOCKET_IR(48, HardwareType.SOCKET_IR, ConfiguredType.SWITCH, 1),
	SOCKET_IR_DIMMER(49, HardwareType.SOCKET_IR, ConfiguredType.DIMMER, 1),
	TIMED_SOCKET_IR(50, HardwareType.SOCKET_IR, ConfiguredType.TIMED_SWITCH, 1),

	// Stamp
	STAMP1(22, HardwareType.STAMP, ConfiguredType.STAMP, 1),
	STAMP2(23, HardwareType.STAMP, ConfiguredType.STAMP, 2),
	STAMP3(24, HardwareType.STAMP, ConfiguredType.STAMP, 3),

	// Shutter
	SHUTTER_SAFE(34, HardwareType.SHUTTER, ConfiguredType.SHUTTER_SAFE, 1),
	SHUTTER(16, HardwareType.SHUTTER, ConfiguredType.SHUTTER, 1),
	SHUTTER_1PLACE1(37, HardwareType.DUAL_SHUTTER, ConfiguredType.SHUTTER, 1),
	SHUTTER_1PLACE2(38, HardwareType.DUAL_SHUTTER, ConfiguredType.SHUTTER, 2),
	SHUTTER_1PLACE3(56, HardwareType.DUAL_SHUTTER, ConfiguredType.SHUTTER, 3),
	LOUVERED_SHUTTER(52, HardwareType.SHUTTER, ConfiguredType.LOUVERED_SHUTTER, 1),
	LOUVERED_SHUTTER_1PLACE1(53, HardwareType.DUAL_SHUTTER, ConfiguredType.LOUVERED_SHUTTER, 1),
	LOUVERED_SHUTTER_1PLACE2(54, HardwareType.DUAL_SHUTTER, ConfiguredType.LOUVERED_SHUTTER, 2),
	LOUVERED_SHUTTER_1PLACE3(55, HardwareType.DUAL_SHUTTER, ConfiguredType.LOUVERED_SHUTTER, 3),

	// Somfy
	SOMFY(51, HardwareType.SOMFY, ConfiguredType.SOMFY, 1),

	// Boiler
	BOILER_TIMED(35, HardwareType.BOILER, ConfiguredType.BOILER_TIMED, 1),
	BOILER_SWITCH(36, HardwareType.BOILER, ConfiguredType.SWITCH, 1),

	// Thermostat
	THERMOSTAT(39, HardwareType.THERMOSTAT, ConfiguredType.THERMOSTAT, 1),

	// Timed Zone non Triac
	TIMED_RELAY1(40, HardwareType.RELAY, ConfiguredType.TIMED_SWITCH, 1),
	TIMED_RELAY2(41, HardwareType.RELAY, ConfiguredType.TIMED_SWITCH, 2),
	TIMED_RELAY3(42, HardwareType.RELAY, ConfiguredType.TIMED_SWITCH, 3),

	// Irrigation
	IRRIGATION1(43, HardwareType.IRRIGATION, ConfiguredType.TIMED_SWITCH, 1),
	IRRIGATION2(44, HardwareType.IRRIGATION, ConfiguredType.TIMED_SWITCH, 2),
	IRRIGATION3(45, HardwareType.IRRIGATION, ConfiguredType.TIMED_SWITCH, 3),

	// Repeater
	REPEATER(46, HardwareType.REPEATER, ConfiguredType.REPEATER, 1),

	// Sensor
	SENSOR_REMOTE(57, HardwareType.SENSOR, ConfiguredType.SENSOR, 4),
	SENSOR_DOOR_BELL(58, HardwareType.SENSOR, ConfiguredType.SENSOR, 5),
	SENSOR_SMOKE(59, HardwareType.SENSOR, ConfiguredType.SENSOR, 6),
	SENSOR_DOOR_MAGNET(60, HardwareType.SENSOR, ConfiguredType.SENSOR, 7),
	SENSOR_PIR(61, HardwareType.SENSOR, ConfiguredType.SENSOR, 8),
	SENSOR_FLOOD(62, HardwareType.SENSOR, ConfiguredType.SENSOR, 9),

	// Virtual
	VIRTUAL_LOGIC(300, HardwareType.VIRTUAL, ConfiguredType.LOGIC, 0),
	VIRTUAL_SWITCH(301, HardwareType.VIRTUAL, ConfiguredType.TWO_WAY, 0),
	VIRTUAL_LOCK(302, HardwareType.VIRTUAL, ConfiguredType.LOCK_SCENARIO, 0),
	VIRTUAL_IR_DEVICE(303, HardwareType.VIRTUAL, ConfiguredType.IR_DEVICE, 0),
	VIRTUAL_CAMERA(304, HardwareType.VIRTUAL, ConfiguredType.CAMERA, 0),
	
	ALARM_SYSTEM(400, HardwareType.VIRTUAL, ConfiguredType.ALARM_SYSTEM, 0);

    /**
     * Filled once by the static block. Java initializes enum constants before other static fields,
     * so the map is ready by then but cannot be used from the constructor.
     */
    private static final HashMap<Integer, EndUnitType> valueToTypeMap = new HashMap<Integer, EndUnitType>();

    private final int value;
	private final HardwareType hardwareType;
	private final ConfiguredType configuredType;
	private final int module;

    static
    {
        for (EndUnitType type : EndUnitType.values())            
        {
        	// If two constants shared a value, the later one in declaration order would replace
        	// the earlier one here.
        	valueToTypeMap.put(type.value, type);
        }
    }

    private EndUnitType(int value, HardwareType hardwareType, ConfiguredType configuredType, int module)
    {
        this.value = value;
    	this.hardwareType = hardwareType;
        this.configuredType = configuredType;
        this.module = module;
    }

    public int getValue()
    {
        return value;
    }    

    public byte getByteValue()
    {
        // Keeps only the low eight bits: 46 stays 46, but 400 becomes 144, which reads as -112 as
        // a signed byte.
        return (byte)(value & 0xFF);
    }    

	public HardwareType getHardwareType()
    {
        return hardwareType;
    }    

	public ConfiguredType getConfiguredType()
    {
        return configuredType;
    }    

    public int getModule()
    {
        return module;
    }    
    
    public static EndUnitType getEnumFromValue(int value)
    {
        // Returns null for a number no constant carries, such as 63.
        return valueToTypeMap.get(value);
    }

    public static EndUnitType getEndUnitType(HardwareType hardwareType, ConfiguredType configuredType, int module)
    {
        // Scans in declaration order and returns the first constant whose three fields all match;
        // == is enough because each enum constant is a single instance.
        for (EndUnitType endUnitType : EndUnitType.values())
        {
        	if ((endUnitType.hardwareType == hardwareType) && 
        		(endUnitType.configuredType == configuredType) &&
        		(endUnitType.module == module))
        	{
        		return endUnitType;
        	}
        }
        
        // Reached when no constant has the triple, for example for any query with
        // ConfiguredType.UNDEFINED, which no constant uses.
        return null;
    }

    public EndUnitType changeConfiguration(ConfiguredType newConfiguration)
    {
    	// SWITCH_TRIAC2 with DIMMER gives DIMMER_TRIAC2, but SOCKET with LOGIC gives null.
    	return EndUnitType.getEndUnitType(hardwareType, newConfiguration, module);
    }

    /**
     * One family can carry several roles, as TRIAC does for SWITCH, LOGIC, TWO_WAY, DIMMER and
     * TIMED_SWITCH.
     */
    public enum HardwareType implements GsonSerializable
	{
    	TRIAC,
    	RELAY,
    	STAMP,
    	SHUTTER,
    	DUAL_SHUTTER,
		BOILER,
		SOCKET,
		SOCKET_IR,
		TWO_WAY_PHYSICAL,
		REPEATER,
		IRRIGATION,
		VIRTUAL,
		THERMOSTAT,
		SOMFY,
		SENSOR,
	}
    
    /**
     * The same role appears under many hardware families, so a role alone does not identify a
     * constant.
     */
    public enum ConfiguredType implements GsonSerializable
    {
        SWITCH,
        LOGIC,
        TWO_WAY,
        TWO_WAY_PHYSICAL,
		DIMMER,
		TIMED_SWITCH,
    	STAMP,
        SHUTTER,
        SHUTTER_SAFE,
        BOILER_TIMED,
        REPEATER,
        LOCK_SCENARIO,
        IR_DEVICE,
        LOUVERED_SHUTTER,
        THERMOSTAT,
        CAMERA,
        SOMFY,
        SENSOR,
        ALARM_SYSTEM,
        
        UNDEFINED,
    }    
}
