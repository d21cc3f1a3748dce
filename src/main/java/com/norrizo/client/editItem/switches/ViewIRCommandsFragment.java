/*
 * Lists the IR commands of one device and edits them through the CU. The device comes either from
 * setIRDevice before the view is built or from NorriZoApp.app.switchForAction. In the second case
 * loadCommands fetches the unit with GetListFullUnitItems and swaps in the item that Globals then
 * holds. Rename, delete and move each check permission, send one request and pass a Runnable to
 * onChange. onChange applies the local edit on the UI thread only after a successful reply and
 * then redraws. CommandsAdapter reads mIRDevice.irCmds directly, so replacing mIRDevice changes
 * what the next redraw shows.
 */
package com.norrizo.client.editItem.switches;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norrizo.client.Globals;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.R;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.FullUnitItem;
import com.norrizo.client.cuInterface.protocol.UnitItemBase;
import com.norrizo.client.cuInterface.protocol.ir.AddIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.DeleteIRCommandParams;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.norrizo.client.wizards.model.MoveIRCommandParams;
import com.norrizo.data.IRCommand;
import com.norrizo.data.UnitItem;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The learned commands of an IR device. Learn opens the NEW_IR_COMMAND wizard; a tap renames a
 * command, and each row can move its command up or down or delete it. Every change is sent to the
 * CU first and shown once the CU accepted it.
 */
public class ViewIRCommandsFragment extends Fragment {

    /**
     * Null until the item is known to be an IRDevice; while null the list has no rows.
     */
    private IRDevice mIRDevice;
    /**
     * The item used for the permission check and as the id and type key when reloading.
     */
    private UnitItem mUnitItem;
    private CommandsAdapter mAdapter;
    /**
     * Set when the learn wizard is launched and consumed by the next onResume.
     */
    private boolean reloadOnResume = false;

    /**
     * Without a device the fragment works on NorriZoApp.app.switchForAction and loads its
     * commands itself.
     */
    public void setIRDevice(IRDevice device) {
        // Both fields point at the same object, so onCreateView skips the shared item and the
        // load.
        this.mIRDevice = device;
        this.mUnitItem = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_ir_commands, container, false);

        // Only when setIRDevice was not called before the view was built.
        if (mUnitItem == null) {
            mUnitItem = NorriZoApp.app.switchForAction;
            // A non-IR item leaves mIRDevice null, and loadCommands below tries to fetch it.
            if (mUnitItem instanceof IRDevice) {
                mIRDevice = (IRDevice) mUnitItem;
            }
        }

        mAdapter = new CommandsAdapter(getActivity());
        ListView commandsList = (ListView) rootView.findViewById(R.id.irCommandsList);
        commandsList.setAdapter(mAdapter);
        commandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes irCmds directly, matching the adapter's row order.
                renameCommand(mIRDevice.irCmds.get(position));
            }
        });

        Button learnButton = (Button) rootView.findViewById(R.id.learnIRCommandButton);
        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canEdit()) {
                    return;
                }
                // The learn wizard works on the shared item.
                NorriZoApp.app.switchForAction = mIRDevice != null ? mIRDevice : mUnitItem;
                // Set before launching, so the onResume after returning from the wizard reloads
                // the list.
                reloadOnResume = true;
                Intent intent = new Intent(getActivity(), WizardBaseActivity.class);
                // The wizard mode travels as its int value, not as the enum.
                intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_IR_COMMAND.value);
                NorriZoApp.app.startActivityIntent(getActivity(), intent);
            }
        });

        // Fetches only when no device was given or the shared item was not an IRDevice.
        if (mIRDevice == null) {
            loadCommands();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the learn wizard the device may have a new command.
        if (reloadOnResume) {
            // Cleared first so later resumes, such as after rotation of another screen, do not
            // reload again.
            reloadOnResume = false;
            loadCommands();
        }
    }

    private void loadCommands() {
        Vector<UnitItemBase> units = new Vector<UnitItemBase>();
        // A one-unit request keyed by the unit's id and type.
        units.add(new UnitItemBase(mUnitItem.unitId, mUnitItem.type));
        new GetListFullUnitItems(units, new GetListFullUnitItems.OnTaskFinished() {
            @Override
            public void onFinished(Vector<FullUnitItem> items) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The loaded unit is looked up in Globals by id and type rather than taken
                    // from items; if the result is not an IRDevice, both fields keep their old
                    // values.
                    UnitItem loaded = Globals.getUnitItem(mUnitItem.unitId, mUnitItem.type);
                    if (loaded instanceof IRDevice) {
                        mIRDevice = (IRDevice) loaded;
                        mUnitItem = loaded;
                    }
                    // Redraws even when nothing was swapped in.
                    mAdapter.notifyDataSetChanged();
                });
            }
        }).run(false);
    }

    private boolean canEdit() {
        // Each edit path returns at once when this is false, so no dialog or request happens.
        return UserAccessManager.verifyRequiredPermissions(mUnitItem, UserAccessManager.UserOperation.ConfigureSwitch);
    }

    private void renameCommand(final IRCommand irCommand) {
        if (!canEdit()) {
            return;
        }
        // Pre-filled with the current name so the user edits it rather than retyping.
        final EditText nameEditText = new EditText(getActivity());
        nameEditText.setText(irCommand.name);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ir_command_rename))
                .setView(nameEditText)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    String name = nameEditText.getText().toString().trim();
                    // A blank or whitespace-only name closes the dialog without any request.
                    if (name.length() == 0) {
                        return;
                    }
                    // The copy carries code, n and iconIndex over; the shown command keeps its old
                    // name until the CU accepts, and then only its name changes.
                    IRCommand renamed = new IRCommand();
                    renamed.code = irCommand.code;
                    renamed.name = name;
                    renamed.n = irCommand.n;
                    renamed.iconIndex = irCommand.iconIndex;
                    CuInterface.editIRCommand(new AddIRCommandParams(mIRDevice.unitId, renamed),
                            onChange(() -> irCommand.name = name));
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    private void deleteCommand(final IRCommand irCommand) {
        if (!canEdit()) {
            return;
        }
        // On OK the command is deleted by its code; it leaves the local list only after the CU
        // succeeds.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ir_command_delete))
                .setMessage(irCommand.name)
                .setPositiveButton(getString(R.string.ok), (dialog, which) ->
                        CuInterface.deleteIRCommand(new DeleteIRCommandParams(mIRDevice.unitId, irCommand.code),
                                onChange(() -> mIRDevice.irCmds.remove(irCommand))))
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Moving the first command up or the last one down does nothing.
     */
    private void moveCommand(final int position, final int newPosition) {
        // The swap lambda below works on this list reference, the one the adapter reads.
        final List<IRCommand> commands = mIRDevice.irCmds;
        // Only the target is range-checked. Moving row 0 up gives -1 and returns, and so does
        // moving row 4 of 5 down, which gives 5; row 2 down gives 3 and goes through.
        if (newPosition < 0 || newPosition >= commands.size() || !canEdit()) {
            return;
        }
        // The CU gets the command's code and its new index; the local order changes only after
        // success.
        IRCommand irCommand = commands.get(position);
        CuInterface.moveIRCommand(new MoveIRCommandParams(mIRDevice.unitId, irCommand.code, newPosition),
                onChange(() -> Collections.swap(commands, position, newPosition)));
    }

    /**
     * A CU reply handler that applies the change and redraws the list on success, or shows the
     * failure.
     */
    private CuResponseHandler onChange(final Runnable change) {
        // Each edit gets its own handler carrying its own change.
        return new CuResponseHandler() {
            @Override
            public void onReceive(Object response, boolean error) {
                // A reply that arrives after the fragment is detached is dropped, so the local
                // list then differs from the CU until it is reloaded.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (error) {
                        Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                    } else {
                        // The change runs before notifyDataSetChanged, so the redraw sees the new
                        // list.
                        change.run();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    /**
     * An inner class that reads the fragment's current mIRDevice on every call, not a copy.
     */
    private class CommandsAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        CommandsAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero rows while no device is known, so getView is never asked for rows of a null
            // device.
            return mIRDevice == null ? 0 : mIRDevice.irCmds.size();
        }

        @Override
        public Object getItem(int position) {
            return mIRDevice.irCmds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift after any move or delete.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view below is rebound for this position.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.ir_command_row, parent, false);
            }
            final IRCommand irCommand = mIRDevice.irCmds.get(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.irCommandIcon);
            TextView tag = (TextView) convertView.findViewById(R.id.irCommandTag);
            TextView name = (TextView) convertView.findViewById(R.id.irCommandName);

            // As on the IR remote: the short text when there is one, the icon otherwise.
            name.setText(irCommand.name);
            tag.setText(irCommand.n);
            if (irCommand.n == null || irCommand.n.equals("")) {
                Integer resourceId = Globals.getDrawableResourceID(mContext, irCommand.iconIndex, false);
                if (resourceId != null) {
                    icon.setImageResource(resourceId);
                }
            } else {
                // Clears an icon left over from a recycled row when the text tag is shown.
                icon.setImageDrawable(null);
            }

            ImageButton upButton = (ImageButton) convertView.findViewById(R.id.irCommandUpButton);
            ImageButton downButton = (ImageButton) convertView.findViewById(R.id.irCommandDownButton);
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.irCommandDeleteButton);
            // Listeners are set again on each bind and capture this row's position; the redraw
            // after a move or delete rebinds them with the new positions.
            upButton.setOnClickListener(v -> moveCommand(position, position - 1));
            downButton.setOnClickListener(v -> moveCommand(position, position + 1));
            deleteButton.setOnClickListener(v -> deleteCommand(irCommand));

            return convertView;
        }
    }
}
