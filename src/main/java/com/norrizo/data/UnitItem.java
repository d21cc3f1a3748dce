/*
 * Represents one end unit as the app holds it: its identity (unitId plus the module of its type),
 * display data, current value, timers and the operations it sends to other units. The raw int type
 * is resolved through EndUnitType into a hardware type and a configured type. Most capability
 * checks compare those two results, and an unknown type makes both getters return null. Stamp
 * units take their configured type from configurationType instead. Items are built from an attach
 * response, a controlled-item operation, another item or a Parcel, and copy or updateWithUnitItem
 * refresh one item from another.
 */
package com.norrizo.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.norrizo.client.CuVersion;
import com.norrizo.client.R;
import com.norrizo.client.cuInterface.protocol.AttachResponse;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.EndUnitType.HardwareType;

import java.util.Vector;

public class UnitItem implements Parcelable{

	/**
	 * Positions into the configuration_types string array: getTypeName indexes by ordinal, so
	 * these constants must stay in the same order as the array entries (for example DIMMER_SOCKET
	 * is entry 18, SENSOR entry 22).
	 */
	private enum TypeNameIndex
	{
		SWITCH, LOGIC, GROUP, TWO_WAY_PHYSICAL, DIMMER, TIMED_SWITCH, STAMP, SHUTTER, LOUVERED_SHUTTER,  SHUTTER_SAFE, POWER_TIMED, POWER_SWITCH, TWO_WAY, RELAY, LOCK, 
		REPEATER, IR_DEVICE, REGULAR_SOCKET, DIMMER_SOCKET , TIMED_SOCKET , SOMFY, THERMOSTAT, SENSOR
	}
	
	@Expose
	public  boolean isTwoWaySelected;
	@Expose
	public  String zoneName;
	@Expose
	public  String name;
	@Expose
	public int unitId;
	@Expose
	public  int type;
	@Expose
	public int value;
	@Expose
	public int iconIndex;
	@Expose
	public int backlight;
	@Expose
	public int configurationType;
	@Expose
	public boolean locked;
	@Expose
	public boolean isSelected;
	@Expose
	public boolean isGroup;
	@Expose
	public  String description = "";
	@Expose
	public Vector<TimerItem> timers = new Vector<TimerItem>();
	@Expose
	public Vector<ControlledItemOperation> controlledItems = new Vector<ControlledItemOperation>();
	@Expose
	public int properties = 0;
	private Vector<UnitItem> controllers = new Vector<UnitItem>();
	private NorriZoPlace place = null;
	@Expose
	public int firmwereVersion  = 0;
	@Expose
	public int pv = 0;
	@Expose
	public Vector<UnitItem>	backupControlledItems	= new Vector<UnitItem>();
	@Expose
	public int rssiEu;
	@Expose
	public int rssiAp;
	@Expose
	public String hint;
	@Expose
	public int oldType;
	
	/**
	 * Shared by all instances and filled on the first getTypeName call from the
	 * configuration_types resource.
	 */
	@Expose
	 static String[] stringTypeNames;

	public UnitItem() {
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, and changing one side without
	 * the other shifts every following value. Fields not in the parcel (locked, the flags, timers,
	 * controlled items, firmwereVersion, properties) keep their defaults.
	 */
	protected UnitItem(Parcel in) {
        zoneName = in.readString();
        name = in.readString();
        unitId = in.readInt();
        type = in.readInt();
        value = in.readInt();
        iconIndex = in.readInt();
        backlight = in.readInt();
        configurationType = in.readInt();
        description = in.readString();
        rssiEu = in.readInt();
        rssiAp = in.readInt();
        hint = in.readString();
        oldType = in.readInt();
        pv = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(zoneName);
        dest.writeString(name);
        dest.writeInt(unitId);
        dest.writeInt(type);
        dest.writeInt(value);
        dest.writeInt(iconIndex);
        dest.writeInt(backlight);
        dest.writeInt(configurationType);
        dest.writeString(description);
        dest.writeInt(rssiEu);
        dest.writeInt(rssiAp);
        dest.writeString(hint);
        dest.writeInt(oldType);
        dest.writeInt(pv);
    }

    public static final Creator<UnitItem> CREATOR = new Creator<UnitItem>() {
        @Override
        public UnitItem createFromParcel(Parcel in) {
            return new UnitItem(in);
        }

        @Override
        public UnitItem[] newArray(int size) {
            return new UnitItem[size];
        }
    };

    /**
     * Builds a unit from an entry of another unit's controlled list: the operation to perform
     * becomes value, and all other fields stay at their defaults.
     */
    public UnitItem(ControlledItemOperation controlledItemOperation) {
		zoneName = controlledItemOperation.zoneName;
		name = controlledItemOperation.name;
		unitId = controlledItemOperation.unitId;
		type = controlledItemOperation.type;
		this.iconIndex = controlledItemOperation.iconIndex;
		this.value = controlledItemOperation.operation;
	}
    
    public UnitItem(UnitItem item) {
		copy(item);
	}

	/**
	 * Both type and oldType start as the reported type, and both firmwereVersion and pv take the
	 * response's pv.
	 */
	public UnitItem(AttachResponse response) {
		this.type = response.type;
		this.oldType = response.type;
		this.unitId  = response.unitId;
		this.rssiEu = response.rssiEu;
		this.rssiAp = response.rssiAp;
		this.firmwereVersion = response.pv;
		this.pv = response.pv;
	}

	/**
	 * Overwrites identity, display and state fields from item, then rebuilds timers and
	 * controlledItems from new objects made from each source element, so that later edits to one
	 * item's lists don't touch the other's. The rssi values, hint, oldType, firmwereVersion,
	 * properties and the selection flags keep their current values.
	 */
	public void copy(UnitItem item){
    	zoneName = item.zoneName;
        name = item.name;
        unitId = item.unitId;
        type = item.type;
        value = item.value;
        iconIndex = item.iconIndex;
        backlight = item.backlight;
        configurationType = item.configurationType;
        locked = item.locked;
        description = item.description;
        timers.removeAllElements();
        this.pv = item.pv;
        for(TimerItem timer : item.timers) {
            timers.add(new TimerItem(timer));
        }
        controlledItems.removeAllElements();
        for(ControlledItemOperation controlledItemOperation :item.controlledItems)
        {
        	controlledItems.add(new ControlledItemOperation(controlledItemOperation));
        }
    }
    
    /**
     * Goes through copy, so the clone carries only the fields copy sets, and the rest hold
     * constructor defaults, for example firmwereVersion 0.
     */
    public UnitItem clone() {
        return new UnitItem(this);
    }

    /**
     * Same as copy except that timers are left untouched, so this item keeps its own timer list.
     */
    public void updateWithUnitItem(UnitItem item){
    	zoneName = item.zoneName;
    	name = item.name;
    	unitId = item.unitId;
    	type = item.type;
    	value = item.value;
    	iconIndex = item.iconIndex;
    	backlight = item.backlight;
    	configurationType = item.configurationType;
    	locked = item.locked;
    	description = item.description;
    	controlledItems.removeAllElements();
    	this.pv = item.pv;
    	for(ControlledItemOperation controlledItemOperation :item.controlledItems)
    	{
    		controlledItems.add(new ControlledItemOperation(controlledItemOperation));
    	}
    }
    
    
	/**
	 * Check if this end unit represent a physical item or a virtual one.
	 * Physical items are items that receive commands from the java app and change states (so the icon should change accordingly).(like a switch or a dimmer or a fan, etc..)
	 * Virtual items are items that doesnt have a state and when they receive commands , they send commands to their "controlled items" (like a two way, a scenario 
	 * or a logic and etc..).
	 * @return a boolean indicating if this item represent a physical item or a virtual item.
	 */
	public boolean isPhysical() {
		
		int ordinal;
		// getConfiguredType returns null for a type EndUnitType doesn't know, so calling ordinal
		// on it throws, and that case is reported as not physical.
		try {
			ordinal = getConfiguredType().ordinal();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// cases are ConfiguredType ordinals
		switch(ordinal)
		{
		case 0:
		case 4:
		case 5:
		case 7:
		case 16:
		case 13:
		case 14:
		case 8:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if this end unit is lockable
	 * @return a boolean indicating if this item can be locked, or not
	 */
	public boolean isLockable()
	{
		// only on the new Cu based on version
		if(CuVersion.isCuSupportStampLock()){
			// With stamp-lock support, only virtual units and sensors are excluded, and older CUs
			// also exclude repeaters, physical two-ways and stamps. A null hardware type passes
			// these comparisons and counts as lockable.
			return !isVirtual() && (getHardwareType() != HardwareType.SENSOR);
		}
		return !isVirtual() && (getHardwareType() != HardwareType.REPEATER) && (getHardwareType() != HardwareType.TWO_WAY_PHYSICAL) && (getHardwareType() != HardwareType.STAMP);
	}

	public boolean isTwoWayZone() {
		// zoneName must be non-null here, and because the match ignores case, "two way zone" also
		// matches.
		return zoneName.equalsIgnoreCase("Two Way Zone");
	}

	public boolean isVirtual() {
		return getHardwareType() == HardwareType.VIRTUAL;
	}
	
	
	

	public boolean isGroupScenario() {
		return getConfiguredType() == ConfiguredType.TWO_WAY;
	}
	
	public boolean isLockScenario() {
		return getConfiguredType() == ConfiguredType.LOCK_SCENARIO;
	}
	
	
	public boolean isIRDevice() {
		return getConfiguredType() == ConfiguredType.IR_DEVICE;
	}

	public boolean isScenario() 
	{
		// For a stamp, the result depends on its configurationType, through getConfiguredType.
		final ConfiguredType configuredType = getConfiguredType();
		return (configuredType == ConfiguredType.TWO_WAY_PHYSICAL) || (configuredType == ConfiguredType.TWO_WAY) || (configuredType == ConfiguredType.LOGIC) || (configuredType == ConfiguredType.LOCK_SCENARIO);
	}
	
	public boolean isShutter() {
		final HardwareType hardwareType = getHardwareType();		
		return hardwareType == HardwareType.SHUTTER || hardwareType == HardwareType.DUAL_SHUTTER;
	}
	
	public boolean isLouveredShutter() {
		return getConfiguredType() == ConfiguredType.LOUVERED_SHUTTER;
	}
	
	
	public boolean isThermostat() {
		return getHardwareType() == HardwareType.THERMOSTAT;
	}
	
	public boolean isSensor() {
		return getHardwareType() == HardwareType.SENSOR;
	}
	
	public HardwareType getHardwareType() {
		// Returns null when the type value is unknown, so callers comparing with == treat such a
		// unit as matching none of the hardware types.
		final EndUnitType enumFromValue = EndUnitType.getEnumFromValue(this.type);
		if(enumFromValue != null)
		{
			return enumFromValue.getHardwareType();
		}
		return null;
	}
	
	
	public boolean isTimedWithValue() {

		final ConfiguredType configuredType = getConfiguredType();
		return ConfiguredType.BOILER_TIMED == configuredType ||	ConfiguredType.DIMMER == configuredType ||	ConfiguredType.SHUTTER == configuredType ||
			   ConfiguredType.SOMFY == configuredType || ConfiguredType.LOUVERED_SHUTTER == configuredType || ConfiguredType.THERMOSTAT == configuredType || ConfiguredType.ALARM_SYSTEM == configuredType || ConfiguredType.IR_DEVICE == configuredType;
	}

	public ConfiguredType getConfiguredType() {
		
		final EndUnitType enumFromValue = EndUnitType.getEnumFromValue(this.type);
		if(enumFromValue == null)
		{
			return null;
		}
		ConfiguredType configuredType = enumFromValue.getConfiguredType();
		// When the type resolves to STAMP, the result is replaced by the configured type that
		// configurationType resolves to through the same lookup. An unknown configurationType
		// gives UNDEFINED, not null.
		if(configuredType == ConfiguredType.STAMP)
		{
			final EndUnitType confType = EndUnitType.getEnumFromValue(configurationType);
			if(confType != null)
			{
				configuredType = confType.getConfiguredType();
			}
			else
			{
				configuredType = ConfiguredType.UNDEFINED;
			}
			
		} 
		return configuredType;
	}
	
	public void setPlace(NorriZoPlace place) {
		this.place = place;
	}

	
	public void deleteTimer(int timerId) {
		// Removes only the first timer with this id, and breaking right after the remove keeps the
		// loop from reading the shifted indexes.
		for (int i = 0; i < timers.size(); i++) {
			if(timers.elementAt(i).timerId == timerId)
			{
				timers.remove(i);
				break;
			}
		}
	}
	
	public String getTypeName(Context context) {
		// After the first load, later calls reuse this array even when they pass another Context.
		if(stringTypeNames == null)
		{
			stringTypeNames = context.getResources().getStringArray(R.array.configuration_types);	
		}
		
		// getConfiguredType must not return null here, because switching on a null enum throws
		// NullPointerException. UNDEFINED and other unlisted values fall through to the switch
		// name below.
		switch (getConfiguredType()) 
		{
		case BOILER_TIMED:
			return stringTypeNames[TypeNameIndex.POWER_TIMED.ordinal()];
		case DIMMER:
			// Socket hardware, with or without IR, gets the socket variant of the name.
			if((getHardwareType() == HardwareType.SOCKET) || (getHardwareType() == HardwareType.SOCKET_IR))
			{
				return stringTypeNames[TypeNameIndex.DIMMER_SOCKET.ordinal()];
			}
			return stringTypeNames[TypeNameIndex.DIMMER.ordinal()];
		case SHUTTER:
			return stringTypeNames[TypeNameIndex.SHUTTER.ordinal()];
		case SOMFY:
			return stringTypeNames[TypeNameIndex.SOMFY.ordinal()];
		case LOUVERED_SHUTTER:
			return stringTypeNames[TypeNameIndex.LOUVERED_SHUTTER.ordinal()];
		case THERMOSTAT:
			return stringTypeNames[TypeNameIndex.THERMOSTAT.ordinal()];
		case SHUTTER_SAFE:
			return stringTypeNames[TypeNameIndex.SHUTTER_SAFE.ordinal()];
		case SWITCH:
			if(getHardwareType() == HardwareType.RELAY)
			{
				return stringTypeNames[TypeNameIndex.RELAY.ordinal()];
			}
			if(getHardwareType() == HardwareType.BOILER)
			{
				return stringTypeNames[TypeNameIndex.POWER_SWITCH.ordinal()];
			}
			if((getHardwareType() == HardwareType.SOCKET) || (getHardwareType() == HardwareType.SOCKET_IR))
			{
				return stringTypeNames[TypeNameIndex.REGULAR_SOCKET.ordinal()];
			}
			return stringTypeNames[TypeNameIndex.SWITCH.ordinal()];
		case TWO_WAY_PHYSICAL:
			return stringTypeNames[TypeNameIndex.TWO_WAY.ordinal()];
		case TWO_WAY:
			// Exactly one controlled item gives the two-way name, and zero or several give the
			// group name.
			if(controlledItems.size() == 1)
			{
				return stringTypeNames[TypeNameIndex.TWO_WAY.ordinal()];
			}
			else
			{
				return stringTypeNames[TypeNameIndex.GROUP.ordinal()];
			}
		case TIMED_SWITCH:
			if((getHardwareType() == HardwareType.SOCKET) || (getHardwareType() == HardwareType.SOCKET_IR))
			{
				return stringTypeNames[TypeNameIndex.TIMED_SOCKET.ordinal()];
			}
			return stringTypeNames[TypeNameIndex.TIMED_SWITCH.ordinal()];
		case LOGIC:
			return stringTypeNames[TypeNameIndex.LOGIC.ordinal()];
		case LOCK_SCENARIO:
			return stringTypeNames[TypeNameIndex.LOCK.ordinal()];
		case REPEATER:
			return stringTypeNames[TypeNameIndex.REPEATER.ordinal()];
		case IR_DEVICE:
			return stringTypeNames[TypeNameIndex.IR_DEVICE.ordinal()];
		case SENSOR:
			return stringTypeNames[TypeNameIndex.SENSOR.ordinal()];
		}
		
		return stringTypeNames[TypeNameIndex.SWITCH.ordinal()];
	}
	

	public boolean isHaveActiveTimers() {
		for (TimerItem timer : timers) {
			if(timer.active)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first position in controlledItems whose module and unitId equal unit's, or -1
	 * when none does.
	 */
	public  int getControlledUnitItemIndex(UnitItem unit) {
		for (int i = 0; i < controlledItems.size(); i++) {
			if(unit.unitIsTheSame(controlledItems.get(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	public boolean isTimedSwitch() {
		return getConfiguredType() == ConfiguredType.TIMED_SWITCH;
	}

	public boolean unitIsTheSame(UnitItem unit) {
		// Identity is the module of the type plus unitId, so the same id under a different module
		// is a different unit. If getEnumFromValue returns null for either type, this throws
		// NullPointerException.
		return ((EndUnitType.getEnumFromValue(this.type)).getModule() == (EndUnitType.getEnumFromValue(unit.type)).getModule()) && (this.unitId  == unit.unitId);
	}
	
	public boolean unitIsTheSame(ControlledItemOperation unit) {
		return ((EndUnitType.getEnumFromValue(this.type)).getModule() == (EndUnitType.getEnumFromValue(unit.type)).getModule()) && (this.unitId  == unit.unitId);
	}

	public boolean isTimedSupported() {
		// Checks firmwereVersion, which the Parcel constructor doesn't restore, so a parceled copy
		// reports false.
		return UnitItemVersion.isUnitItemSupportTimedIR(this.firmwereVersion);
	}
	
	public boolean isStopCommandSupported()
	{
		return UnitItemVersion.isUnitItemSupportStopCommand(this.pv);
	}
	
	public boolean isColorChangingSupported()
	{
		// Requires both the unit's pv and the CU to support color changing.
		return UnitItemVersion.isUnitItemSupportColorChanging(this.pv) && CuVersion.isCuSupportEUColorChanging();
	}
	
	public boolean isLouveredShutterSupported() {
		return UnitItemVersion.isUnitItemSupportLouveredShutter(this.firmwereVersion);
	}
	
	
	public boolean isTwoWayPhysical() {
		return (getHardwareType() == HardwareType.TWO_WAY_PHYSICAL);
	}
	
	
	public boolean canBePhysicalTwoWayControlled() {
		final ConfiguredType configuredType = getConfiguredType();
		final HardwareType hardwareType = getHardwareType();
		// Only switches and timed switches qualify, and only when they are not on socket hardware.
		return ((configuredType == ConfiguredType.SWITCH) || (configuredType == ConfiguredType.TIMED_SWITCH)) && ( hardwareType != HardwareType.SOCKET) && (hardwareType != HardwareType.SOCKET_IR);
	}
	
	public boolean canReceiveCommands() {
		final HardwareType hardwareType = getHardwareType();
		// Stamps, physical two-ways, virtual units and sensors don't take commands, and an unknown
		// type (null) counts as able to.
		return !((hardwareType == HardwareType.STAMP) || (hardwareType == HardwareType.TWO_WAY_PHYSICAL) || (hardwareType == HardwareType.VIRTUAL) || (hardwareType == HardwareType.SENSOR));
	}

	public boolean canConfigureBacklight() {
		return !(isVirtual() || (getHardwareType() == HardwareType.REPEATER) || (getHardwareType() == HardwareType.TWO_WAY_PHYSICAL) || (getHardwareType() == HardwareType.STAMP) || (getHardwareType() == HardwareType.SENSOR));
	}
	
	public boolean isTampered() {
		// properties is a bit set of UnitItemProperties flags: for example, properties 12 has
		// TAMPERED (8) and LOW_VOLTAGE (4) set, so both this method and isLowBattery return true.
		return (properties & UnitItemProperties.TAMPERED) != 0;
		
	}
	
	public boolean isLowBattery() {
		return (properties & UnitItemProperties.LOW_VOLTAGE) != 0;
	}

    /**
     * Predicate over a unit, implemented by callers that select units.
     */
    public interface TypeFilter {
        boolean filter(UnitItem unit);
    }

}
