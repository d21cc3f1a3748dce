/*
 * Shows the place's zones as ZoneView rows, filtered by the current user's zone permissions and by
 * edit state. copyZonesList builds a private copy of the zones, and getCount, getView and the
 * index lookups read that copy. setEditState and update rebuild it. Move buttons call onClick,
 * which hands a target position to the OnMoveZoneClickListener. moveZone applies a move given as
 * MoveObjectParams by swapping two rows, scrolling, animating and then refreshing. editedZoneIndex
 * marks the row being edited and follows that zone through swaps.
 */
package com.norrizo.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.cuInterface.MoveObjectParams;
import com.norrizo.client.widgets.ZoneView;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.data.users.ZonePermissionType;

import java.util.Collections;
import java.util.Vector;

public class ZonesListAdapter extends BaseAdapter implements OnMoveZoneButtonsListener {
	
	/**
	 * copyZonesList reads this flag, so it must be set before the list is rebuilt, as setEditState
	 * does.
	 */
	public boolean mEditState = false;
	/**
	 * A value of -1 means no zone is being edited; getWriteState is true for any index of 0 or
	 * more.
	 */
	private int editedZoneIndex = -1;
	private Activity mActivity;
	private OnUnitItemDropListener mOnUnitItemDropListener;
	private ListView rootListView;
	private Vector<NorriZoZone> zonesList;
	private OnMoveZoneClickListener mOnMoveZoneClickListener;
	
	public ZonesListAdapter(Activity activity,OnUnitItemDropListener listener,ListView rootListView,OnMoveZoneClickListener onMoveZoneClickListener) {
		mActivity = activity;
		copyZonesList(Globals.cuData.place.zones);
		mOnUnitItemDropListener = listener;
		this.rootListView = rootListView;
		mOnMoveZoneClickListener = onMoveZoneClickListener;
	}

	/**
	 * Zones with permission None are always dropped. In edit state, zones below Timers are also
	 * dropped, while empty zones and "Two Way Zone" are kept. Outside edit state, "Two Way Zone"
	 * and zones with no items are dropped.
	 */
	public void copyZonesList(Vector<NorriZoZone> zones) {
		
		NorriZoUser user = Globals.currentUser;

		// Working on a cloned Vector means the removals below never change the caller's vector,
		// such as Globals.cuData.place.zones.
		zonesList = (Vector<NorriZoZone>) zones.clone();

		// The loop walks backward so that remove(i) only shifts elements that have already been
		// visited.
		for (int i = zonesList.size() - 1; i >= 0; i--) {
			NorriZoZone z = zonesList.elementAt(i);

			if (user.getZonePermission(z.id) == ZonePermissionType.None) {
				zonesList.remove(i);
				continue;
			}
			if (mEditState) {
				if (user.getZonePermission(z.id).ordinal() < ZonePermissionType.Timers.ordinal()) {
					zonesList.remove(i);
				}

			} else {
				if (z.name.equals("Two Way Zone")) {
					zonesList.remove(i);
					continue;
				}
				
				if (z.items.size() == 0) {
					zonesList.remove(i);
					continue;
				}

			}
		}

	}

	
	public void update(Vector<NorriZoZone> zones) {
		copyZonesList(zones);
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
		// The item id is the zone object's hashCode.
		return zonesList.elementAt(position).hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A fresh ZoneView is built on every call and the recycled view is ignored.
		ZoneView currentView = new ZoneView(mActivity);
		currentView.setParams(this, zonesList.elementAt(position), mEditState, position == editedZoneIndex).setOnUnitItemDropListener(mOnUnitItemDropListener).setRootListView(rootListView).setOnMoveZoneButtonsListener(this);
		return currentView;
	}

	public void setEditState(boolean state) {
		mEditState = state;
		// The old index would point into the list that update is about to replace, so it is
		// cleared.
		editedZoneIndex = -1;
		update(Globals.cuData.place.zones);
	}
	public int getZoneIndex(NorriZoZone zone){
		return getZoneIndexByID(zone.id);
	}
	
	public int getZoneIndexByID(int zoneID){
		for (int i=0;i<zonesList.size();i++){
			if (zonesList.elementAt(i).id == zoneID){
				return i;
			}
		}

		return -1;
	}
	
	public void setEditedZone(NorriZoZone zone) {
		if (zone ==null){
			editedZoneIndex = -1;
		} else{
			// This becomes -1 when the zone is not in the filtered list.
			editedZoneIndex = getZoneIndex(zone);
		}
	}
	
	public void scrollToZone(NorriZoZone zone) {
		int zoneIndex = getZoneIndex(zone);
		
		OrLogger.debug("scrollToZone : " +zoneIndex);
		if (zoneIndex >= 0){
			rootListView.smoothScrollToPositionFromTop(zoneIndex, 0,500);
		}
	}

	public int getEditedZoneIndex() {
		return editedZoneIndex;
	}

	/**
	 * This removes the zone by equals from the local copy only; the source vector keeps it.
	 */
	public void removeZone(NorriZoZone zone) {
		zonesList.remove(zone);
		this.notifyDataSetChanged();
	}

	public boolean getWriteState() {
		return editedZoneIndex >=0;
	}

	@Override
	public void onClick(NorriZoZone zone,boolean moveUp) {
		// The position is clamped to the list. With 5 rows, index 4 moving down stays at 4 and
		// index 0 moving up stays at 0. No local swap happens here.
		int listSize =  getCount();
		int zoneIndex = getZoneIndex(zone);
		int newPosition = 0;
		if (moveUp){
			newPosition = zoneIndex == 0 ? 0 : zoneIndex-1;
		} else {
			newPosition = (zoneIndex+1)==listSize ? zoneIndex : zoneIndex+1;
		}
		OrLogger.debug("Zone Name :" +zone.name +" Up ? " + moveUp +" Current position : " + zoneIndex);
		mOnMoveZoneClickListener.moveZone(zone.id, newPosition);
	}
	
	public void moveZone(MoveObjectParams moveParams){
		int zoneIndex = getZoneIndexByID(moveParams.objectId);
		int newIndex = moveParams.position;
		
		// Equal indexes mean no move, so nothing is scrolled or animated.
		if (zoneIndex != newIndex){
			rootListView.post(new Runnable() {

				@Override
				public void run() {

					int upperPosition = Math.min(zoneIndex, newIndex);
				
					rootListView.smoothScrollToPositionFromTop(upperPosition, 0, 250);
					// The data is swapped at once, but notifyDataSetChanged waits until the
					// animation ends, so the on-screen rows still show the old order while they
					// animate.
					Collections.swap(zonesList, zoneIndex, newIndex);
					// The zone being renamed keeps its name field through the swap.
					if (editedZoneIndex == zoneIndex)
						editedZoneIndex = newIndex;
					else if (editedZoneIndex == newIndex)
						editedZoneIndex = zoneIndex;

				}
			});
			// The 250 ms delay matches the scroll duration posted above, so child positions are
			// read after the scroll.
			rootListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					int upperPosition = Math.min(zoneIndex, newIndex);
					int lowerPosition = Math.max(zoneIndex, newIndex);

					// Child indexes count from the first visible row. For example, positions 7 and
					// 8 with first visible 5 become children 2 and 3. An off-screen row gives a
					// null view, which setViewVisibility ignores.
					upperPosition -= rootListView.getFirstVisiblePosition();
					lowerPosition -= rootListView.getFirstVisiblePosition();

					final View upperView = rootListView.getChildAt(upperPosition);
					final View lowerView = rootListView.getChildAt(lowerPosition);

					new SwapListItemsAnimation(upperView, lowerView).setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
							// Both rows are hidden, the list is rebound in one post, and the rows
							// are shown again in a later post, after the refresh has run.
							setViewVisibility(lowerView,View.INVISIBLE);
							setViewVisibility(upperView,View.INVISIBLE);
							
							rootListView.post(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
									rootListView.post(new Runnable() {

										@Override
										public void run() {
											setViewVisibility(lowerView,View.VISIBLE);
											setViewVisibility(upperView,View.VISIBLE);
											
										}
									});
								}
							});
							
							
						
						}
					}).animate();
				}
			}, 250);
		}
	}
	
	/**
	 * A null view is skipped, which covers rows that were off screen when getChildAt was called.
	 */
	void setViewVisibility(View view,int visibility){
		if (view != null){
			view.setVisibility(visibility);
		}
	}

}
