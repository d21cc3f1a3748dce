/*
 * Holds the client's app-wide static state and constants: timeouts, ports, preference keys, the
 * shared broadcast, server and central-unit connection managers, the current central unit and
 * user, and the latest CuData snapshot. init must run first with a Context, because it gives that
 * context to the managers and fills the localized day and backlight strings that later helpers
 * read. updateCuData replaces the snapshot while carrying each zone's stored closed state across
 * and keeping currentCentralUnit in step. The remaining helpers build switch icons by overlaying
 * dimmer or socket marks, turn raw values into display text, show and hide one shared progress
 * dialog on the UI thread, and send debug or error messages to the current activity.
 */
package com.norrizo.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.cuInterface.connection.CuConnectionManager;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.BroadcastManager;
import com.norrizo.client.network.OKServerNetworkManager;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.client.thermostat.Thermostat;
import com.norrizo.client.widgets.CustomProgressDialog;
import com.norrizo.client.widgets.DraggedItem;
import com.norrizo.client.wizards.model.SwitchIcon;
import com.norrizo.data.CuData;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.EndUnitType.HardwareType;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.data.NorriZoPlace;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.utils.GraphicTools;

import java.text.SimpleDateFormat;

public class Globals 
{
	public static final String FORMAT = "UTF-8";
	public static final int MAX_BUSY_TIME = 5 * 1000;
	public static final int FIND_TIMEOUT = 4000;
	public static final int FIND_SOCKET_TIMEOUT = 200;
	public static final int REGISTERING_TIME =  50000;
	public static final int STATISTICS_TIMEOUT =  50000;      
	public static final String CU_NAME_FIELD_NAME = "\"name\":\"";
	/**
	 * Length of CU_NAME_FIELD_NAME, which is the 8 characters of "name" with its quotes, the colon
	 * and the opening quote of the value, so the value starts just past the match.
	 */
	public static final int CU_NAME_FIELD_LEN = 8;
	public static final String CU_VERSION_FIELD_NAME = "\"CUVersion\":\"";
	/**
	 * Length of CU_VERSION_FIELD_NAME: 9 letters of CUVersion plus 4 quote and colon characters
	 * gives 13.
	 */
	public static final int CU_VERSION_FIELD_LEN  = 13;
	public static final int REGISTRATION_DEVICE_TIMEOUT = 120000;
	public final static String SYNC_TIME_MESSAGE = "sync_time";
	public final static String FORMAT_CU_MESSAGE = "format";
	public final static String RESTORE_CU_MESSAGE = "restore";
	public final static int TCP_SWITCH_RECONNECT_TIMEOUT = 15* 1000;
	public final static String DEFINE_PIN_CODE_MESSAGE = "new_pin_code:";
	public final static String TWO_WAY_ZONE_NAME = "Two Way Zone";
	public final static String ACCESS_FORBIDDEN_MESSAGE = "Error:Forbidden";

	public final static int GENERATE_CERTIFICATE_TIME = 10*1000;
	
	public final static int DEFAULT_COMMAND_TIMEOUT = 10000;
	public final static int LEARN_NEW_IR_COMMAND_TIMEOUT = 32000;
	
	public final static String LOCAL_BROADCAST_RECEIVER_ID = "norrizo-local-broadcast-messages";
	
	public static final String EXTRA_SOURCE = "sb-source";
	public static final String EXTRA_ACTION = "sb-action";
	public static final String EXTRA_PARAM = "sb-param";
	public static final String EXTRA_STRING = "sb-string";

	
	public static final int CU_RESTART_TIME = 90; //Time of CU reset in seconds
	
	public static final int NETWORK_ERRORS_COUNT_FOR_CONNECTION_ERROR = 3;
	
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_INTERNAL_PORT = 8443;
	public static final int DEFAULT_TCPS_EXTERNAL_PORT = 23567;
	public static final int DEFAULT_HTTPS_PORT = 443;
	/**
	 * A port of 0 is one that getRctFromOldPort maps to RemoteConnectionType.Disabled, because
	 * only positive ports count as enabled.
	 */
	public static final int DEFAULT_TCP_SWITCH_PORT = 0;
	public static final int DEFAULT_TCPS_PORT = 23789;
	
	public static String[] repeatersList = null;
	public static boolean DEBUG_TECH = false;
	
	public final static int MILLISECONDS_IN_MINUTE = 60 * 1000;
	/**
	 * Levels run from high to low, and index i here matches index i in BACKLIGHT_ICONS and
	 * BACKLIGHT_STRINGS; backlightValueToIndex relies on this descending order.
	 */
	public static int BACKLIGHT_LEVEL[] = {8, 4, 1, 0};
	public static int BACKLIGHT_ICONS[] = {R.drawable.level_high, R.drawable.level_medium, R.drawable.level_low, R.drawable.level_off};
	/**
	 * English defaults only; init overwrites all four entries with localized strings.
	 */
	public static String BACKLIGHT_STRINGS[] = {"High", "Medium", "Low", "OFF"};
	public static  final int MAX_TYPE_VALUE = 256;
		
	
	public final static String PREF_TMP_STORAGE_NAME = "com.norrizo.client.TMP";
	public final static String PREF_TERMS_STORAGE_NAME = "com.norrizo.client.TERMS";
	public final static String PREF_HIDE_DEMO_MODE = "com.norrizo.client.HIDEDEMOMODE";
	public final static String PREF_TERMS_AGREE = "com.norrizo.client.AGREE";
	public final static String PREF_LOUVER_TURN = "com.norrizo.client.LOUVERTURN";
	public final static String PREF_AFTER_RESET_FLAG = "AFTER_RESET";
	public final static String PREF_SELECTED_CU_IP = "selected_cu_ip";

	/**
	 * Upper bound for icon indexes in getDrawableResourceID; indexes outside 1..69 fall back to
	 * icon 1.
	 */
	public final static int ICONS_NUMBER = 69;
	
	public static final double BOILER_VALUE_FACTOR = 3;
	
	public static final String SERVER_DOMAIN = "remote.example:8443";
	public static final int SERVER_PORT = 8443;
	public final static int CONNECTION_TIMEOUT = 10000;
	public final static int HANDSHAKE_TIMEOUT = 5000;
	public final static int CONNECTION_TIME = 10000;
	public final static int REFRESH_CU_DATA_INTERVAL = 3000;
	public final static int REFRESH_CU_ACTION_DELAY = 2000;
	public final static int TCPS_MAX_IDLE_TIME = 240000; //Last message age for TCPS
	public static final int SERVER_COMMAND_TIMEOUT = 5000;
	public static final int SERVER_CONNECTION_TIMEOUT = 30000;
	public final static int SSL_HANDSHAKE_TIMEOUT = 10000;
	public final static int TCPS_ERRORS_COUNT_FOR_RECONNECT = 2;
	public final static int DEFAULT_CONNECTION_TIMEOUT = 5000;
	
	public final static int ATTACH_TIMEOUT = 35000;
	public final static int ATTACH_RETRY_TIMEOUT = 25000;
	public final static int ATTACH_RETRIES = 2;/*Retries for ATTACH - one time after 25 seconds and the next time after 10 seconds*/
	public final static int DELAY_BEFORE_SHOW_PROGRESS = 3000; 
	public final static int MAX_CONCURRENT_COMMANDS = 2;
	public final static int MAX_ALLOWED_TIME_DIFF = 1000*60*2; //Maximum time diff between CU and device (2 minutes)
	public final static int MAX_RECEIVE_PACKET_LENGTH = 100 * 1000;
	
	public final static String LOCATE_SERVICE_PATH = "/Services/CuFinder"; 
	public final static String LOCATE_SERVICE_COMMAND = "GetAddress\n"; 
	public final static String CREATE_CONNECTION_COMMAND = "CreateConnection\n";
	/**
	 * Characters listed as not allowed in user input; the string holds brackets, braces, both
	 * slashes and a double quote.
	 */
	public static String INVALID_USER_INPUT = "[]{}\\/\"";  

	/**
	 * Starts as a default and is replaced by the pin of each CuData accepted after the first
	 * update in updateCuData.
	 */
	public static String PIN_CODE = "1234";
	
	/**
	 * Shared mutable state read and written from many places without locking; updateCuData creates
	 * or refreshes currentCentralUnit.
	 */
	public static CentralUnitLocal currentCentralUnit = null;
	public static NorriZoUser currentUser = null; //Current user - regular user or admin
	public static Context appContext = null;
	public static CuConnectionManager connectionManager  = null;
	
	/**
	 * Must be called before any helper that reads appContext, dayNames or BACKLIGHT_STRINGS, and
	 * before the managers are used, since they are created with a null context.
	 */
	public static void init(Context context)
	{
		Globals.appContext = context;
		broadcastManager.setContext(context);
		connectionManager = new CuConnectionManager();
		connectionManager.setContext(context);
		serverNetworkManager.setContext(context);
		everyDayString = context.getString(R.string.everyDay);

		// Eight entries, not seven: indexes 0 to 6 are day names and index 7 holds one more label,
		// which getDayName returns for day 7.
		dayNames = new String[8];
		dayNames[0] = context.getString(R.string.dayMedium0);
		dayNames[1] = context.getString(R.string.dayMedium1);
		dayNames[2] = context.getString(R.string.dayMedium2);
		dayNames[3] = context.getString(R.string.dayMedium3);
		dayNames[4] = context.getString(R.string.dayMedium4);
		dayNames[5] = context.getString(R.string.dayMedium5);
		dayNames[6] = context.getString(R.string.dayMedium6);
		dayNames[7] = context.getString(R.string.dayMediumh);

		BACKLIGHT_STRINGS[0] = context.getString(R.string.level_high);
		BACKLIGHT_STRINGS[1] = context.getString(R.string.level_medim);
		BACKLIGHT_STRINGS[2] = context.getString(R.string.level_low);
		BACKLIGHT_STRINGS[3] = context.getString(R.string.level_off);
	}
	
	
	/**
	 * Only fields marked with Gson's Expose annotation are serialized or deserialized by this
	 * shared instance.
	 */
	public static Gson gson = new GsonBuilder()
									.excludeFieldsWithoutExposeAnnotation()
									.create();
	
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm");

	/**
	 * Starts as an empty CuData; updateCuData treats a snapshot whose place is null as not yet
	 * loaded and takes the next non-null data as it stands.
	 */
	public static CuData cuData = new CuData();
	public static BroadcastManager broadcastManager = new BroadcastManager(null);
	public static OKServerNetworkManager serverNetworkManager = new OKServerNetworkManager(null);
	
	/**
	 * By that rule 100, 120 and 150 stand for 156, 136 and 106.
	 */
	public static int RSSI_BAD_SIGNAL_LEVEL = 100; //Level in dBm. 0  - 0dBm, 255 - 255 dBm. Absolute level is 256 - value.
	public static int RSSI_NORMAL_SIGNAL_LEVEL = 120; //Level in dBm. 0  - 0dBm, 255 - 255 dBm. Absolute level is 256 - value.
	public static int RSSI_GOOD_SIGNAL_LEVEL = 150; //Level in dBm. 0  - 0dBm, 255 - 255 dBm. Absolute level is 256 - value.

	public static int densityDpi = 120;
	public static String everyDayString = null;
	public static String[] dayNames = null;
	public static DraggedItem draggedItem = null;
	
	/**
	 * Blocks the calling thread; an interrupt ends the sleep early and is only logged, and the
	 * thread's interrupted flag is not set again afterwards.
	 */
	public static void wait(int delay)
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException ignored) 
		{
			Log.d("wait","Waked!");
		}
		catch (Exception exception) 
		{
			Log.e("wait", "Exception", exception);
		}
	}
	
	/**
	 * Returns null instead of throwing when no snapshot is set; otherwise the lookup is left to
	 * CuData.
	 */
	public static UnitItem getUnitItem(int zoneID, int itemID)
	{
		if (cuData != null)
		{
			return cuData.getUnitItem(zoneID, itemID);
		}
		return null;
	}
	
	public static void updateUnitItem(UnitItem item)
	{
		if (cuData != null)
		{
			cuData.updateItemsHash(item);
		}
	}

	/**
	 * Builds a drawable name such as icons_on_5 or icons_off_1 and looks it up by name. For
	 * example, icon 0 and on=false become icons_off_1. getIdentifier yields 0 for an unknown name,
	 * and getDrawable then throws, so the method returns null.
	 */
	public static Integer getDrawableResourceID(Context context, int icon, boolean on)
	{
		try
		{
			if(icon < 1 || icon > Globals.ICONS_NUMBER)
			{
				icon = 1;
			}
			final int resourceID = context.getResources().getIdentifier("icons_" + (on?"on":"off") +"_" +  icon, "drawable", context.getPackageName()); 
			if(context.getResources().getDrawable(resourceID)!=null)
			{
				return Integer.valueOf(resourceID); 
			}
		}
		catch (Exception ex) 
		{
			OrLogger.exception(ex);
		}
		return null; 
	}
	
	/**
	 * Variant that reads the configured and hardware types from the item itself. Only plain SOCKET
	 * hardware gets the socket overlay here, and the dimmer overlay for the off state is the grey
	 * one.
	 */
	public static Bitmap getImageBySwitchTypeUnreachable(Context context, UnitItem item, boolean isOn)
	{
		try
		{
			Bitmap[] images = new Bitmap[2];
			// If getDrawableResourceID returns null, unboxing it throws, and the catch below
			// returns null.
			images[0] = BitmapFactory.decodeResource(context.getResources(),getDrawableResourceID(context, item.iconIndex, isOn).intValue());
			if (item.getConfiguredType() == ConfiguredType.DIMMER)
			{
				if(isOn)
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.dimmer_on);
				}
				else
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.dimmer_off_grey);
				}
				return GraphicTools.mergeTwoImagesForDimmer(images);
			}
			else if (item.getHardwareType() == HardwareType.SOCKET)
			{
				// Icon indexes 25 and 30 are returned without any socket overlay.
				if (item.iconIndex == 25 || item.iconIndex == 30)
				{
					return images[0];
				}
				if(isOn)
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.socket_on);
				}
				else
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.socket_off);
				}
				return GraphicTools.mergeTwoImagesForSocket(images);
			}
			return images[0];
		}
		catch (Exception ex) 
		{ 
			OrLogger.exception(ex);
			return null;
		}
	}

	/**
	 * Delegates with the item's raw type and icon; a null item ends in the catch and returns null.
	 */
	public static Bitmap getImageBySwitchType(Context context, UnitItem item, boolean isOn)
	{
		try
		{
			return getImageBySwitchType(context, item.type, item.iconIndex, isOn); 
		}
		catch (Exception ex) 
		{ 
			OrLogger.exception(ex);
			return null;
		}
	}

	/**
	 * Decodes the raw type into hardware and configured parts. The dimmer check comes first, so a
	 * dimmer on socket hardware gets the dimmer overlay, not the socket one. Any other type gets
	 * the plain icon.
	 */
	public static Bitmap getImageBySwitchType(Context context, int type, int iconIndex, boolean isOn)
	{
		try
		{
			EndUnitType eut = EndUnitType.getEnumFromValue(type);
			HardwareType hardwareType = eut.getHardwareType();
			ConfiguredType configuredType = eut.getConfiguredType();

			Bitmap images[] = new Bitmap[2];
			images[0] = BitmapFactory.decodeResource(context.getResources(),getDrawableResourceID(context, iconIndex, isOn).intValue());
			if (configuredType == ConfiguredType.DIMMER)
			{
				if(isOn)
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.dimmer_on);
				}
				else
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.dimmer_off_grey);
				}
				return GraphicTools.mergeTwoImagesForDimmer(images);
			}
			else if (hardwareType == HardwareType.SOCKET || hardwareType == HardwareType.SOCKET_IR)
			{
				// Some socket icons already include the socket drawing, so SwitchIcon decides
				// which ones skip the merge.
				if (SwitchIcon.isSinglePartSocketIcon(iconIndex))
				{
					return images[0];
				}
				if(isOn)
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.socket_on);
				}
				else
				{
					images[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.socket_off);
				}
				return GraphicTools.mergeTwoImagesForSocket(images);
			}
			return images[0];
		}
		catch (Exception ex) 
		{ 
			OrLogger.exception(ex);
			return null;
		}
	}

	/**
	 * Valid only after init has filled dayNames; any day of 8 or more gives an empty string.
	 */
	public static String getDayName(int day)
	{
		if (day < 8)
		{
			return dayNames[day];
		}

		return "";
	}

	/**
	 * Maps a raw level to the index of the nearest level at or above it. With levels {8, 4, 1, 0}:
	 * 0 gives 3, 1 gives 2, 2 to 4 give 1, and 5 or more gives 0. A negative value also gives 0,
	 * because it passes none of the checks.
	 */
	public static int backlightValueToIndex(int value)
	{
		if (value == BACKLIGHT_LEVEL[3])
		{
			return 3;
		}
		if (value > BACKLIGHT_LEVEL[3] && value <= BACKLIGHT_LEVEL[2])
		{
			return 2;
		}
		if (value > BACKLIGHT_LEVEL[2] && value <= BACKLIGHT_LEVEL[1])
		{
			return 1;
		}

		return 0;
	}
	
	/**
	 * Update the global CuData with 'newData'.
	 * Keeps the closed state of the zones.
	 * 
	 * @param newData - The new CuData
	 */
	public static void updateCuData(CuData newData)
	{
	    // On the first update the new data is taken as it stands, unless it is null. Later
	    // updates with a null object, or a null place, leave cuData unchanged.
	    if(Globals.cuData.place == null && newData != null) // First time
	    {
	        Globals.cuData = newData;            
	    }
	    else
	    {
	        // On this path a null newData, or one without a place, is dropped: cuData, PIN_CODE
	        // and currentCentralUnit stay as they are.
	        if((newData != null) && (newData.place != null)) //Not the first update
	        {
	            NorriZoPlace oldPlace = Globals.cuData.place;
	            String key = "";
	            
	            // The closed state of each zone comes from shared preferences keyed by the unit's
	            // MAC (the old data's while no current unit is set), "ZoneView" and the old zone
	            // id. It is copied by zone name onto the matching new zone, so this must run before
	            // cuData is replaced. A zone whose name is missing from the new data gets no copy.
	            for (int i = 0; i < oldPlace.zones.size(); i ++) //Save the last known status of the views
	            {
	                NorriZoZone oldZone = oldPlace.zones.elementAt(i);
	                NorriZoZone newZone = newData.getZoneByName(oldZone.name);
	                key = (currentCentralUnit != null ? currentCentralUnit.mac : Globals.cuData.mac) + "ZoneView" + oldZone.id;	                
	                oldZone.isClosed = appContext.getSharedPreferences(key, 0).getBoolean("zone.isClosed", false);
	                
	                if(newZone != null)
	                {
	                    newZone.isClosed = oldZone.isClosed;
	                }
	            }          
	            
	            // The first-time branch above sets only cuData; PIN_CODE and currentCentralUnit
	            // are set only from this second update on.
	            Globals.cuData = newData;
	            PIN_CODE = newData.pin;
	            
	            if (currentCentralUnit !=null)
	            {
	            	// When the unit reports a different port, the locally known IP is saved before
	            	// the update and written back after it, and the changed entry is stored
	            	// through addOrUpdatePlace. With the same port, only the update itself runs,
	            	// with the flag set to true.
	            	if (currentCentralUnit.port != cuData.port)
	            	{
	            		String ip = currentCentralUnit.CUIP;
	            		currentCentralUnit.updateWithCentralUnitInfo(cuData, false);
	            		currentCentralUnit.CUIP = ip;
	            		NorriZoApp.app.addOrUpdatePlace(currentCentralUnit);
	            	}
	            	else
	            	{
	            		currentCentralUnit.updateWithCentralUnitInfo(cuData, true);
	            	}	
	            }
	            else
	            {
	            	// With no unit selected yet, one is built from the new snapshot.
	            	currentCentralUnit = new CentralUnitLocal(cuData);
	            }
	        }      
	    }
	}
	
	/**
	 * Prints the sign separately and then hours and minutes of the absolute offset. For example,
	 * -330 gives GMT-05:30 and 120 gives GMT+02:00.
	 */
	public static  String formatTimeZone(int timeZoneInMin)
	{
		boolean plus = true;
		if(timeZoneInMin < 0)
		{
			plus = false;
			timeZoneInMin = -timeZoneInMin;
		}
		int hours = timeZoneInMin/60;
		int minutes = timeZoneInMin%60;
		return String.format("GMT%s%02d:%02d", plus?"+":"-", hours, minutes);
	}
    
	/**
	 * One dialog shared across the app; it is touched only inside runnables posted to an
	 * activity's UI thread.
	 */
	private static CustomProgressDialog _progress = null;
	
    /**
     * Does nothing for a null activity. Otherwise, on the UI thread, it first calls hideProgress,
     * creates a centered dialog when none is set, or re-centers the window of the one still set,
     * and then shows and animates it.
     */
    public static void showProgress(final Activity context) 
    {
    	if (context != null)
    	{
    		context.runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
				{
					hideProgress();
					if (_progress == null)
					{
						_progress = new CustomProgressDialog(context, Gravity.CENTER);
					}
					else
					{
						_progress.getWindow().setGravity(Gravity.CENTER);
					}
					_progress.show();
					_progress.animateStart(Gravity.CENTER);
				}
    		});
    	}
    }

    /**
     * Acts only when a dialog exists and knows its activity. The close runs on that activity's UI
     * thread, stops the animation, dismisses the dialog and clears the field so the next show
     * creates a new one.
     */
    public static void hideProgress() 
    {
    	try
    	{
	    	if (_progress != null && _progress.getActivity() != null)
	    	{
	    		Activity activity = _progress.getActivity();
		    	activity.runOnUiThread(new Runnable() 
		    	{
					
					@Override
					public void run() 
					{
						// Two hides posted from other threads: the first one has already closed it.
						if (_progress == null)
							return;
						_progress.animateStop();
						_progress.hide();
						_progress.dismiss();
						_progress = null;
					}
				});
	    	}
    	}
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    }
    
    
    /**
     * 0 and 100 map to the closed and opened labels; any other value v is shown as the closed
     * share 100 - v. For example, 30 gives "70% " followed by the closed label.
     */
    public static String getShutterValueText(int value)
    {
    	if (value == 0)
    	{
    		return appContext.getString(R.string.closed_upper); 
    	}
    	if (value == 100)
    	{
    		return appContext.getString(R.string.opened_upper);
    	}
    	return  String.format("%d%% %s",100 - value,appContext.getString(R.string.closed_upper));
    }
    
    /**
     * Only 4 and 2 have labels; every other value shows "M".
     */
    public static String getSomfyValueText(int value)
    {
    	if (value == 4)
    	{
    		return appContext.getString(R.string.down);
    	}
    	if (value == 2)
    	{
    		return appContext.getString(R.string.up);
    	}
    	return "M";
    }
    
    /**
     * Wraps the raw value in a throwaway UnitItem so Thermostat can decode it. When it is off, the
     * off label is returned. When it is on, the text is the temperature with the mode label, and
     * any mode other than COOL or FAN uses the heat label.
     */
    public static String getThermostatValueText(int value)
    {
    	UnitItem item = new UnitItem();
    	item.value = value;
    	String valueText = appContext.getString(R.string.off);

    	Thermostat thermostat = new Thermostat(item);
    	if (thermostat.isTurnedOn())
    	{
    		int resourceID = R.string.heat;
    		if (thermostat.getMode() == Thermostat.Mode.HEAT)
    		{
    			resourceID = R.string.heat;
    		}
    		else if (thermostat.getMode() == Thermostat.Mode.COOL)	{
    			resourceID = R.string.cool;
    		}
    		else if (thermostat.getMode() == Thermostat.Mode.FAN)
    		{
    			resourceID = R.string.fan;
    		}
    		valueText = String.format("%s° (%s)", thermostat.getTemperature(), appContext.getString(resourceID));
    	}
    	
    	return valueText;
    }

	/**
	 * Always writes to the debug log. Only when DEBUG_TECH is set and an activity is current is
	 * the message also shown, on the UI thread, in the splash screen's techView when that view
	 * exists, or else as a long Toast. The activity is read again inside the runnable because it
	 * may have changed by the time the runnable runs.
	 */
	public static void trace(String tag, String msg)
	{
		Log.d(tag, msg);
		
		if(NorriZoApp.app.getCurrentActivity() == null) return;

		if(DEBUG_TECH)
		{
			NorriZoApp.app.getCurrentActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Activity activity = NorriZoApp.app.getCurrentActivity();
					
					if(activity instanceof SplashWelcomeActivity)
					{
						SplashWelcomeActivity welcomeActivity = (SplashWelcomeActivity)activity;
						if(welcomeActivity.techView != null)
						{
							welcomeActivity.techView.setText(msg);
							return;
						}
					}
					
					if(activity != null)
					{
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
				}

			});
		}
	}
	
	/**
	 * Logs the error and shows it as a long Toast; it needs a current activity, since the one
	 * returned is used without a null check.
	 */
	public static void reportError(String tag, String msg)
	{
		Log.e(tag, msg);
		final Activity activity = NorriZoApp.app.getCurrentActivity();
		activity.runOnUiThread(() ->
		{
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		});
	}
	
    /**
     * Falls back to defaultPort unless a connection manager with a default network manager exists,
     * in which case that manager's mCuPort is used.
     */
    public static int getCuPort(int defaultPort)
    {
    	int port = defaultPort;
    	
    	if(
    		(connectionManager != null) && 
    		(connectionManager.getDefaultNetworkManager() != null)
    	  )
    	{
    		port = connectionManager.getDefaultNetworkManager().mCuPort;
    	}
    	
    	return port;
    }
    
    /**
     * Any positive port maps to DynamicIp; 0 and negative ports map to Disabled.
     */
    public static RemoteConnectionType getRctFromOldPort(int oldPort)
    {
    	if(oldPort > 0)
    	{
    		return RemoteConnectionType.DynamicIp;
    	}
    	else
    	{
    		return RemoteConnectionType.Disabled;
    	}
    }
    
    public static boolean techMode = false;
    /**
     * Read by dynamicColor: when set, image views get the tint.
     */
    public static boolean MATION = false;

	public static final int CLIENT_NORMAL_PORT = 8872;
	public static final int CLIENT_CANCEL_PORT = 8873;
    
    /**
     * The order matters: the restart flag is set and connections are stopped before the activity
     * is finished. The splash screen then starts with CLEAR_TOP, so activities above an existing
     * splash instance are cleared.
     */
    public static void restartApp(Activity activity)
    {
        OrLogger.debug("[restartApp]Restart Application!");
        MainActivity.onRestartApp = true;
        connectionManager.stop();
        OrLogger.debug("[restartApp] lastActivity: " + activity.toString());
        Intent i = new Intent(activity, SplashWelcomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        NorriZoApp.app.startActivityIntent(activity, i);
    }
    
    /**
     * Format template that takes 12 arguments in order: name, code, a count (%d, so it must be an
     * integer), three more strings, and then the email, code and mac twice, once for each link.
     */
    public static String REGISTRATION_HTML =
    	"<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0'><meta name='apple-mobile-web-app-capable' content='yes'><meta charset='utf-8'><title></title></head><body><p><b>Dear %s! </b></p><p>This code <b>%s</b> can be used for %d %s and will expire after %s %s!</p><br/><p>Open in <a href='norrizo://registration?email=%s&rcode=%s&mac=%s'>iPhone/iPad</a></p>"+
		"<p>Open in <a href='http://com.norrizo.client?email=%s&rcode=%s&mac=%s'>Android/Tablet</a></p><br/></body></html>";
    
    /**
     * Multiplies the image with the blue_01 color only when MATION is set; otherwise the view is
     * left as it is.
     */
    public static void dynamicColor(ImageView imageView) {
        if (MATION) {
            int myColor = ContextCompat.getColor(NorriZoApp.app.getApplicationContext(), R.color.blue_01);
            imageView.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
