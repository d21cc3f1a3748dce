/*
 * Lists a unit's timers and opens the editor activity that suits the unit, both to add a timer and
 * to edit a tapped one. The edit-mode flag from the arguments bundle, which defaults to true,
 * decides whether the add button and row taps are active. Whether the timer is new, and which
 * timer was tapped, reach the editor through fields on NorriZoApp.app rather than the intent. When
 * an editor returns, the fragment calls CuInterface.getAll, reloads the unit from Globals and lets
 * IRDevicesTimersLoader run. It then refreshes the adapter on the UI thread.
 */
package com.norrizo.client.editItem.timers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.data.TimerListItem;
import com.norrizo.data.UnitItem;

import java.util.Vector;

public class EditItemTimersFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Any result carrying this request code triggers a reload, whatever the result code, so a
     * cancelled editor also reloads.
     */
    private static final int REQUEST_CODE = 1;

    private ListView mTimersListView;
    private Button mAddButton;
    private BaseAdapter mTimersListAdapter;

    protected UnitItem mUnitItem = null;
    protected Vector<TimerListItem> mTimersList = new Vector<>();
    private boolean editMode = true;

    /**
     * The unit is kept in a field rather than in the arguments bundle; its unitId and type go into
     * the saved state, so a fragment the system recreates finds it again. When it is null,
     * onCreateView leaves the list empty.
     */
    public static EditItemTimersFragment newInstance(UnitItem unitItem) {
        EditItemTimersFragment fragment = new EditItemTimersFragment();
        fragment.mUnitItem = unitItem;
        return fragment;
    }

    public EditItemTimersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            editMode = bundle.getBoolean(EditItemActivity.EDIT_MODE, true);
        }
        // Saved state is only consulted when newInstance supplied no unit, and the lookup depends
        // on Globals knowing the unit by id and type.
        if (mUnitItem == null && savedInstanceState != null && savedInstanceState.containsKey("unitId")) {
            mUnitItem = Globals.getUnitItem(savedInstanceState.getInt("unitId"), savedInstanceState.getInt("type"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUnitItem != null) {
            outState.putInt("unitId", mUnitItem.unitId);
            outState.putInt("type", mUnitItem.type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_item_timers, container, false);
        mTimersListView = (ListView) rootView.findViewById(R.id.listView);
        mAddButton = (Button) rootView.findViewById(R.id.editItemTimerAdd);
        // Outside edit mode the add button is hidden and both click listeners are cleared, so the
        // list is read-only.
        mAddButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mAddButton.setOnClickListener(editMode ? this : null);
        mTimersListAdapter = new TimersListAdapter(getActivity(), false, editMode);
        mTimersListView.setAdapter(mTimersListAdapter);
        mTimersListView.setOnItemClickListener(editMode ? this : null);

        if (mUnitItem != null) {
            // The adapter shows this same vector, so row positions in onItemClick index into it
            // directly.
            mTimersList = TimerListItem.getAllTimers(mUnitItem);
            ((TimersListAdapter) mTimersListAdapter).updateList(mTimersList);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            CuInterface.getAll(new CuResponseHandler() {
                @Override
                public void onReceive(final Object response, final boolean error) {
                    // The response and error flag are not examined; the unit is fetched again by
                    // the id and type of the current mUnitItem, which must be non-null by this
                    // point.
                    mUnitItem = Globals.getUnitItem(mUnitItem.unitId, mUnitItem.type);
                    mTimersList = TimerListItem.getAllTimers(mUnitItem);
                    IRDevicesTimersLoader irDevicesTimersLoader = new IRDevicesTimersLoader(mTimersList);

                    irDevicesTimersLoader.load(new IRDevicesTimersLoader.OnLoadListener() {
                        @Override
                        public void onLoad() {
                            OrLogger.debug("LOAD TIMERS AND UPDATE!");
                            // The fragment may have been detached while loading, in which case the
                            // refresh is skipped.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TimersListAdapter) mTimersListAdapter).updateList(mTimersList);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The editor reads this flag in onCreate to choose between add and edit.
        NorriZoApp.app.addTimerFlag = true;

        Intent intent;

        // The add path chooses the editor with isTimedWithValue, while row taps use
        // timerEditorFor.
        if (mUnitItem.isTimedWithValue()) {
            intent = new Intent(getActivity(), EditTimerWithValueActivity.class);
        } else {
            intent = new Intent(getActivity(), EditTimerActivity.class);
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final TimerListItem timerListItem = mTimersList.get(i);
        NorriZoApp.app.addTimerFlag = false;
        NorriZoApp.app.timerForAction = timerListItem;
        // Picks the editor from the timer's own unit, not from mUnitItem.
        Intent intent = new Intent(getActivity(), timerEditorFor(timerListItem.unitItem));

        startActivityForResult(intent, REQUEST_CODE);
    }

    /** A timer that carries a value has its own editor; on/off and run timers share the other. */
    public static Class<?> timerEditorFor(UnitItem unitItem) {
        switch (unitItem.getConfiguredType()) {
            case DIMMER:
            case BOILER_TIMED:
            case SOMFY:
            case LOUVERED_SHUTTER:
            case THERMOSTAT:
            case SHUTTER:
            case ALARM_SYSTEM:
            case IR_DEVICE:
                return EditTimerWithValueActivity.class;
            default:
                return EditTimerActivity.class;
        }
    }
}
