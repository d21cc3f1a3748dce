/*
 * Decides whether the current user may use a feature or act on a unit, and shows a no-permission
 * toast when a check fails. The boolean checks, isAccessEnable and isOperationAllowed, read
 * Globals.currentUser and its zone permissions. The verify methods wrap these checks and add a
 * toast on the current activity. Permission levels are compared by ZonePermissionType ordinal, so
 * a level passes when its ordinal is at least the required one.
 */
package com.norrizo.client;

import android.content.Context;
import android.widget.Toast;

import com.norrizo.data.EndUnitType;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.ZonePermissionType;

public class UserAccessManager {
	
	public static enum NorriZoCriticalFeatures{
		EDIT_SWITCHES ,	
		EDIT_SETTINGS,
		SHOW_SYNC_TIME_ALERT,
		SHOW_WELCOME_SCREEN 
	}
	
	/**
	 * A null user gets false and an administrator gets true for every feature. For other users
	 * only EDIT_SWITCHES can return true, and only when hasEditableZone() holds.
	 */
	public static boolean isAccessEnable(NorriZoUser user, NorriZoCriticalFeatures userAccess){
		if(user == null)
			return false;
		if(user.role == Role.Administrator)
			return true;
		
		boolean isEnable = true;
		
		switch(userAccess){
		case EDIT_SWITCHES:
			if(!user.hasEditableZone()){
				isEnable = false;
			}
			break;
		case EDIT_SETTINGS:
			isEnable  = false;
			break;
		case SHOW_SYNC_TIME_ALERT:
			isEnable  = false;
			break;
		case SHOW_WELCOME_SCREEN:
			isEnable  = false;
			break;
		}
		
		return isEnable;
	}
	

	/**
	 * On denial the toast is shown on the activity NorriZoApp reports as current, and false is
	 * returned.
	 */
	public static boolean verifyAccessEnabled(NorriZoCriticalFeatures userAccess) {

		if (isAccessEnable(Globals.currentUser, userAccess)){
			return true;
		}

		Context context = NorriZoApp.app.getCurrentActivity();
		Toast.makeText(context, context.getString(R.string.no_permission), Toast.LENGTH_LONG).show();

		return false;
	}
	
	
	
	public static enum UserOperation{
		ConfigureSwitch,
		ConfigureTimers 
	}

	/**
	 * Alarm-system units depend only on isAdministrator(). Other units need the user's permission
	 * for the zone found by the unit's zoneName to reach the operation's level: Timers for
	 * ConfigureTimers, Full for ConfigureSwitch.
	 */
	public static boolean isOperationAllowed(UnitItem unit, UserOperation operation){
		NorriZoUser user = Globals.currentUser;
		
		//Alarms can be configured by administrators only
		if(unit.getConfiguredType() == EndUnitType.ConfiguredType.ALARM_SYSTEM){
			return user.isAdministrator();
		}
		
		ZonePermissionType unitPermission = user.getZonePermission(Globals.cuData.getZoneByName(unit.zoneName).id);


		ZonePermissionType requiredPermission = ZonePermissionType.Full;

		switch(operation){
		case ConfigureTimers:
			requiredPermission = ZonePermissionType.Timers;
			break;
		case ConfigureSwitch:
			requiredPermission = ZonePermissionType.Full;
			break;
		}
		
		if(unitPermission.ordinal() < requiredPermission.ordinal()){
			return false;
		}
		

		return true;
	}
	
	public static boolean verifyRequiredPermissions(UnitItem unit, UserOperation operation){
		if (isOperationAllowed(unit, operation)){
			return true;
		}
		
		Context context = NorriZoApp.app.getCurrentActivity();
		Toast.makeText(context, context.getString(R.string.no_permission), Toast.LENGTH_LONG).show();

		return false;
	}
	
	/**
	 * When the CU does not support zone permissions, this passes without comparing levels or
	 * showing a toast.
	 */
	public static boolean verifyRequiredPermissions(ZonePermissionType currentType,ZonePermissionType operation){
		if (!CuVersion.isCuSupportZonesPermissions()){
			return true;
		}
		
		if (currentType.ordinal() >= operation.ordinal()){
			return true;
		}
			Context context = NorriZoApp.app.getCurrentActivity();
			Toast.makeText(context, context.getString(R.string.no_permission), Toast.LENGTH_LONG).show();
		
		return false;
	}
}
