/*
 * Feeds a ListView with sensor zones and moves zones up or down on request. zonesList is a
 * snapshot from Globals.cuData.getAllZones, filtered to units of SENSOR hardware type, and
 * update() replaces it. getView builds a SensorZoneView for each row and registers this adapter as
 * its move-button listener. onClick clamps the target row and forwards it to
 * OnMoveZoneClickListener. That listener is expected to call moveZone, which swaps the two
 * entries, scrolls, animates and then redraws. editedZoneIndex marks the row being edited, is -1
 * when there is none, and follows that row through swaps.
 */
package com.norrizo.client.sensors;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.OnMoveZoneButtonsListener;
import com.norrizo.client.OnMoveZoneClickListener;
import com.norrizo.client.OnUnitItemDropListener;
import com.norrizo.client.SwapListItemsAnimation;
import com.norrizo.client.cuInterface.MoveObjectParams;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;

import java.util.Collections;
import java.util.Vector;

class SensorZonesListAdapter extends BaseAdapter implements OnMoveZoneButtonsListener {

	/**
	 * Sent to getAllZones, so changing it only takes effect after a reload; setEditState handles
	 * this.
	 */
	public boolean mEditState = false;
	private Activity mActivity;
	private OnUnitItemDropListener mOnUnitItemDropListener;
	private ListView rootListView;
	private OnMoveZoneClickListener mOnMoveZoneClickListener;
	private Vector<NorriZoZone> zonesList;
	/**
	 * Row position of the zone being edited, or -1 for none; it indexes zonesList, not zone ids.
	 */
	private int editedZoneIndex = -1;

	public SensorZonesListAdapter(Activity activity, OnUnitItemDropListener onUnitItemDropListener, ListView rootListView, OnMoveZoneClickListener onMoveZoneClickListener) {
		super();
		this.mActivity = activity;
		// Runs while mEditState still holds its initial false, so the first snapshot is the
		// non-edit view.
		copyZonesList();
		mOnUnitItemDropListener = onUnitItemDropListener;
		this.rootListView = rootListView;
		mOnMoveZoneClickListener = onMoveZoneClickListener;
	}

	
	public void copyZonesList() {
		// The filter keeps only units whose hardware type is SENSOR; the current user and edit
		// state are passed along with it.
		zonesList = Globals.cuData.getAllZones(Globals.currentUser, new UnitItem.TypeFilter() {
			@Override
			public boolean filter(UnitItem unit) {
				if (unit.getHardwareType() == EndUnitType.HardwareType.SENSOR) {
					return true;
				}
				return false;
			}
		}, mEditState);
	}
	
	public void update(){
		copyZonesList();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return zonesList.size();
	}

	@Override
	public Object getItem(int position) {
		return zonesList.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the zone object's hashCode, not zone.id.
		return zonesList.elementAt(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row view.
		final SensorZoneView sensorZoneView = new SensorZoneView(mActivity);
		sensorZoneView.setParams(this, zonesList.elementAt(position), mEditState, position == editedZoneIndex).setOnUnitItemDropListener(mOnUnitItemDropListener).setRootListView(rootListView).setOnMoveZoneButtonsListener(this);
		return sensorZoneView;
	}

	public void setEditState(boolean editState) {
		mEditState = editState;
		// Cleared before the reload because the stored position refers to the old list.
		editedZoneIndex = -1;
		update();
	}

	public int getZoneIndex(NorriZoZone zone) {
		return getZoneIndexByID(zone.id);
	}
	
	/**
	 * Linear scan that returns the first position with a matching id, or -1 when none matches.
	 */
	public int getZoneIndexByID(int zoneID) {
		for (int i = 0; i < zonesList.size(); i++) {
			if (zonesList.elementAt(i).id==zoneID) {
				return i;
			}
		}
		return -1;
	}

	public void setEditedZone(NorriZoZone zone) {
		// A zone that is not in the list also yields -1, through getZoneIndex.
		if (zone == null) {
			editedZoneIndex = -1;
		} else
			editedZoneIndex = getZoneIndex(zone);
	}

	public void scrollToZone(NorriZoZone zone) {
		final int selectedPosition = getZoneIndex(zone);
		OrLogger.debug("scrollToZone : " + selectedPosition);
		if (selectedPosition >= 0) {
			// A 500 ms smooth scroll with offset 0 brings the row to the top of the list.
			rootListView.smoothScrollToPositionFromTop(selectedPosition, 0, 500);
		}
	}

	public int getEditedZoneIndex() {
		return editedZoneIndex;
	}

	public void removeZone(NorriZoZone zone) {
		// Only the local snapshot changes, and the match depends on NorriZoZone equality.
		zonesList.remove(zone);
		notifyDataSetChanged();
	}

	public boolean getWriteState() {
		// True exactly while some row is marked as edited.
		return getEditedZoneIndex() >= 0;

	}

	
	@Override
	public void onClick(NorriZoZone zone, boolean moveUp) {
		// Clamps at the ends. For 5 zones, index 4 moving down stays at 4, and index 0 moving up
		// stays at 0. The unchanged position then makes moveZone return early.
		final int listSize = getCount();
		final int currentZoneIndex = getZoneIndex(zone);
		int newPosition;

		/**
		 * Beyond list limits?
		 */
		if (moveUp) {
			if (currentZoneIndex == 0){
				newPosition = 0;
			}
			else {
				newPosition = currentZoneIndex - 1;
			}
		}else {
			if (currentZoneIndex + 1 == listSize) {
				newPosition = currentZoneIndex;
			} else {
				newPosition = currentZoneIndex + 1;
			}
		}
		OrLogger.debug("Zone Name :" + zone.name + " Up ? " + moveUp + " Current position : " + currentZoneIndex);

		// The list is not changed here; the listener is expected to call moveZone back with these
		// values.
		mOnMoveZoneClickListener.moveZone(zone.id, newPosition);

	}

	public void moveZone(final MoveObjectParams moveObjectParams) {
		int zoneIndex = getZoneIndexByID(moveObjectParams.objectId);
		int newPosition = moveObjectParams.position;
		/**
		 * No need to move?
		 */
		if (zoneIndex == newPosition) {
			return;
		}

		// Posted, so the swap runs as a later message on the list's thread. The captured indexes
		// are used as they were when the move began.
		rootListView.post(new Runnable() {
			@Override
			public void run() {
				rootListView.smoothScrollToPositionFromTop(Math.min(zoneIndex, newPosition), 0, 250);
				Collections.swap(zonesList, zoneIndex, newPosition);
				// The zone being renamed keeps its name field through the swap.
				if (editedZoneIndex == zoneIndex)
					editedZoneIndex = newPosition;
				else if (editedZoneIndex == newPosition)
					editedZoneIndex = zoneIndex;
			}
		});

		// The 250 ms delay matches the 250 ms scroll above, so the rows are measured after
		// scrolling.
		rootListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				{
					// getChildAt takes an index among the visible children, so the first visible
					// position is subtracted. A row that is off screen gives null, which
					// setViewVisibility accepts.
					final View lowerView = rootListView.getChildAt(Math.max(zoneIndex, newPosition) - rootListView.getFirstVisiblePosition());
					final View upperView = rootListView.getChildAt(Math.min(zoneIndex, newPosition) - rootListView.getFirstVisiblePosition());
					new SwapListItemsAnimation(upperView, lowerView)
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Both rows are hidden, the data change is drawn in the next
									// posted message, and the rows are shown again in the message
									// after that. The redraw with the swapped order therefore
									// happens while the animated rows are invisible.
									setViewVisibility(lowerView, View.INVISIBLE);
									setViewVisibility(upperView, View.INVISIBLE);
									rootListView.post(new Runnable() {
										@Override
										public void run() {
											notifyDataSetChanged();
											rootListView.post(new Runnable() {

												@Override
												public void run() {
													setViewVisibility(lowerView, View.VISIBLE);
													setViewVisibility(upperView, View.VISIBLE);
												}
											});
										}
									});

								}
							}).animate();

				}
			}
		}, 250);
	}

	/**
	 * Null is skipped because either row may be off screen.
	 */
	void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
