/*
 * Shows a read-only list of facts about the app, the connected central unit and the phone's
 * network, and lets the user start a support e-mail. onCreateView gathers every value once, when
 * the view is built. The sources are the package manager, Globals.cuData,
 * Globals.connectionManager and the system connectivity services. It wraps each value as an
 * AboutListItem and hands the list to AboutListAdapter, which fills reusable cells through a
 * ViewHolder. The click listener depends on the support row being added last.
 */
package com.norrizo.client.menu.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.CuData;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends BaseSlideAnimatedFragment
	implements MainActivity.MainActivityTopFragment {
	/**
	 * Binds AboutListItem rows to the cell_table_about layout; the ArrayAdapter superclass stores
	 * the items, so getCount and getItem come from it.
	 */
	private class AboutListAdapter extends ArrayAdapter<AboutListItem> {
		private static final int LAYOUT_RESOURCE = R.layout.cell_table_about;
			
		public AboutListAdapter(Context context,
			List<AboutListItem> items) {
			super(context, LAYOUT_RESOURCE, items);
		}

		@Override
		public int	getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View cellView;
			ViewHolder viewHolder;
			
			// Cell View
			if (convertView == null) {
				
		    	// A cell is inflated only when no recycled view is offered; its child views are
		    	// looked up once and kept as a ViewHolder tag, so reuse skips findViewById.
		    	cellView = getActivity().getLayoutInflater().inflate(LAYOUT_RESOURCE,
		    		parent, false);
		    	
		    	viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) cellView.findViewById(R.id.nameTextView);
				viewHolder.detailsTextView = (TextView) cellView.findViewById(R.id.detailsTextView);
				viewHolder.iconImageView = (ImageView) cellView.findViewById(R.id.iconImageView);

		    	cellView.setTag(viewHolder);
		    	
		    } else {
		    	
		        viewHolder = (ViewHolder)convertView.getTag();
		        cellView = convertView;
		    }
			
			// Item
			AboutListItem item = super.getItem(position);
			
			// A null item leaves the cell blank with its icon hidden rather than showing text left
			// over from a recycled row.
			if (item != null)
			{
				viewHolder.nameTextView.setText(item.name);
				viewHolder.detailsTextView.setText(item.details);

				// Items built in this fragment have no icon, because the AboutListItem constructor
				// leaves it null, so they take the hiding branch.
				if (item.icon != null)
				{
					viewHolder.iconImageView.setImageBitmap(item.icon);
				}
				else
				{
					viewHolder.iconImageView.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				viewHolder.nameTextView.setText("");
				viewHolder.detailsTextView.setText("");
				viewHolder.iconImageView.setVisibility(View.INVISIBLE);
			}
			
			return cellView;
		}
		
		private class ViewHolder
		{
			TextView nameTextView;
			TextView detailsTextView;
			ImageView iconImageView;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater,
		ViewGroup containerViewGroup, Bundle bundle) {
		
		View rootView = layoutInflater.inflate(R.layout.fragment_about, containerViewGroup,
			false);

		// Get List View & Set Its Adapter
		
		ListView listView = (ListView) rootView.findViewById(R.id.aboutList);
		

		  
		listView.setDividerHeight(5);
		 
		List<AboutListItem> aboutListItemList = new ArrayList<AboutListItem>();

		// Get WiFi Name
		String wifi = getString(R.string.wifi_disabled);
        // The Wi-Fi row keeps the disabled text unless the active network is Wi-Fi; mobile data or
        // no active network both show that text.
        ConnectivityManager connManager = (ConnectivityManager)NorriZoApp.app.getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null)
        {
           if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
         	   WifiManager wifiMgr = (WifiManager) NorriZoApp.app.getCurrentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
         	   WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
         	   String ssid = wifiInfo.getSSID();
         	  // getSSID returns a named network wrapped in double quotes, so the first and last
         	  // characters are cut off and a quoted HomeNet becomes HomeNet.
         	  wifi =ssid.substring(1, ssid.length()-1);
            }
            else  if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
           	   wifi =  getString(R.string.wifi_disabled);
            }
        }
        else
        {
      	   wifi =  getString(R.string.wifi_disabled);
        }
		
        				// If the package lookup throws, the version row shows "." instead of a
        				// version name.
        				String verName = ".";
						int verCode = 0;
						try {
							verName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
							verCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
		CuData cuData = Globals.cuData;
		aboutListItemList.add(new AboutListItem(getString(R.string.about_application_version), verName));
		aboutListItemList.add(new AboutListItem(getString(R.string.about_home_name), cuData.name));
		aboutListItemList.add(new AboutListItem(getString(R.string.about_central_unit_version), cuData.CUVersion));
		// The access point version is packed into one int, with the high byte as major and the low
		// byte as minor: apVer 515 (0x0203) gives 515>>8 = 2 and 515&0xff = 3, shown as "2.3".
		// Zero or below omits the row.
		if (cuData.apVer>0) {
			aboutListItemList.add(new AboutListItem(getString(R.string.about_ap_version),(cuData.apVer>>8)+"."+(cuData.apVer&0xff)));
		}
		// Joins the unit address from the connection manager with the port that Globals.getCuPort
		// returns for the default TCPS port.
		aboutListItemList.add(new AboutListItem(getString(R.string.about_central_unit_ip_address), 
				Globals.connectionManager.getCuAddress()+":"+Globals.getCuPort(Globals.DEFAULT_TCPS_PORT)));
		aboutListItemList.add(new AboutListItem(getString(R.string.about_central_unit_mac_address), cuData.mac)); 			
		
		aboutListItemList.add(new AboutListItem(getString(R.string.about_wi_fi_name), wifi));
		aboutListItemList.add(new AboutListItem(getString(R.string.about_phone_ip_address), Globals.connectionManager.getWifiLocalIpAddress()));
		
		aboutListItemList.add(new AboutListItem(getString(R.string.about_support), getString(R.string.about_support_email)));
		
		AboutListAdapter aboutListAdapter = new AboutListAdapter(getActivity(),	aboutListItemList);
		listView.setAdapter(aboutListAdapter);
		// The last item (support) opens an e-mail chooser
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {		
				// Only the support row sits at count minus one, so adding a row after it would
				// move the e-mail action onto the new row.
				if(position == parent.getCount()-1)
				{
				  // Builds an ACTION_SEND intent with recipient and subject filled in, then wraps
				  // it in a chooser so the user picks the mail app.
				  Intent msg = new Intent(Intent.ACTION_SEND);    
                  msg.setType("plain/text");    
                  msg.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@helpdesk.example"});
                  msg.putExtra(Intent.EXTRA_SUBJECT, "Home Control Support");
                  msg.putExtra(Intent.EXTRA_TEXT, "");    
                  NorriZoApp.app.startActivityIntent(getActivity(),Intent.createChooser(msg, "")); 
				}
			}
	      });  
	        
		// Return
	    
		return rootView;
	}
	

	
	
	/**
	 * Plain row model where name is the label and details the value; icon is null unless assigned
	 * directly on the public field.
	 */
	static class AboutListItem
	{
		public String name;
		public String details;
		public Bitmap icon;

		public AboutListItem(String theName, String theDetails)
		{
			super();

			name = theName;
			details = theDetails;
		}
	}
}
