/*
 * Shows the home screen: a list of zones drawn by ZonesListAdapter from Globals.cuData, a progress
 * indicator that appears only after a delay, and a banner shown while holiday mode is on.
 * refreshData is the one path that pushes Globals.cuData.place.zones into the adapter and re-syncs
 * the banner, and it runs on resume and on edit-mode changes. Dropping a unit or moving a zone
 * sends the change through CuInterface, then reloads everything with getAll and redraws, either
 * through MainActivity.refreshHome or through refreshData on the UI thread. Views are bound in
 * onCreateView, so methods called before it check their fields for null.
 */
package com.norrizo.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.MoveObjectParams;
import com.norrizo.client.cuInterface.protocol.AddUnitParams;
import com.norrizo.client.cuInterface.protocol.SetHolidayParams;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.widgets.PopupHelper;
import com.norrizo.data.UnitItem;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HomeFragment extends BaseSlideAnimatedFragment implements MainActivity.EditStateListener {
    static final String TAG = "HomeFragment";
    /**
     * Bound at the end of onCreateView; until then showLightProgress and hideLightProgress do
     * nothing.
     */
    View progressBar;
    /**
     * The pending show task, kept so hideLightProgress can remove it before it fires.
     */
    Runnable progressAnimatorRunnable;
    /**
     * Holiday state the banner was last drawn for; updateHolidayBarVisibility compares against it
     * to act only on a change.
     */
    boolean isHolidayActive = false;
    private ListView mHomeZonesListView;
    private Button mAddButton;
    private ZonesListAdapter zonesListAdapter;
    private LinearLayout mHolidayActiveBanner;
    private Button mTurnOffHolidayButton;

    /**
     * Shows the indicator only if the work lasts longer than the delay: when hideLightProgress
     * runs within 3000 ms, the posted task is removed and nothing ever appears.
     */
    public void showLightProgress() {
        if (progressBar == null) return;
        progressAnimatorRunnable = new Runnable() {
            public void run() {

                progressBar.setVisibility(View.VISIBLE);
                // The progressBar view's background must be an AnimationDrawable, or this cast
                // throws.
                AnimationDrawable aniDraw = (AnimationDrawable) progressBar.getBackground();
                aniDraw.start();

            }
        };
        // View.postDelayed runs the task on the UI thread after 3000 ms.
        progressBar.postDelayed(progressAnimatorRunnable, 3000);
    }

    public void hideLightProgress() {
        if (progressBar == null) return;
        if (progressAnimatorRunnable != null) {
            progressBar.removeCallbacks(progressAnimatorRunnable);
            progressAnimatorRunnable = null;
        }
        // Posted instead of run inline, so the view is touched on the UI thread whatever thread
        // calls this; it also stops an animation that the delayed task already started.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                AnimationDrawable aniDraw = (AnimationDrawable) progressBar.getBackground();
                aniDraw.stop();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        Log.d(TAG, "onCreateView");
        mHolidayActiveBanner = rootView.findViewById(R.id.holidayPanel);
        mTurnOffHolidayButton = rootView.findViewById(R.id.turn_off_holiday_button);

        // Acts only when the holiday state differs from isHolidayActive, which is false for each
        // new view, as its banner starts hidden. With holiday off at creation, nothing changes and
        // the turn-off button gets no listener yet.
        isHolidayActive = false;
        updateHolidayBarVisibility();

        mAddButton = rootView.findViewById(R.id.homeEditAdd);
        // The popup is anchored on the add button and gets this fragment.
        mAddButton.setOnClickListener(v -> PopupHelper.showAddSwitchPopup(mAddButton, this));
        // The drop listener exists only when CuVersion.isCuSupportRct() is true; otherwise the
        // adapter receives null.
        OnUnitItemDropListener onUnitItemDropListener = !CuVersion.isCuSupportRct() ? null : new OnUnitItemDropListener() {
            @Override
            public void onDrop(UnitItem unitItem, int newPosition) {

                OrLogger.debug("Drop Unit : " + unitItem.name + " To Zone :" + unitItem.zoneName + " To Place : " + newPosition);
                AddUnitParams updateUnitParams = new AddUnitParams(unitItem);
                updateUnitParams.newPosition = newPosition;
                // The global drag marker is cleared as soon as the drop is handled, before the
                // request is sent.
                Globals.draggedItem = null;
                // The reply's fail flag is not read: success or failure, the full state is fetched
                // again and the home screen redrawn, so the list shows what the unit actually
                // holds.
                CuInterface.updateUnit(updateUnitParams, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object object, boolean fail) {
                        CuInterface.getAll(new CuResponseHandler() {
                            @Override
                            public void onReceive(Object object, boolean fail) {
                                Activity activity = getActivity();
                                // The reply can arrive after the fragment is detached, when
                                // getActivity() returns null.
                                if (activity == null) return;
                                ((MainActivity) activity).refreshHome();
                            }
                        });
                    }
                });
            }

            @Override
            public void onDismiss() {

                // A dismissed drag also reloads, putting back any row the drag moved on screen.
                CuInterface.getAll(new CuResponseHandler() {
                    @Override
                    public void onReceive(Object object, boolean fail) {
                        Activity activity = getActivity();
                        if (activity == null) return;
                        ((MainActivity) activity).refreshHome();
                    }
                });
            }
        };
        mHomeZonesListView = rootView.findViewById(R.id.homeZonesList);
        // onMoveZoneClickListener is a field initializer, set while the fragment is constructed,
        // so it is already non-null here.
        zonesListAdapter = new ZonesListAdapter(getActivity(), onUnitItemDropListener, mHomeZonesListView, onMoveZoneClickListener);

        mHomeZonesListView.setAdapter(zonesListAdapter);


        progressBar = rootView.findViewById(R.id.ProgressBarThumbnailLoading);
        return rootView;
    }

    OnMoveZoneClickListener onMoveZoneClickListener = new OnMoveZoneClickListener() {

        @Override
        public void moveZone(int zoneId, int newPosition) {
            MoveObjectParams moveObjParam = new MoveObjectParams(zoneId, newPosition);
            // The local list is reordered first so the row moves at once; the request to the unit
            // follows.
            zonesListAdapter.moveZone(moveObjParam);
            CuInterface.moveZone(moveObjParam, new CuResponseHandler() {
                @Override
                public void onReceive(Object object, boolean fail) {

                    // Success needs no further step, because the adapter already shows the new
                    // order; failure reloads all data and redraws, which puts the zone back.
                    if (fail) {
                        // The reply comes on a worker thread, so the toast goes to the UI thread.
                        Activity activity = getActivity();
                        if (activity != null)
                            activity.runOnUiThread(() -> Toast.makeText(activity, R.string.fail_to_move_zone, Toast.LENGTH_SHORT).show());
                        CuInterface.getAll(new CuResponseHandler() {
                            @Override
                            public void onReceive(Object object, boolean fail) {

                                Activity activity = getActivity();
                                if (activity == null) return;
                                // refreshData touches views, so it goes to the UI thread.
                                activity.runOnUiThread(() -> {

                                    refreshData();

                                });
                            }
                        });

                    }

                }
            });

        }
    };

    /**
     * Example: cached false and holiday now on, so the listener is set and the banner slides in; a
     * later call with holiday still on does nothing, so the banner does not animate twice; holiday
     * off then hides it.
     */
    private void updateHolidayBarVisibility() {
        boolean currentHolidayMode = Globals.cuData.isHolidayActive();
        if (currentHolidayMode != isHolidayActive) {


            // setOnClickListener replaces any earlier listener, so setting it on each change
            // leaves only one.
            mTurnOffHolidayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnOffHoliday();
                }
            });
            if (currentHolidayMode)
                animateInHolidayPanel();
            else
                mHolidayActiveBanner.setVisibility(View.GONE);
        }

        // Stored on every call, changed or not, so the next call reacts only to a new change.
        isHolidayActive = currentHolidayMode;
    }

    private void animateInHolidayPanel() {

        mHolidayActiveBanner.setVisibility(View.VISIBLE);
        // Absolute offsets are pixels: the banner starts 50 px above its place and slides down
        // over one second.
        Animation anim = new TranslateAnimation(0, 0, -50, 0);
        anim.setDuration(1000);
        mHolidayActiveBanner.startAnimation(anim);
    }

    private void turnOffHoliday() {
        // Only on success is the local flag cleared and the banner hidden; on failure the banner
        // stays as it is.
        CuInterface.setHoliday(new SetHolidayParams(false), new CuResponseHandler() {
            @Override
            public void onReceive(Object object, boolean fail) {
                if (!fail) {
                    Globals.cuData.holiday = false;
                    // Hops to the main thread: the item is emitted on a new thread and delivered
                    // by observeOn on the Android main thread, where the banner view can be
                    // changed.
                    Observable.just(1)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer integer) {
                                    mHolidayActiveBanner.setVisibility(View.GONE);
                                }
                            });
                }

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Refreshes each time the screen returns, so changes to Globals.cuData made while it was
        // paused appear.
        refreshData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    public void refreshData() {
        Log.d(TAG, "refreshData");
        // zonesListAdapter is null until onCreateView, so a call before the view exists is
        // ignored.
        if (zonesListAdapter == null) return;
        // Fresh data has arrived, so any pending or running indicator is cancelled.
        hideLightProgress();
        zonesListAdapter.update(Globals.cuData.place.zones);
        updateHolidayBarVisibility();
    }

    @Override
    public void onEditStateChange(boolean enabled) {

        // The add button is shown only in edit mode.
        if (mAddButton != null)
            mAddButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        FragmentActivity activity = getActivity();
        // Without a MainActivity host the adapter keeps its old edit state.
        if (!(activity instanceof MainActivity)) return;
        MainActivity mainActivity = (MainActivity) activity;
        if (!enabled) {

            // Leaving edit mode closes the soft keyboard that editing may have left open.
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        }
        // The adapter gets the new state first, so the refresh that follows draws rows in that
        // mode.
        zonesListAdapter.setEditState(enabled);
        refreshData();
    }

}
