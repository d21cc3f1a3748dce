/*
 * Bit flags combined in UnitItem.properties, one bit per unit state.
 */
package com.norrizo.data;

public class UnitItemProperties {

	public static final int ONLINE = 1 << 0 ;
	public static final int LOCKED = 1 << 1;
	public static final int LOW_VOLTAGE = 1 << 2;
	public static final int TAMPERED = 1 << 3;
	
}
