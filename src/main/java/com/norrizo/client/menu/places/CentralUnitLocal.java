/*
 * Models one saved place, a central unit the app knows, and converts it to and from stored text.
 * Address fields come from CuData through a constructor or updateWithCentralUnitInfo. Serialize
 * writes them as JSON, and the String constructor reads that JSON back or an older '#'-separated
 * form. Certificates and the private key live apart in SecurePreferences under SECURED_STORAGE_ID,
 * keyed by mac. mac must therefore be set before any secured save, load, delete or test call.
 */
package com.norrizo.client.menu.places;

import android.content.Context;

import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.data.CuData;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.data.users.Device;
import com.norrizo.utils.NESBase64;
import com.norrizo.utils.SecurePreferences;
import com.norrizo.utils.StringTools;

public class CentralUnitLocal {
	public String name;
	public String ip = "";
	/**
	 * ip and port hold the external address shown beside the internal CUIP; port starts at the
	 * value Globals.getCuPort gives for the default TCPS port.
	 */
	public  int port = Globals.getCuPort(Globals.DEFAULT_TCPS_PORT);
	/**
	 * Saved external address that restoreExternalAddress copies back into ip and port.
	 */
	public String backupNewIpExt;
	public int backupPortExt;	
	public String CUIP;
	public String CUVersion;
	public String mac = "";
	
	public Device devices[];
	public boolean isFirstUser = false;
	
	public RemoteConnectionType rct = RemoteConnectionType.Disabled;
	
	// cert info
	public String cuCertificate;
	public String deviceCertificate;
	public String devicePrivateKey;
	
	public final static String SECURED_STORAGE_ID = "com.norrizo.client.SECURED_STORAGE"; 

	public CentralUnitLocal() {
	}
		
	public CentralUnitLocal(CuData o) {
		CUIP = o.CUIP;
		name = o.name;
		CUVersion = o.CUVersion;
		mac = o.mac;
	}
	
	/**
	 * Text starting with '{' is read as JSON, the form Serialize writes; anything else goes to the
	 * six-field legacy parser.
	 */
	public CentralUnitLocal(String str) {

		
				if (str.startsWith("{"))
				{
					// json
					CentralUnitLocalJson json = Globals.gson.fromJson(str, CentralUnitLocalJson.class);
					fromCentralUnitLocalJson(json);
				} else {				
				fromOldStringType(str);
				}
			
		
	}
	
	/**
	 * Copies the secured entry under mac to dstmac by loading it into a fresh place and saving it
	 * under the new key. The source entry stays, and false comes back only when a step throws.
	 */
	public static boolean copyCredentialsToMac(Context context, String mac, String dstmac )
	{
		try{
			
			SecurePreferences sp = new SecurePreferences( context, 
					  SECURED_STORAGE_ID, "YOUR_SECURE_PREFS_KEY", true); // Encrypt keys
			
			CentralUnitLocal place = new CentralUnitLocal();
			place.mac = mac;
			place.loadUserInfo(context);
			
			place.mac = dstmac;
			place.saveUserInfoSecured(context);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		
		return true;
	}
	
	/**
	 * Every rct value except Disabled counts as remote access on.
	 */
	public boolean isRemoteAccessEnabled() {
		return !rct.equals(RemoteConnectionType.Disabled);
	}
	
	public void restoreExternalAddress() {
		this.ip = this.backupNewIpExt;
		this.port = this.backupPortExt;
	}

	
	public boolean saveUserInfoSecured(Context context)
	{
		try{
			
			SecurePreferences sp = new SecurePreferences( context, 
					  SECURED_STORAGE_ID, "YOUR_SECURE_PREFS_KEY", true); // Encrypt keys
	 
			sp.put(mac, SerializeSecuredPart());
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean deleteUserInfoSecured(Context context)
	{
		try{
			
			SecurePreferences sp = new SecurePreferences( context, 
					  SECURED_STORAGE_ID, "YOUR_SECURE_PREFS_KEY", true); // Encrypt keys
	 
			sp.removeValue(mac);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public boolean testSecuredStorage(Context context)
	{
		try{
			
			SecurePreferences sp = new SecurePreferences( context, 
					  SECURED_STORAGE_ID, "YOUR_SECURE_PREFS_KEY", true); // Encrypt keys
	 
			// True only when some secured entry exists under the current mac; a read that throws
			// counts as absent.
			String str = sp.getString(mac);
			
			if (str == null)
			{
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
		
		
	}
	
	public boolean loadUserInfo(Context context) {
		
		
		try{
			
			SecurePreferences sp = new SecurePreferences( context, 
					  SECURED_STORAGE_ID, "YOUR_SECURE_PREFS_KEY", true); // Encrypt keys
	 
			String str = sp.getString(mac);
			if ( str == null)
			{
				// no credentials for this CU
				return false;
			}
			
			String [ ] fields;
			
			// A leading '#' is dropped so the first field isn't empty: "#A#B#C" splits into A, B,
			// C, the three-value form SerializeSecuredPart writes.
			if (str.startsWith("#"))
				fields = str.substring(1).split("[#]");
			else 
				fields = str.split("[#]");
			
			// fields.length > 3 selects the long form and indices 6 to 8 are read; a record of
			// four to eight fields throws there and the method returns false.
			if (fields.length > 3) {
				// long format: certificates follow the six place fields
				int idx = 6;
				cuCertificate = fields[idx++];
				deviceCertificate = fields[idx++];
				devicePrivateKey = fields[idx++];
			}
			else
			{
				int idx = 0;
				cuCertificate = fields[idx++];
				deviceCertificate = fields[idx++];
				devicePrivateKey = fields[idx++];
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes the three secured values in the order loadUserInfo reads them, handing each to
	 * testAndAppend with a '#' separator and "nan".
	 */
	public String SerializeSecuredPart() {
		
		StringBuffer sb = new StringBuffer();
		StringTools.testAndAppend(sb, cuCertificate, "#", "nan");
		StringTools.testAndAppend(sb, deviceCertificate, "#", "nan");
		StringTools.testAndAppend(sb, devicePrivateKey, "#", "nan");
		
		
		return sb.toString();
		
    }
	
	public String Serialize() {
		
		CentralUnitLocalJson json = new CentralUnitLocalJson(this);
		return Globals.gson.toJson(json);
	
		
    }
	
	/**
	 * With isInternal set, the stored external ip and port are kept. rct is copied when
	 * CuVersion.isCuSupportRct() is true, otherwise derived from the unit's port.
	 */
	public void updateWithCentralUnitInfo(CuData o, boolean isInternal) {
		this.CUIP = o.CUIP;
		this.name = o.name;
		this.CUVersion = o.CUVersion;
		if (!isInternal) {
			this.ip = o.ip;
			this.port = o.port;
		}
		this.mac = o.mac;
		
		if (CuVersion.isCuSupportRct())
		{
			rct = o.rct;
		} else {
			rct = Globals.getRctFromOldPort(o.port);
		}
	}
	
	public void fromCentralUnitLocalJson(CentralUnitLocalJson o) {
		CUIP = o.CUIP;
		try {
			 // A name that makes NESBase64.Decode throw is kept as stored.
			 this.name = NESBase64.Decode(o.name);
		} catch (Exception e) {
			this.name = o.name;
		}
		CUVersion = o.CUVersion;
		ip = o.ip;
		port = o.port;
		mac = o.mac;
		rct = o.rct;
	}
	
	void fromOldStringType(String str) {
	
				String [ ] fields;
				
					if (str.startsWith("#"))
						fields = str.substring(1).split("[#]");
					else 
						fields = str.split("[#]");
					
					
					// Legacy order is CUIP, name, CUVersion, ip, port, mac. Fewer than six fields
					// or a non-numeric port throws out of the String constructor.
					int idx = 0;
					CUIP = fields[idx++];
					name  = fields[idx++];
					CUVersion = fields[idx++];
					ip = fields[idx++];
					port = Integer.valueOf(fields[idx++]);
					mac = fields[idx++];
					
					rct = Globals.getRctFromOldPort(port);
							
					
				
				
			 
			
			// "nan" marks an empty field and becomes ""; only a real name goes through
			// NESBase64.Decode.
			if (CUIP.equalsIgnoreCase("nan")) {
				CUIP = "";
			}
			
			if (name.equalsIgnoreCase("nan")) {
				name = "";
			}else {
				 this.name = NESBase64.Decode(name);
			}
			
			if (CUVersion.equalsIgnoreCase("nan")) {
				CUVersion = "";
			}
			if (ip.equalsIgnoreCase("nan")) {
				ip = "";
			}
			
			
			if (mac.equalsIgnoreCase("nan")) {
				mac = "";
			}
	}

	
}
