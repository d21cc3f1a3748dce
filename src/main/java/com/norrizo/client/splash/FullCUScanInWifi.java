package com.norrizo.client.splash;

import android.app.Activity;

import com.norrizo.client.adapters.CUListAdapter;
import com.norrizo.client.cuInterface.connection.FindCentralUnitsTask;
import com.norrizo.data.CuData;

import java.util.ArrayList;

/**
 * This is a singleton class.
 *
 */
public class FullCUScanInWifi {

	/**
	 * Eagerly created; every caller shares one found-units list and one adapter.
	 */
	private static FullCUScanInWifi ourInstance = new FullCUScanInWifi();

	private CUListAdapter cuListAdapter;
	private FindCentralUnitsTask findCentralUnits = null;
	private Activity mContext;
	private ArrayList<CuData> mCUlist = new ArrayList<CuData>();


	/**
	 * The user of this class must implement FullCUScanInWifiListener, to get scan results.
	 * {@link FullCUScanInWifiListener}
	 */
	private FullCUScanInWifiListener fullCUScanInWifiListener;


	private FullCUScanInWifi() {
	}

	/**
	 * Creates new CUListAdapter, bind the data of current scan to it.
	 */
	protected void createNewCUListAdapter(Activity activity){
		// Must run before scan(), which uses mContext and cuListAdapter without null checks. A
		// listener must also be set before the search ends.
		mContext = activity;
		cuListAdapter = new CUListAdapter(mContext, mCUlist);
	}

	public FullCUScanInWifi setFullCUScanInWifiListener(FullCUScanInWifiListener fullCUScanInWifiListener) {
		this.fullCUScanInWifiListener = fullCUScanInWifiListener;
		return this;
	}

	public CUListAdapter getCuListAdapter(){
		return this.cuListAdapter;
	}
	
	public ArrayList<CuData> getCuList() {
		return mCUlist;
	}

	/**
	 * Gets CuData from the current list of found CUs.
	 */
	public CuData getCuData(int index){
		// Throws IndexOutOfBoundsException for an index outside the current results.
		return mCUlist.get(index);
	}
	
	public static FullCUScanInWifi getInstance() {
		return ourInstance;
	}

	/**
	 * Scans for all central units
	 */
	public void scan(){


		// Clearing and then pushing the empty list to the adapter removes stale results before the
		// new search.
		mCUlist.clear();

		// Clears all the data in the adapter.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cuListAdapter.updateList(mCUlist);
			}
		});

		findCentralUnits = new FindCentralUnitsTask(new FindCuListener() {

			@Override
			public void onFindEnded() {
				// Reports the count of unique units found, which can be zero.
				fullCUScanInWifiListener.onSearchFinished(mCUlist.size());
			}

			@Override
			public void onCuFound(CuData found) {
				// Units are deduplicated by MAC; the first one found is kept.
				for (CuData c : mCUlist) {
					if (c.mac.equals(found.mac))
						return;
				}

				mCUlist.add(found);

				// Update adapter in main thread
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cuListAdapter.updateList(mCUlist);
					}
				});
			}
		});
		findCentralUnits.execute();
	}



}
