/*
 * A mutable record of a zone's id, display name and permission type. The permissions dialog reads
 * the name and type to draw each row and replaces the type when a spinner entry is chosen. The id
 * can only be set through the constructor.
 */
package com.norrizo.client.users;

import com.norrizo.data.users.ZonePermissionType;

public class ZonePermission {
	private int id;
	private String name;
	private ZonePermissionType permissionType;

	public ZonePermission(int id, String name, ZonePermissionType permissionType) {
		this.id = id;
		this.name = name;
		this.permissionType = permissionType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPermissionType(ZonePermissionType permissionType) {
		this.permissionType = permissionType;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ZonePermissionType getPermissionType() {
		return permissionType;
	}

}
