package com.norrizo.client;

/**
 * Feature checks for the current CU, by its firmware version. The version text, such as "v1.7"
 * or "2.0.13", is read as major and minor and compared as (major << 8) | minor, so "1.7" is
 * 0x0107 and passes every check whose threshold is at most 0x0107. A missing or unreadable
 * version counts as 0 and supports nothing.
 */
public class CuVersion {

	private static final int CU_VERSION_SUPPORT_BACKUPS = 0x0102;
	private static final int CU_VERSION_SUPPORT_HOLIDAY = 0x0103;
	private static final int CU_VERSION_SUPPORT_RCT = 0x0104;
	private static final int CU_VERSION_SUPPORT_MOVE_ZONES = 0x0104;
	private static final int CU_VERSION_SUPPORT_STAMP_LOCK = 0x0105;
	private static final int CU_VERSION_SUPPORT_ZONES_PERMISSIONS = 0x0106;
	private static final int CU_VERSION_SUPPORT_PASSWORD = 0x0106;
	private static final int CU_VERSION_SUPPORT_ASTRONOMICAL_TIMERS = 0x0107;
	private static final int CU_VERSION_SUPPORT_AUTO_HOLIDAY = 0x0107;
	private static final int CU_VERSION_SUPPORT_MULTI_BACKUPS = 0x0108;
	private static final int CU_VERSION_SUPPORT_BACKUP_TO_DEVICE = 0x0109;
	private static final int CU_VERSION_SUPPORT_EU_COLOR_CHANGING = 0x0109;
	private static final int CU_VERSION_SUPPORT_SOMFY = 0x010A;
	private static final int CU_VERSION_SUPPORT_REMOTE_SERVICES = 0x010B;
	private static final int CU_VERSION_SUPPORT_SENSOR = 0x010C;
	private static final int CU_VERSION_SUPPORT_CAMERA = 0x010D;

	public static boolean isCuSupportBackups() {
		return getCuVersion() >= CU_VERSION_SUPPORT_BACKUPS;
	}

	public static boolean isCuSupportHoliday() {
		return getCuVersion() >= CU_VERSION_SUPPORT_HOLIDAY;
	}

	public static boolean isCuSupportRct() {
		return getCuVersion() >= CU_VERSION_SUPPORT_RCT;
	}

	public static boolean isCuSupportMoveZones() {
		return getCuVersion() >= CU_VERSION_SUPPORT_MOVE_ZONES;
	}

	public static boolean isCuSupportStampLock() {
		return getCuVersion() >= CU_VERSION_SUPPORT_STAMP_LOCK;
	}

	public static boolean isCuSupportZonesPermissions() {
		return getCuVersion() >= CU_VERSION_SUPPORT_ZONES_PERMISSIONS;
	}

	public static boolean isCuSupportPassword() {
		return getCuVersion() >= CU_VERSION_SUPPORT_PASSWORD;
	}

	public static boolean isCuSupportAstronomicalTimers() {
		return getCuVersion() >= CU_VERSION_SUPPORT_ASTRONOMICAL_TIMERS;
	}

	public static boolean isCuSupportAutoHoliday() {
		return getCuVersion() >= CU_VERSION_SUPPORT_AUTO_HOLIDAY;
	}

	public static boolean isCuSupportMultiBackups() {
		return getCuVersion() >= CU_VERSION_SUPPORT_MULTI_BACKUPS;
	}

	public static boolean isCuSupportBackupToDevice() {
		return getCuVersion() >= CU_VERSION_SUPPORT_BACKUP_TO_DEVICE;
	}

	public static boolean isCuSupportEUColorChanging() {
		return getCuVersion() >= CU_VERSION_SUPPORT_EU_COLOR_CHANGING;
	}

	public static boolean isCuSupportSomfy() {
		return getCuVersion() >= CU_VERSION_SUPPORT_SOMFY;
	}

	public static boolean isCuSupportRemoteServices() {
		return getCuVersion() >= CU_VERSION_SUPPORT_REMOTE_SERVICES;
	}

	public static boolean isCuSupportSensor() {
		return getCuVersion() >= CU_VERSION_SUPPORT_SENSOR;
	}

	public static boolean isCuSupportCamera() {
		return getCuVersion() >= CU_VERSION_SUPPORT_CAMERA;
	}

	/**
	 * The version comes from the last CU data received, or from the stored place while no data
	 * has arrived yet.
	 */
	private static int getCuVersion() {
		String version = null;
		if (Globals.cuData != null) {
			version = Globals.cuData.CUVersion;
		}
		if (version == null && Globals.currentCentralUnit != null) {
			version = Globals.currentCentralUnit.CUVersion;
		}
		return parseVersion(version);
	}

	/**
	 * Leading non-digits are skipped; parsing stops at the first character that is neither a digit
	 * nor a dot. "v1.7" gives 0x0107, "2" gives 0x0200 and "1.10.3" gives 0x010A.
	 */
	static int parseVersion(String version) {
		if (version == null) {
			return 0;
		}
		int i = 0;
		while (i < version.length() && !isDigit(version.charAt(i))) {
			i++;
		}
		int[] parts = new int[2];
		int part = 0;
		boolean found = false;
		for (; i < version.length() && part < parts.length; i++) {
			char c = version.charAt(i);
			if (isDigit(c)) {
				parts[part] = parts[part] * 10 + (c - '0');
				found = true;
			} else if (c == '.') {
				part++;
			} else {
				break;
			}
		}
		if (!found) {
			return 0;
		}
		return (Math.min(parts[0], 0xFF) << 8) | Math.min(parts[1], 0xFF);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
