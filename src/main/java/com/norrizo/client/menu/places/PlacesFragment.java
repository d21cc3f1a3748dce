/*
 * Lists the places the app knows, switches to a chosen one, and searches the network for new
 * central units. PlacesListAdapter shows a copy of NorriZoApp.app.getKnownPlaces(), loaded in
 * onCreateView and again on each resume. The add button starts a FindCentralUnits task that fills
 * foundCUlist. A watcher thread waits for that task to finish, then shows a SelectCUDialog or a
 * not-found toast on the UI thread. isEditMode, set through onEditStateChange, decides whether
 * tapping a place switches to it and restarts the app or opens its details.
 */
package com.norrizo.client.menu.places;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrStringUtils;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.dialogs.SelectCUDialog;
import com.norrizo.client.network.NetworkListenerInterface;
import com.norrizo.client.splash.SplashWelcomeActivity;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.data.BackupRestorePlaces;
import com.norrizo.data.CuData;

import java.util.ArrayList;

public class PlacesFragment extends BaseSlideAnimatedFragment implements
MainActivity.EditStateListener, MainActivity.MainActivityTopFragment {
	/**
	 * Adapter over its own list of CentralUnitLocal; each cell keeps a CuItemHolder in its tag, so
	 * a recycled view is refilled by update without new lookups.
	 */
	protected static class PlacesListAdapter extends BaseAdapter {

		public class CuItemHolder {
			TextView nameText;
			TextView ipTextInternal;
			TextView ipTextExternal;
			TextView macText;
			
			
			public void update(CentralUnitLocal place) {
				nameText.setText(place.name);
				ipTextInternal.setText(place.CUIP);
				// The external address shows as ip followed by ":" and the port only when ip is
				// non-empty; otherwise the text is cleared so a recycled cell drops its old value.
				if (place.ip != null && !place.ip.isEmpty()) {
					ipTextExternal.setText(place.ip+":"+place.port);
				} else {
					ipTextExternal.setText("");
				}
				macText.setText(place.mac);
			}
		}
		
		private LayoutInflater mLayoutInflater;
		private Context mContext;
		private ArrayList<CentralUnitLocal> mCUlist = new ArrayList<CentralUnitLocal>();

		public PlacesListAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void updateList(ArrayList<CentralUnitLocal> list) {
			// ArrayList.clone copies the list but not the places, so later changes to the caller's
			// list don't touch the rows, while edits to a shared CentralUnitLocal do.
			mCUlist = (ArrayList<CentralUnitLocal>) list.clone();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCUlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mCUlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, the same index the click handler passes to getKnownPlace.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CuItemHolder holder;
			if (convertView == null) {
				LinearLayout cellLayout = (LinearLayout) mLayoutInflater.inflate(
						R.layout.cell_table_item_place, parent, false);

				holder = new CuItemHolder();			
				
				  holder.nameText = (TextView)
				  cellLayout.findViewById(R.id.cuListItemName); holder.ipTextInternal =
				  (TextView) cellLayout.findViewById(R.id.cuListItemIPInternal);
				  holder.ipTextExternal = (TextView)
				  cellLayout.findViewById(R.id.cuListItemIPExternal); holder.macText =
				  (TextView) cellLayout.findViewById(R.id.cuListItemVersion);
				 

				cellLayout.setTag(holder);
				convertView = cellLayout;

			} else {
				holder = (CuItemHolder) convertView.getTag();
			}

			CentralUnitLocal curObject = mCUlist.get(position);
			holder.update(curObject);

			return convertView;
		}

	}

	/**
	 * The running FindCentralUnits task appends to this same list object; lookForCentralUnits
	 * clears it before each search.
	 */
	private ArrayList<CuData> foundCUlist = new ArrayList<CuData>();
	PlacesListAdapter listAdapter;
	FindCentralUnits findCentralUnits = null;
	boolean isEditMode = false;

	LinearLayout topPanelLayout;
	@Override
	public void onEditStateChange(boolean isEdit) {
		showTopPanel(isEdit);
	}
	
	
	/**
	 * Shows or hides the panel holding the add and backup buttons, and sets isEditMode to match,
	 * which changes what a tap on a place does.
	 */
	public void showTopPanel(boolean isVisible) {
		 
		if (isVisible)
		{
			isEditMode = true;
			topPanelLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			isEditMode = false;
			topPanelLayout.setVisibility(View.GONE);
		}
	}


	SelectCUDialog selectCUDialog = null;
	/**
	 * Dropping the reference keeps onDestroy from dismissing a dialog that is already gone.
	 */
	public void onSelectCUDialogDismiss() {
		selectCUDialog = null;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_places, container, false);

		ListView listView =  (ListView) v.findViewById(R.id.cuListView);
		listView.setDivider(null);
		
		Button addButton   = (Button) v.findViewById(R.id.addPlaceButton);
		Button backupButton   = (Button) v.findViewById(R.id.backupPlacesButton);
		topPanelLayout = (LinearLayout) v.findViewById(R.id.topPanelLayout);
		// Inside SplashWelcomeActivity the panel is visible while isEditMode stays false, so add
		// and backup are offered and taps still switch places.
		if( getActivity() instanceof SplashWelcomeActivity)
		{
			topPanelLayout.setVisibility(View.VISIBLE);
			isEditMode = false;
		}else{
			isEditMode = false;
			topPanelLayout.setVisibility(View.GONE);
		}
		
		listAdapter = new PlacesListAdapter(getActivity());

		listAdapter.updateList(NorriZoApp.app.getKnownPlaces());
		listView.setAdapter(listAdapter);

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				showProgress();
				lookForCentralUnits();
			}
		});
		
		backupButton .setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				BackupRestorePlaces backupRestorePlaces = new BackupRestorePlaces();
				if(backupRestorePlaces.backupPlacesAndPermisions(PlacesFragment.this.getActivity()))
				{
					Toast.makeText(PlacesFragment.this.getActivity(), R.string.backup_to_sd_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PlacesFragment.this.getActivity(),R.string.backup_to_sd_failed,  Toast.LENGTH_SHORT).show();
				}
			}
		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					final int position, long id) {

				if (getActivity() != null)
				{
					
					// Set before either branch, so the switch path and the details path share the
					// chosen place.
					NorriZoApp.app.centralUnitForAction = NorriZoApp.app
							.getKnownPlace(position);
					
				 	if(!isEditMode)
					{
						showProgress();
						// setLastPlaceIndex runs off the UI thread. Success restarts the app on
						// the UI thread and failure shows a toast; in both cases the progress
						// shown just before is then hidden.
						new Thread(new Runnable() {
							@Override
							public void run() {
									if(NorriZoApp.app.setLastPlaceIndex(position))
									{
									
									PlacesFragment.this.getActivity().runOnUiThread(new Thread(new Runnable() {
										@Override
										public void run() {
											Globals.restartApp(PlacesFragment.this.getActivity());
										}
									}));
								}else{
									PlacesFragment.this.getActivity().runOnUiThread(new Thread(new Runnable() {
										@Override
										public void run() {			
											Toast.makeText(PlacesFragment.this.getActivity(), "Can't save changes.", Toast.LENGTH_LONG).show();
										}
									}));
									
								}
								hideProgress();
								
							}
						
					

		    } ).start();

				} else {
						// In edit mode the tap opens place details instead, passing the host
						// activity's class name as FROM_ACTIVITY.
						Intent placeDetailsIntent = new Intent(getActivity(), PlaceDetailsActivity.class);
					placeDetailsIntent.putExtra("FROM_ACTIVITY", getActivity().getClass().getCanonicalName());
					
						NorriZoApp.app.startActivityIntent(getActivity(), placeDetailsIntent);
				 	
				}
				}
			}
		});
		return v;
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a selection dialog that is still open when the fragment is destroyed.
		if (selectCUDialog != null) {
			selectCUDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// listAdapter is null until onCreateView has run; after that every resume reloads the
		// known places.
		if (listAdapter != null) {
			listAdapter.updateList(NorriZoApp.app.getKnownPlaces());
		}
	}

	protected void lookForCentralUnits() {

		Log.d("***", "lookForCentralUnits->");

		// An earlier search is cancelled and replaced, so only the newest task feeds foundCUlist.
		foundCUlist.clear();
		if (findCentralUnits != null) {
			findCentralUnits.cancel(true);
			findCentralUnits = null;
		}

		findCentralUnits = new FindCentralUnits(foundCUlist);
		findCentralUnits.execute();

		// Wait for the search to finish, then show the results on the UI thread
		final Thread t = new Thread() {
			public void run() {
				try {
					// Checks the task status every 500 ms through Globals.wait; an exception here,
					// including one from a null getActivity, is logged by OrLogger.
					while (findCentralUnits.getStatus() != AsyncTask.Status.FINISHED) {
						Globals.wait(500);


					}

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							hideProgress();

							if (!foundCUlist.isEmpty()) {
								selectCUDialog = new SelectCUDialog(getActivity(),
										PlacesFragment.this, foundCUlist);
								selectCUDialog.show();
							} else {
								Toast.makeText(getActivity(), getResources().getString(R.string.msg_not_found_found), Toast.LENGTH_LONG ).show();
							} 
						}
					});
				} catch (Exception e) {
					OrLogger.exception(e);
				}
			}

		};
		t.start();

	}

	
	protected class FindCentralUnits extends AsyncTask<Void, Void, ArrayList<CuData>> implements NetworkListenerInterface {
		
		ArrayList<CuData> mCuList;
		public FindCentralUnits(ArrayList<CuData> cuList) {
			super();
			mCuList = cuList;
		}
		@Override
		protected ArrayList<CuData> doInBackground(Void... params) {
			// CuInterface.find receives this task as its NetworkListenerInterface; replies reach
			// onReceive and fill mCuList, which is returned once find returns.
			CuInterface.find(this);
			return mCuList;
		}
		@Override
		public void onReceive(String ip, String jdata) {
				// A null payload cancels the search.
				if (jdata == null) 
				{
					this.cancel(true);
					return;
				}
				try {
					CuData cuData = Globals.gson.fromJson(jdata, CuData.class);
					// Replies without a mac are skipped because mac is the duplicate key; the
					// sender ip becomes the internal CUIP.
					if (OrStringUtils.isNullOrEmpty(cuData.mac))
					{
						return;
					}
					cuData.CUIP = ip;
					boolean found = false;
					// Macs are compared ignoring case, so the first reply from each unit is kept;
					// a reply that fails to parse is printed and skipped.
					for (CuData curObject: mCuList){
						if (curObject.mac.equalsIgnoreCase(cuData.mac)) {
							found = true;
							break;
						}
					}
					if (found == false)
					{
						mCuList.add(cuData);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
		}

	}
}
