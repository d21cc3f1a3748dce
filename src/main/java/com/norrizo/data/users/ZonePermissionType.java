package com.norrizo.data.users;

/**
 * Rights of a user in one zone, each including the ones before it. Callers compare ordinals, and
 * the user_permissions spinner is indexed by ordinal, so the order must not change.
 */
public enum ZonePermissionType {
    None,
    Operate,
    Timers,
    Full
}
