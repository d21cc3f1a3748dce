/*
 * Decides unit features from a firmware or protocol version: each check passes when the value is
 * at least its threshold. For example, 0x0107 passes every check, while 0x0106 passes only timed
 * IR and louvered shutter.
 */
package com.norrizo.data;

public class UnitItemVersion {

	private static final int EU_VERSION_SUPPORT_TIMED_IR = 0x0102;
	/**
	 * Stop command and color changing share one threshold.
	 */
	private static final int EU_VERSION_SUPPORT_STOP_COMMAND = 0x0107;
	private static final int EU_VERSION_SUPPORT_COLOR_CHANGING = 0x0107;
	private static final int EU_VERSION_SUPPORT_LOUVERED_SHUTTER = 0x0103;
	
	public static boolean isUnitItemSupportTimedIR(int firmwereVersion) {
		return firmwereVersion >= EU_VERSION_SUPPORT_TIMED_IR;
	}
	
	public static boolean isUnitItemSupportStopCommand(int firmwereVersion) {
		return firmwereVersion >= EU_VERSION_SUPPORT_STOP_COMMAND;
	}

	public static boolean isUnitItemSupportColorChanging(int firmwereVersion) 
	{
		return firmwereVersion >= EU_VERSION_SUPPORT_COLOR_CHANGING;
	}

	public static boolean isUnitItemSupportLouveredShutter(int firmwereVersion) 
	{
		return firmwereVersion >= EU_VERSION_SUPPORT_LOUVERED_SHUTTER;
	}
}
