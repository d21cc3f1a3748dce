/*
 * A dialog shows an IR device's commands as a grid of tappable tiles. Construction asks
 * ItemDataGlobalUpdater to load the device. When loading finishes, the UI thread re-reads the item
 * from Globals.cuData and fills the grid from its irCmds. onCreate fills the static header (icon,
 * name, zone, close button). Tapping a tile stores the command's code in unitItem.value and hands
 * it to the listener, or broadcasts it when withAction is set. It also lights the tile for 100 ms,
 * then restores the tile and, with autoClose, hides the dialog.
 */
package com.norrizo.client.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrizo.client.Globals;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.protocol.ir.models.IRDevice;
import com.norrizo.client.editItem.data.ItemDataGlobalUpdater;
import com.norrizo.data.IRCommand;
import com.norrizo.data.UnitItem;

import java.util.List;
import java.util.Timer;

public class IRDeviceDialog extends BaseDialog {
    public static final String NOTIFICATION_ID = "IRDeviceDialog";
    /**
     * Delay in milliseconds before a tapped tile returns to its idle look; the command itself is
     * sent at once.
     */
    public static final int WAIT_BEFORE_SENDING_COMMAND = 100;
    /**
     * When true, the dialog hides itself once a tapped tile has reverted; the listener constructor
     * always sets it.
     */
    boolean autoClose = false;
    DialogHelper dialogHelper;
    Context context;
    boolean withAction;
    UnitItem unitItem;
    /**
     * Null until loading completes; it then holds the same list object the grid adapter shows.
     */
    List<IRCommand> commandList;
    GridView irCommandsGridView;
    /**
     * Last tapped command; sendCommand reads its code.
     */
    IRCommand selectedCommand;
    Timer touchStopTimer;
    DisplayMetrics metrics;

    /**
     * Listener variant: withAction is false and autoClose is true, so each tap goes to the
     * listener and then closes the dialog. The passed item is kept as-is until loading replaces
     * it.
     */
    public IRDeviceDialog(final Context context, final DialogHelper dialogHelper, UnitItem unitItem, ActionListener actionListener) {
        super(context, R.style.switchDialog);

        this.actionListener = actionListener;
        this.dialogHelper = dialogHelper;
        setContentView(R.layout.dialog_ir_device);

        this.withAction = false;
        this.autoClose = true;
        this.context = context;
        this.unitItem = unitItem;

        // The updater receives the constructor argument, not the field.
        itemDataUpdaterBeforeInit(unitItem);
    }

    /**
     * Broadcast variant: the field is looked up in Globals.cuData by unitId and type instead of
     * using the passed object.
     */
    public IRDeviceDialog(final Context context, final DialogHelper dialogHelper, UnitItem unitItem, boolean withAction, boolean autoClose) {
        super(context, R.style.switchDialog);

        this.dialogHelper = dialogHelper;
        setContentView(R.layout.dialog_ir_device);

        this.withAction = withAction;
        this.autoClose = autoClose;
        this.context = context;
        this.unitItem = Globals.cuData.getUnitItem(unitItem.unitId, unitItem.type);

        itemDataUpdaterBeforeInit(unitItem);
    }

    /**
     * The finish callback hops to the UI thread before touching views; this requires context to be
     * an Activity, because it is cast to one.
     */
    private void itemDataUpdaterBeforeInit(UnitItem unitItem) {
        new ItemDataGlobalUpdater(unitItem, new ItemDataGlobalUpdater.OnFinishLoadCallback() {
            @Override
            public void onFinishLoad() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        postIRCommandsLoadInit();
                    }
                });
            }
        }).requestIRDevice(false);
    }

    /**
     * Runs from onCreate, so the header is filled when the dialog is created, independently of
     * command loading.
     */
    private void init() {
        metrics = context.getResources().getDisplayMetrics();
        // set the icon
        ImageView icon = findViewById(R.id.switchIconImageButton);
        Bitmap bmp = Globals.getImageBySwitchType(context, unitItem, true);
        if (bmp != null)
            icon.setImageBitmap(bmp);
        else
            icon.setImageResource(Globals.getDrawableResourceID(context, unitItem.iconIndex, true));

        // name and zone name
        ((TextView) findViewById(R.id.unitName)).setText(unitItem.name);
        ((TextView) findViewById(R.id.unitLocation)).setText(unitItem.zoneName);

        // close button
        ImageButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelper.hideDialog();
            }
        });
    }

    private void postIRCommandsLoadInit() {
        // Re-reads the item after loading so the freshly loaded command list is seen rather than
        // the object held before the request.
        unitItem = Globals.cuData.getUnitItem(unitItem.unitId, unitItem.type);
        // Any exception here, such as an item that is not an IRDevice, is swallowed; the grid then
        // stays without an adapter and taps do nothing.
        try {
            commandList = ((IRDevice) unitItem).irCmds;
            irCommandsGridView = findViewById(R.id.ir_commands_grid_view);
            IrCommandsGridViewAdapter gvAdapter = new IrCommandsGridViewAdapter(context, commandList);
            irCommandsGridView.setAdapter(gvAdapter);
            irCommandsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedCommand = commandList.get(position);
                    // The holder is the one getView stored in the tile's tag. Without it the tap
                    // is ignored entirely, and no value is set or sent.
                    IrCommandsGridViewAdapter.IRCommandViewHolder holder = (IrCommandsGridViewAdapter.IRCommandViewHolder) view.getTag();
                    if (holder != null) {
                        holder.markUpdate(selectedCommand);
                        unitItem.value = selectedCommand.code;
                        if (actionListener != null)
                            actionListener.onAction(unitItem);
                        else if (withAction) {
                            // sendCommand sets the same value again from selectedCommand before
                            // broadcasting.
                            sendCommand();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public int getState() {
        return unitItem.value;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void stopTimer() {
        if (touchStopTimer != null) {
            Log.d("DimmerDialog", "stopTimer");
            touchStopTimer.cancel();
            touchStopTimer.purge();
            touchStopTimer = null;
        }
    }

    /**
     * Requires selectedCommand to be set; the broadcast uses the same action and extras format as
     * the dimmer dialog, with this dialog's NOTIFICATION_ID.
     */
    private void sendCommand(){
        unitItem.value = selectedCommand.code;
        Intent intent = new Intent("norrizo-local-broadcast-messages");
        intent.putExtra("sb-source", NOTIFICATION_ID);
        intent.putExtra("sb-param", unitItem);
        LocalBroadcastManager.getInstance(NorriZoApp.app).sendBroadcast(intent);
    }

    /**
     * The adapter reads counts and items directly from the list it was given, so it shares
     * commandList with the click handler and positions match.
     */
    class IrCommandsGridViewAdapter extends ArrayAdapter<IRCommand> {
        private static final int LAYOUT_RESOURCE = R.layout.unit_item_ir_cmd_select_gv_layout;

        private Context mContext;
        private List<IRCommand> mItems;


        public IrCommandsGridViewAdapter(Context context, List<IRCommand> objects) {
            super(context, R.layout.unit_item_ir_cmd_select_gv_layout, objects);
            mContext = context;
            mItems = objects;
        }


        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public IRCommand getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            IRCommandViewHolder holder;

            // A tile is inflated only when no recycled view is offered; its holder is cached in
            // the view's tag for reuse and for the click handler.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LAYOUT_RESOURCE, null);

                holder = new IRCommandViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.irCommandName);
                holder.nTag = (TextView) convertView.findViewById(R.id.irCommandNTag);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.unitItemIcon);
                holder.baseIcon = (ImageView) convertView.findViewById(R.id.unitItemValueImage);

                convertView.setTag(holder);
            } else {
                holder = (IRCommandViewHolder) convertView.getTag();
            }

            final IRCommand irCommand = mItems.get(position);
            // A null entry leaves the view as it was, so a recycled tile keeps showing its
            // previous command.
            if (irCommand == null)
                return convertView;

            holder.update(irCommand);

            return convertView;
        }

        public class IRCommandViewHolder {
            TextView name;
            TextView nTag;
            ImageView iconImage;
            ImageView baseIcon;
            /**
             * Created while getView runs on the UI thread, so delayed reverts run on that thread.
             */
            Handler handler = new Handler();

            /**
             * Idle look: blue tag text and a grey base. The icon is drawn only when the command's
             * n text is empty; otherwise the icon is cleared and the text stands in.
             */
            public void update(IRCommand irCommand) {
                name.setText(irCommand.name);
                nTag.setText(irCommand.n);
                nTag.setTextColor(context.getResources().getColor(R.color.blue));
                if (irCommand.n.equals("")) {
                    iconImage.setImageResource(Globals.getDrawableResourceID(mContext, irCommand.iconIndex, false));
                } else {
                    iconImage.setImageDrawable(null);
                }
                baseIcon.setImageResource(R.drawable.off_grey);
            }

            /**
             * Highlighted look, then a revert scheduled 100 ms later. Removing earlier callbacks
             * restarts the delay, so taps at 0 and 60 ms on one tile revert once, at 160 ms.
             */
            public void markUpdate(IRCommand irCommand) {
                if (irCommand.n.equals("")) {
                    iconImage.setImageResource(Globals.getDrawableResourceID(mContext, irCommand.iconIndex, true));
                } else {
                    iconImage.setImageDrawable(null);
                }
                nTag.setTextColor(context.getResources().getColor(R.color.white));
                baseIcon.setImageResource(R.drawable.switch_on);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new offButton(irCommand), WAIT_BEFORE_SENDING_COMMAND);
            }
            /**
             * Restores the idle look (the same steps as update) and is the only place autoClose
             * hides the dialog, so with autoClose the dialog closes 100 ms after the last tap.
             */
            public class offButton implements Runnable {
                IRCommand irCommand;
                public offButton() {};
                public offButton(IRCommand irCommand) {
                    this.irCommand = irCommand;
                }

                @Override
                public void run() {
                    if (irCommand.n.equals("")) {
                        iconImage.setImageResource(Globals.getDrawableResourceID(mContext, irCommand.iconIndex, false));
                    } else {
                        iconImage.setImageDrawable(null);
                    }
                    baseIcon.setImageResource(R.drawable.off_grey);
                    nTag.setTextColor(context.getResources().getColor(R.color.blue));
                    if (autoClose)
                        dialogHelper.hideDialog();

                }
            }
        }
    }
}
