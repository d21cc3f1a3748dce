/*
 * Reads the scenario from NorriZoApp.app.switchForAction when the view is built and lists its
 * controlledItems through SwitchActionListAdapter. The EDIT_MODE argument, read in onCreate before
 * the view exists, decides whether the Edit button is shown at all, and pressing it also requires
 * ConfigureSwitch permission. EditSwitchesFragment goes into a child container of this fragment,
 * and refresh redraws the list once the set has changed.
 */
package com.norrizo.client.editItem.switches;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.data.UnitItem;

/**
 * The Switches tab of a scenario: the units it controls with the action each one gets. In edit
 * mode the Edit button opens EditSwitchesFragment over the tab to change that set.
 */
public class ViewSwitchesFragment extends Fragment {

    /**
     * Stays true when there are no arguments or the key is missing.
     */
    private boolean editMode = true;
    private UnitItem mUnitItem;
    private ListView mSwitchesList;
    private SwitchActionListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean(EditItemActivity.EDIT_MODE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_switches, container, false);

        // Captured at view creation; the editor below gets this same item.
        mUnitItem = NorriZoApp.app.switchForAction;

        mSwitchesList = (ListView) rootView.findViewById(R.id.switchesList);
        mAdapter = new SwitchActionListAdapter(getActivity(), mUnitItem.controlledItems);
        mSwitchesList.setAdapter(mAdapter);

        Button editButton = (Button) rootView.findViewById(R.id.editSwitchesButton);
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserAccessManager.verifyRequiredPermissions(mUnitItem, UserAccessManager.UserOperation.ConfigureSwitch)) {
                    return;
                }
                // Replaces whatever editor is already in the child container; the transaction is
                // not added to the back stack.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.editSwitchesContainer, EditSwitchesFragment.newInstance(mUnitItem))
                        .commit();
            }
        });

        return rootView;
    }

    /**
     * Redraws the list after the set of controlled units changed.
     */
    public void refresh() {
        // The adapter is null before onCreateView, so a call made before the view exists is
        // ignored.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
