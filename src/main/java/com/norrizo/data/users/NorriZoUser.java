/*
 * Models an app user: login fields, role, per-zone permissions, devices and linked OAuth2
 * accounts, all Gson-exposed. Accounts are kept per provider: addAccount drops any existing
 * account whose type equals the provider's name before appending, and the lookup and remove
 * helpers match on that same type string. Zone access is resolved by getZonePermission, which
 * canViewZone builds on, while hasEditableZone scans the permission values directly.
 */
package com.norrizo.data.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NorriZoUser implements Parcelable {
    @Expose
    public String email, password;
    @Expose
    public String key = null;
    @Expose
    public String pin = "1234";
    @Expose
    public String name;
    @Expose
    public long expirationTime;
    @Expose
    public int devicesPerKey;
    @Expose
    public Device[] devices;
    @Expose
    public Role role;
    /**
     * Keyed by zone id. getZonePermission treats a null map and a missing key differently.
     */
    @Expose
    public HashMap<Integer, ZonePermissionType> permissions;
    @Expose
    public ArrayList<OAuth2Account> accounts = new ArrayList<>();

    public NorriZoUser() {

    }

    public NorriZoUser(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Copies only name, email, role and devices. devices is the same array reference, not a copy,
     * and permissions, key, pin and accounts keep their field defaults.
     */
    public NorriZoUser(NorriZoUser norriZoUser) {
        this.name = norriZoUser.name;
        this.email = norriZoUser.email;
        this.role = norriZoUser.role;
        this.devices = norriZoUser.devices;
    }

    public NorriZoUser(String name, String email, Role role) {
        this.name = name;
        this.email = email;
        this.role = role;
    }

    /**
     * Accounts whose type yields no provider, or that have no id, are ignored. Otherwise the new
     * account replaces any existing one of that provider, so a provider holds at most one entry as
     * long as accounts are added only here.
     */
    public void addAccount(OAuth2Account account) {
        OAuth2Provider provider = OAuth2Provider.getByType(account.type);

        if (provider == null || account.id == null) {
            return;
        }

        removeAccountByProvider(provider);
        accounts.add(account);
    }

    public void removeAccountByProvider(OAuth2Provider provider) {
        String type = provider.name();
        // Iterator.remove deletes in place, whereas removing through the list inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<OAuth2Account> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            OAuth2Account account = iterator.next();

            if (account.type.equals(type)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first account whose type equals the provider's enum name, or null when none
     * matches.
     */
    public OAuth2Account getAccountByProvider(OAuth2Provider provider) {
        String type = provider.name();

        for (OAuth2Account account : accounts) {
            if (account.type.equals(type)) {
                return account;
            }
        }

        return null;
    }

    public OAuth2Account getAlexaAccount() {
        return getAccountByProvider(OAuth2Provider.Amazon);
    }

    public OAuth2Account getNorriZoAccount() {
        return getAccountByProvider(OAuth2Provider.NorriZo);
    }

    public boolean hasNorriZoAccount() {
        return getAccountByProvider(OAuth2Provider.NorriZo) != null;
    }

    public void removeAlexaAccount() {
        removeAccountByProvider(OAuth2Provider.Amazon);
    }

    public void removeNorriZoAccount() {
        removeAccountByProvider(OAuth2Provider.NorriZo);
    }

    public int getDeviceCount() {
        // A null devices array counts as zero devices.
        return devices == null ? 0 : devices.length;
    }

    /**
     * Administrators get Full for every zone. A user with no permission map gets Operate for every
     * zone. Otherwise the zone's entry is returned, or None when it is absent; for example, with
     * the map {3: Timers}, zone 3 gives Timers and zone 5 gives None.
     */
    public ZonePermissionType getZonePermission(int zoneId) {
        if (role == Role.Administrator) {
            return ZonePermissionType.Full;
        }

        if (permissions == null) {
            return ZonePermissionType.Operate;
        }

        ZonePermissionType permission = permissions.get(zoneId);
        return (permission == null) ? ZonePermissionType.None : permission;
    }

    public boolean canViewZone(int zoneId) {
        ZonePermissionType permissionType = getZonePermission(zoneId);
        return permissionType != ZonePermissionType.None;
    }

    public boolean hasEditableZone() {

        // Administrators can edit all zones
        if (role == Role.Administrator) {
            return true;
        }

        // Users can edit only zones they have permissions to
        if (permissions == null) {
            // Here a null map means no editable zone, even though getZonePermission grants Operate
            // in that case.
            return false;
        }

        // Any value declared at or after Timers in ZonePermissionType counts as editable, so that
        // enum's declaration order decides the result. An empty map gives false.
        for (ZonePermissionType permissionType : permissions.values()) {
            if (permissionType.ordinal() >= ZonePermissionType.Timers.ordinal()) {
                return true;
            }
        }

        return false;
    }

    public boolean isAdministrator() {
        return role == Role.Administrator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
