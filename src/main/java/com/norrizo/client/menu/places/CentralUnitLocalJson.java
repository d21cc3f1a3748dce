package com.norrizo.client.menu.places;

import com.google.gson.annotations.Expose;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.utils.NESBase64;

/**
 * The stored JSON form of a CentralUnitLocal: its place fields only, with the name NESBase64
 * encoded. The certificates are kept apart in secured storage.
 */
public class CentralUnitLocalJson {
	@Expose
	public String CUIP;
	@Expose
	public String name;
	@Expose
	public String CUVersion;
	@Expose
	public String ip;
	@Expose
	public int port;
	@Expose
	public String mac;
	@Expose
	public RemoteConnectionType rct;

	public CentralUnitLocalJson() {
	}

	/**
	 * A null name stays null.
	 */
	public CentralUnitLocalJson(CentralUnitLocal o) {
		CUIP = o.CUIP;
		name = (o.name == null) ? null : NESBase64.Encode(o.name);
		CUVersion = o.CUVersion;
		ip = o.ip;
		port = o.port;
		mac = o.mac;
		rct = o.rct;
	}
}
