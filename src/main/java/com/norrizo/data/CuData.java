/*
 * Holds the state of one central unit: its place with zones and items, its settings, and its
 * remote connection details. Fields marked @Expose are the ones Gson includes when it only
 * serialises exposed fields. update must be called after place changes, because it flattens the
 * zones into unitItems and fills the lookup maps that getAllItems, getUnitItem and
 * isContainIRSocket read. Several queries filter zones by the permissions of Globals.currentUser,
 * and the static zone helpers read Globals.cuData rather than this instance.
 */
package com.norrizo.data;

import com.google.gson.annotations.Expose;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.data.alarm.AlarmSystem;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.ZonePermissionType;
import com.norrizo.utils.Tools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class CuData {
    @Expose
    public boolean NoUsers = false;
    @Expose
    public Role role;
    @Expose
    public long time;
    @Expose
    public String timeStr;
    @Expose
    public int timeZone;
    @Expose
    public String timeZoneName;
    @Expose
    public NorriZoPlace place = new NorriZoPlace();
    @Expose
    public boolean pnpe;
    @Expose
    public boolean holiday = false;
    @Expose
    public boolean autoHolidayMode = false;
    @Expose
    public double lat = 0;
    @Expose
    public double lon = 0;
    @Expose
    public int apVer = 0;
    @Expose
    public EnabledFeatures features = new EnabledFeatures();
    @Expose
    public String pin;
    /**
     * Flat list of items in zone order, rebuilt by update; getUnitItem(int) indexes into it.
     */
    private Vector<UnitItem> unitItems = new Vector<UnitItem>();
    /**
     * Keyed by getUnitItemHash(id, type); an item with the same key replaces the earlier one.
     */
    private HashMap<Integer, UnitItem> unitsMap = new HashMap<Integer, UnitItem>();
    private HashMap<Integer, TimerItem> timersMap = new HashMap<Integer, TimerItem>();

    /**
     * Reads Globals.cuData rather than this instance, and drops the zone named "Two Way Zone" in
     * any letter case.
     */
    public static List<String> getZoneList() {
        List<String> ret = new ArrayList<String>();

        List<NorriZoZone> zones = Globals.cuData.place.zones;
        for (NorriZoZone zone : zones) {
            if (!zone.name.equalsIgnoreCase("Two Way Zone")) {
                ret.add(zone.name);
            }
        }
        return ret;
    }

    public static List<String> getEditableZoneNameList() {
        NorriZoUser user = Globals.currentUser;
        // Administrators get every zone but the two-way zone; other users get only zones where
        // their permission is Full.
        if (user.role == Role.Administrator) {
            return getZoneList();
        }
        List<String> ret = new ArrayList<String>();

        List<NorriZoZone> zones = Globals.cuData.place.zones;
        for (NorriZoZone zone : zones) {
            if (!zone.name.equalsIgnoreCase("Two Way Zone")
                    && user.getZonePermission(zone.id) == ZonePermissionType.Full) {
                ret.add(zone.name);
            }
        }
        return ret;
    }

    /**
     * After default constructor please make sure to call validate()
     */
    public CuData() {
    }

    ///////////////////////////
    //Remote connection
    @Expose
    public String name;
    @Expose
    public String CUIP;
    @Expose
    public String CUVersion;
    @Expose
    public String ip = "";
    @Expose
    public int port = Globals.getCuPort(Globals.DEFAULT_HTTP_PORT);
    @Expose
    public String mac = "";
    @Expose
    public RemoteConnectionType rct = RemoteConnectionType.DynamicIp;
    ///////////////////////////

    /**
     * Copy cu data from placeItem
     *
     * @param placeItem
     */
    public CuData(CentralUnitLocal placeItem) {
        // Copies only the connection fields; place and settings keep their defaults, and rct stays
        // DynamicIp.
        this.CUIP = placeItem.CUIP;
        this.name = placeItem.name;
        this.CUVersion = placeItem.CUVersion;
        this.ip = placeItem.ip;
        this.port = placeItem.port;
        this.mac = placeItem.mac;
    }

    /**
     * Builds a new CentralUnitLocal from this data, the reverse of the copying constructor.
     */
    public CentralUnitLocal getPlaceItem() {
        return new CentralUnitLocal(this);
    }

    ///////////////////////////

    /**
     * Initialize all items with this place
     */
    public void update() {
        // validate runs first, so rct is filled even when place is null and the method returns
        // early.
        validate();

        // The item list and both maps are rebuilt, so each call holds the items once.
        unitItems = new Vector<UnitItem>();
        unitsMap = new HashMap<Integer, UnitItem>();
        timersMap = new HashMap<Integer, TimerItem>();

        // With no place the caches stay empty, so every getUnitItem lookup returns null.
        if (place == null) {
            return;
        }

        for (int i = 0; i < place.zones.size(); i++) {
            NorriZoZone zone = place.zones.elementAt(i);
            int zoneSize = zone.items.size();
            for (int j = 0; j < zoneSize; j++) {
                UnitItem item = zone.items.elementAt(j);
                unitItems.add(item);
                // When two items share a key, the one met later in zone order stays in the map.
                updateItemsHash(item);
                int timersSize = item.timers.size();
                for (int k = 0; k < timersSize; k++) {
                    TimerItem timer = item.timers.elementAt(k);
                    timersMap.put(timer.timerId, timer);
                }
            }
        }
    }

    /**
     * Update single item in the hash map of items.
     * This method check if an item is already in the hash map.
     * if it is not will add it, otherwise will replace it.
     *
     * @param item - UnitItem
     */
    public void updateItemsHash(UnitItem item) {
        int hash = getUnitItemHash(item);
        unitsMap.put(hash, item);
    }

    /**
     * Only fills a missing rct: port -1 gives Disabled, and port 80 gives DynamicIp.
     */
    public void validate() {
        if (rct == null) {
            if (port < 0) {
                rct = RemoteConnectionType.Disabled;
            } else {
                rct = RemoteConnectionType.DynamicIp;
            }
        }
    }

    public Vector<UnitItem> getAllItems() {
        return unitItems;
    }

    /**
     * Administrators receive the cached vector itself, not a copy; other users get a new vector.
     */
    public Vector<UnitItem> getItemsWithOperatePermissions() {
        NorriZoUser user = Globals.currentUser;
        if (user.role == Role.Administrator) {
            return unitItems;
        }
        Vector<UnitItem> ret = new Vector<UnitItem>();

        List<NorriZoZone> zones = place.zones;
        for (NorriZoZone zone : zones) {
            // Relies on the declaration order of ZonePermissionType: zones whose permission is
            // ordered before Operate are skipped.
            if (user.getZonePermission(zone.id).ordinal() < ZonePermissionType.Operate.ordinal()) {
                continue;
            }
            List<UnitItem> items = zone.items;
            for (UnitItem item : items) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Only zones the current user can view contribute timers; place.alarm must be non-null.
     */
    public Vector<TimerListItem> getAllTimers() {
        Vector<TimerListItem> ret = new Vector<TimerListItem>();

        NorriZoUser user = Globals.currentUser;
        int zonesSize = 0;
        if (place == null) {
            return ret;
        }
        zonesSize = place.zones.size();
        for (int i = 0; i < zonesSize; i++) {
            NorriZoZone zone = place.zones.elementAt(i);
            if (!user.canViewZone(zone.id)) {
                continue;
            }
            int itemsSize = zone.items.size();
            for (int j = 0; j < itemsSize; j++) {
                UnitItem item = zone.items.elementAt(j);
                int timersSize = item.timers.size();
                if (timersSize > 0) {
                    ret.addAll(TimerListItem.getAllTimers(item));
                }
            }
        }
        // Alarm timers are always appended, whatever the user's zone permissions.
        ret.addAll(TimerListItem.getAllTimers(place.alarm.getUnitItem()));
        return ret;
    }

    /**
     * Clone zones with items.
     * Items order remains the same.
     *
     * @param user
     * @param filter
     * @param timersOnly
     * @return
     */
    public Vector<NorriZoZone> getAllZones(NorriZoUser user, UnitItem.TypeFilter filter, boolean timersOnly) {
        // Returns new zone objects holding cloned items, so changing the result leaves place
        // untouched. Zones left with no items that pass the filter are dropped.
        Vector<NorriZoZone> zones = place.zones;
        Vector<NorriZoZone> extractZones = new Vector<NorriZoZone>();

        for (NorriZoZone zone : zones) {
            if (user.getZonePermission(zone.id) == ZonePermissionType.None ||
                    (timersOnly ? user.getZonePermission(zone.id).ordinal() < ZonePermissionType.Timers.ordinal() : zone.name.equals("Two Way Zone"))) {
                continue;//we don't add zone we have no permission on it or if it's two way items.
            }
            NorriZoZone copyZone = new NorriZoZone(zone.id, zone.name);

            for (UnitItem item : zone.items) {
                boolean isPassedFilter = filter.filter(item);
                if (!isPassedFilter) {
                    continue;
                }
                copyZone.addUnitItem(item.clone());
            }
            if (!copyZone.isEmpty()) {
                extractZones.add(copyZone);
            }
        }

        return extractZones;
    }

    public Vector<UnitItem> getAllScenarios() {
        Vector<UnitItem> ret = new Vector<UnitItem>();

        NorriZoUser user = Globals.currentUser;
        int zonesSize = 0;
        if (place == null) {
            return ret;
        }
        zonesSize = place.zones.size();
        for (int i = 0; i < zonesSize; i++) {
            NorriZoZone zone = place.zones.elementAt(i);
            if (!user.canViewZone(zone.id)) {
                continue;
            }
            int itemsSize = zone.items.size();
            for (int j = 0; j < itemsSize; j++) {
                UnitItem item = zone.items.elementAt(j);
                if (item.isScenario()) {
                    ret.add(item.clone());
                }
            }
        }

        return ret;
    }

    /**
     * index must not be negative, since Vector.elementAt throws for it; an index past the end
     * returns null.
     */
    public UnitItem getUnitItem(int index) {
        if (index < unitItems.size()) {
            return unitItems.elementAt(index);
        }
        return null;
    }

    public UnitItem getUnitItem(int id, int unitType) {
        // The alarm system is not stored in unitsMap, so it is returned directly, whatever id is
        // passed.
        if (unitType == EndUnitType.ALARM_SYSTEM.getValue()) {
            return getAlarmSystem().getUnitItem();
        }
        // An unknown type hashes to 0, so the lookup returns whatever item, if any, is stored
        // under key 0.
        int hash = getUnitItemHash(id, unitType);
        if (unitsMap.containsKey(hash)) {
            return unitsMap.get(hash);
        } else {
            return null;
        }
    }

    public UnitItem getUnitItem(UnitItemBase unitItemBase) {
        return getUnitItem(unitItemBase.unitId, unitItemBase.type);
    }

    /**
     * Matches by zone name, not id, and returns the first zone with an equal name; it returns -1
     * for null or no match.
     */
    public int getZoneIndex(UnitItem item) {
        if (item == null) {
            return -1;
        }

        String zoneName = item.zoneName;

        for (int i = 0; i < place.zones.size(); i++) {
            NorriZoZone zone = place.zones.elementAt(i);
            if (zone.name.equals(zoneName)) {
                return i;
            }
        }

        return -1;
    }

    public NorriZoZone getZoneByName(String zoneName) {
        for (int i = 0; i < place.zones.size(); i++) {
            NorriZoZone zone = place.zones.elementAt(i);
            if (zone.name.equals(zoneName)) {
                return zone;
            }
        }
        return null;
    }

    public boolean isCuTimeDifferent() {
        if (timeStr == null) {
            // Old version
            return false;
        }
        // Consider +/- 2 minutes difference
        long cuTimeMs = 0;
        try {
            // If parsing fails, cuTimeMs stays 0, so the clock is compared with the epoch and a
            // difference is reported.
            cuTimeMs = Globals.DATE_FORMAT.parse(timeStr).getTime();
        } catch (ParseException exception) {
            OrLogger.exception(exception);
        }

        // The tolerance is 120000 ms: a 90-second gap returns false, and a 3-minute gap returns
        // true.
        return Math.abs(new Date().getTime() - cuTimeMs) > 2 * 60 * 1000L;
    }

    /**
     * Compares the stored timeZone exactly with the offset from Tools.getLocalTimeZoneOffset, in
     * that method's units.
     */
    public boolean isCuTimeZoneDifferent() {
        int tz = Tools.getLocalTimeZoneOffset();
        return (timeZone != tz);
    }

    public int getUnitItemHash(UnitItem item) {
        return getUnitItemHash(item.unitId, item.type);
    }

    /**
     * The key is id * 256 + module; for example, id 3 with module 2 gives 770. Keys stay distinct
     * while module lies in 0..255 and the product does not overflow, and an unknown type gives 0.
     */
    public static int getUnitItemHash(int id, int typeInt) {
        EndUnitType type = EndUnitType.getEnumFromValue(typeInt);
        if (type == null) {
            return 0;
        }
        int module = type.getModule();

        return (id * 256 + module);
    }

    /**
     * Scans the cached list, so the answer reflects the last update call.
     */
    public boolean isContainIRSocket() {
        for (UnitItem item : unitItems) {
            if (item.getHardwareType().equals(EndUnitType.HardwareType.SOCKET_IR)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHolidayActive() {
        return holiday;
    }

    /**
     * Throws NullPointerException when place is null.
     */
    public AlarmSystem getAlarmSystem() {
        return place.alarm;
    }

}
