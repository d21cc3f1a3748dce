/*
 * Shows one zone as a collapsible header above a grid of unit-item tiles, and turns taps, long
 * presses and drags on them into unit commands, dialogs, the edit screen, or zone rename, delete
 * and move actions. After construction, setParams must be called before any handler runs, because
 * the handlers read zone, permission and zonesListAdapter, which stay null until then.
 * setRootListView then enables drops on the zone's own area. Zone-level and tile-level drag
 * listeners cooperate through the shared Globals.draggedItem and a static handler, which move one
 * UnitItem between the zones' item vectors as the pointer travels. The header is a ViewFlipper
 * whose Normal, Edit and Write holders are switched by setParams and setWriteFlag.
 */
package com.norrizo.client.widgets;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.CuVersion;
import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.OnMoveZoneButtonsListener;
import com.norrizo.client.OnUnitItemDropListener;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.UserAccessManager;
import com.norrizo.client.ZonesListAdapter;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.thermostat.ThermostatButton;
import com.norrizo.data.EndUnitType.ConfiguredType;
import com.norrizo.data.EndUnitValue;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.ZonePermissionType;

import java.util.List;
import java.util.Vector;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ZoneView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnDragListener {
    /**
     * Points back to this view; the zone-level onDrag reaches rootListView through it.
     */
    public ZoneView mThis;
    /**
     * Set in setParams by an exact, case-sensitive match of the zone name to "Two Way Zone". When
     * true, long presses start no drag and drops here are dismissed.
     */
    private boolean isTwoWayZone = false;

    private ZoneHeaderHolder zoneHeaderHolder;
    private EditZoneHeaderHolder editZoneHeaderHolder;
    private WriteZoneHeaderHolder writeZoneHeaderHolder;
    /**
     * Children are picked by HeaderTypes ordinal, so the layout's children must be ordered Normal,
     * Edit, Write.
     */
    private ViewFlipper zoneHeaderFlipper;
    private GridView itemsGridView;
    private ListView rootListView;
    private LinearLayout zoneContentArea;
    /**
     * Looked up per zone in setParams; the click handlers check it before acting.
     */
    ZonePermissionType permission;

    NorriZoZone zone;
    ZonesListAdapter zonesListAdapter;
    private OnUnitItemDropListener onUnitItemDropListener;
    private OnMoveZoneButtonsListener onMoveZoneButtonsListener;
    /**
     * Comes from setParams. It decides which header is shown, whether the move buttons can appear,
     * and which header a collapse toggle refreshes.
     */
    private boolean editFlag;

    private RelativeLayout moveZoneLayout;
    private ImageView moveZoneUpButton;
    private ImageView moveZoneDownButton;

    private ItemsListAdapter itemsListAdapter;

    private Context context;

    private View rootView;

    /**
     * Every constructor funnels into init, so the layout, holders and grid exist whichever one the
     * framework calls.
     */
    public ZoneView(Context context) {
        super(context);
        init(context);
    }

    public ZoneView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoneView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {
        try {
            Log.d("comm", "onItemClick");
            if (!UserAccessManager.verifyRequiredPermissions(permission, ZonePermissionType.Operate)) {
                return;
            }
            // A zone is being renamed somewhere in the list, so taps on tiles do nothing until the
            // rename is saved or cancelled.
            if (zonesListAdapter.getWriteState()) {
                return;
            }

            final UnitItem item = (UnitItem) itemsListAdapter.getItem(position);

            if (itemsListAdapter.mEditState) {
                openEditItem(item);
                return;
            }

            int newState;

            // Carries the tile's unit id and type; newState is filled only for the types that send
            // a command directly from here.
            final UnitItemOperation operation = new UnitItemOperation();
            operation.unitId = item.unitId;
            operation.type = item.type;

            final ConfiguredType configuredType = item.getConfiguredType();

            switch (configuredType) {
                case DIMMER:
                    DialogHelper.getInstance().showDimmerDialog(context, item, true);
                    break;
                case SHUTTER:
                    newState = (item.value > 0 ? 0 : 100);
                    DialogHelper.getInstance().showShutterDialog(context, item, true);
                    operation.newState = newState;
                    break;
                case LOUVERED_SHUTTER:
                    DialogHelper.getInstance().showLouveredShutterDialog(context, item);
                    break;
                case SOMFY:
                    DialogHelper.getInstance().showSomfyInteractiveDialog(context, item, true, false);
                    break;
                // A logic unit is always sent 100 whatever its current value, so every tap
                // triggers it rather than toggling it.
                case LOGIC:
                    operation.newState = 100;
                    break;
                case SWITCH:
                case TWO_WAY:
                case LOCK_SCENARIO:
                case TIMED_SWITCH:
                    // Any positive value counts as on. A value of 40 therefore sends 0, and a
                    // value of 0 sends 100.
                    operation.newState = (item.value > 0 ? 0 : 100);
                    break;
                case BOILER_TIMED:
                    // Fetches a fresh status before opening the timer dialog. On success the
                    // item's value is replaced; on failure the dialog still opens with the cached
                    // value. Both steps run on the UI thread via itemView.post.
                    CuInterface.getUnitStatus(item, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean failureFlag) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!failureFlag) {
                                        SingleEuStatus singleEuStatus = (SingleEuStatus) response;
                                        item.value = singleEuStatus.value;
                                    }
                                    DialogHelper.getInstance().showTimerDelayDialog(context, item, true);
                                }
                            });
                        }
                    });
                    break;
                case IR_DEVICE:
                    DialogHelper.getInstance().showIRDeviceDialog(context, item, true, false);
                    break;
                case THERMOSTAT:
                    // The lambda handed to the thermostat dialog requests a full reload through
                    // CuInterface.getAll. When that replies, it refreshes the home screen only if
                    // the current activity is a MainActivity.
                    DialogHelper.getInstance().showThermostatDialog(context, item, true,
                            unitItem -> CuInterface.getAll((response, failureFlag) -> {
                                Activity currentActivity = NorriZoApp.app.getCurrentActivity();
                                if (currentActivity instanceof MainActivity) {
                                    ((MainActivity) currentActivity).refreshHome();
                                }
                            })).show();
                    break;
                default:
                    break;
            }

            // Only types handled without a dialog reach this block. For those, the tile's value is
            // changed and redrawn first, and then the command is sent. Dialog types presumably
            // leave sending to their dialogs.
            if (configuredType != ConfiguredType.DIMMER
                    && configuredType != ConfiguredType.SHUTTER
                    && configuredType != ConfiguredType.LOUVERED_SHUTTER
                    && configuredType != ConfiguredType.SOMFY
                    && configuredType != ConfiguredType.THERMOSTAT
                    && configuredType != ConfiguredType.BOILER_TIMED
                    && configuredType != ConfiguredType.IR_DEVICE
            ) {
                item.value = operation.newState;
                // The grid's view holder is stored as the tile's tag in getView; the null check
                // covers a view without one.
                ItemsListAdapter.UnitItemViewHolder tag = (ItemsListAdapter.UnitItemViewHolder) itemView.getTag();
                if (tag != null) {
                    tag.update(item);
                }

                // The reply is ignored, so the tile keeps the value set above whatever the reply
                // says.
                CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                    public void onReceive(Object response, boolean failureFlag) {
                    }
                });
            }
        } catch (Exception e) {
            // Any exception in the tap path is logged and swallowed, so one bad item does not
            // propagate out of the click callback.
            OrLogger.exception(e);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View itemView, final int position, long id) {
        if (!UserAccessManager.verifyRequiredPermissions(permission, ZonePermissionType.Timers)) {
            return true;
        }
        try {
            if (zonesListAdapter.getWriteState()) {
                return true;
            }

            if (!itemsListAdapter.mEditState) {
                openEditItem((UnitItem) itemsListAdapter.getItem(position));
                return true;
            }

            if (onUnitItemDropListener != null && !isTwoWayZone) {
                startDragUnitItemView(itemView);
            }
        } catch (Exception e) {
            OrLogger.exception(e);
        }
        return true;
    }

    /**
     * Inflates widget_zone into this layout and wires the header holders and the grid.
     * onZoneDropListener is a field initializer, and Java runs those before the constructor body,
     * so it already exists when ZoneHeaderHolder attaches it here.
     */
    private void init(Context context) {
        mThis = this;
        this.context = context;
        rootView = inflate(context, R.layout.widget_zone, this);
        zoneHeaderFlipper = (ViewFlipper) rootView.findViewById(R.id.zoneHeaderFlipper);
        zoneHeaderHolder = new ZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeader));
        editZoneHeaderHolder = new EditZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeaderEdit));
        writeZoneHeaderHolder = new WriteZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeaderWrite));

        itemsGridView = (GridView) rootView.findViewById(R.id.zoneGridView);
        itemsListAdapter = new ItemsListAdapter(context);
        itemsGridView.setAdapter(itemsListAdapter);
        itemsGridView.setOnItemClickListener(this);
        itemsGridView.setOnItemLongClickListener(this);
        moveZoneLayout = (RelativeLayout) rootView.findViewById(R.id.move_zone_layout);
        moveZoneUpButton = (ImageView) rootView.findViewById(R.id.move_zone_up_button);
        moveZoneDownButton = (ImageView) rootView.findViewById(R.id.move_zone_down_button);
        zoneContentArea = (LinearLayout) rootView.findViewById(R.id.zoneContentArea);
    }

    public ZoneView setOnUnitItemDropListener(OnUnitItemDropListener listener) {
        onUnitItemDropListener = listener;
        return this;
    }

    /**
     * Besides storing the list, this registers this view as its own drag listener, so zone-level
     * drop handling is active only once this has been called.
     */
    public ZoneView setRootListView(ListView zonesListRoot) {
        rootListView = zonesListRoot;
        setOnDragListener(this);
        return this;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {

        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            return true;
        }
        OrLogger.debug("[ZoneDrag] Zone:" + zone.name + ", Event: " + event.getAction());

        // The listener is registered only on this view, so the cast yields this zone and its own
        // grid.
        final GridView itemsGridView = (((ZoneView) (view)).itemsGridView);
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                OrLogger.debug("Drop Frommmmmmmmmmmmmmmmmm : " + Globals.draggedItem.unitItem.zoneName + " TWO_WAY_ZONE_NAME ? " + Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone"));
                // On a normal drop, the item takes this grid's ZONE_NAME tag as its zone. Its
                // index in this zone's list, where an earlier ENTERED placed it, is then passed to
                // the listener.
                if (isTwoWayZone || Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone"))// items can't be moved into or out of the two-way zone
                    onUnitItemDropListener.onDismiss();
                else {
                    Globals.draggedItem.unitItem.zoneName = itemsGridView.getTag(R.string.ZONE_NAME).toString();
                    ItemsListAdapter itemsListAdapterLocal = (ItemsListAdapter) itemsGridView.getAdapter();
                    int index = itemsListAdapterLocal.itemsList.indexOf(Globals.draggedItem.unitItem);
                    onUnitItemDropListener.onDrop(Globals.draggedItem.unitItem, index);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                // Records this grid as the origin, so the next ENTERED elsewhere knows which list
                // to take the dragged item from.
                Globals.draggedItem.originZone = itemsGridView;
                OrLogger.debug("itemsGridView MAIN: ACTION_DRAG_EXITED");
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // Cancels any pending push-to-end, then moves the dragged item from the origin
                // list to the end of this zone's list. Example: origin [A,B,C] and target [D] with
                // B dragged become [A,C] and [D,B]. If the origin is this zone, remove then add
                // just moves the item to the end.
                pushUnitToEnd.removeCallbacks(pushUnitToEndRunnable);
                ItemsListAdapter itemsListAdapterM = (ItemsListAdapter) itemsGridView.getAdapter();
                ItemsListAdapter oldZone = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();
                List<UnitItem> targetItems = itemsListAdapterM.itemsList;
                oldZone.itemsList.remove(Globals.draggedItem.unitItem);
                targetItems.add(Globals.draggedItem.unitItem);

                ((ZonesListAdapter) mThis.rootListView.getAdapter()).notifyDataSetChanged();
                oldZone.notifyDataSetChanged();
                itemsListAdapterM.notifyDataSetChanged();
                break;
        }
        return true;
    }


    /**
     * Binds the view to a zone and must precede any user interaction. update stores the zone's own
     * Vector rather than a copy, so drag reordering edits zone.items directly.
     */
    public ZoneView setParams (ZonesListAdapter zoneListAdapter, NorriZoZone zone, boolean editFlag, boolean writeFlag) {
        float itemSize = context.getResources().getDimension(R.dimen.switch_item_size);

        // Exact, case-sensitive comparison; a zone named "two way zone" would not count as the
        // two-way zone.
        isTwoWayZone = zone.name.equals("Two Way Zone");

        zonesListAdapter = zoneListAdapter;
        this.zone = zone;

        // Globals.currentUser must already be set, or this lookup fails.
        permission = Globals.currentUser.getZonePermission(zone.id);

        this.editFlag = editFlag;
        itemsListAdapter.update(zone.items, editFlag);
        // Four tiles per row, so the height is the row count times switch_item_size. Six items
        // give ceil(1.5) = 2 rows; zero items give height 0.
        itemsGridView.getLayoutParams().height = (int) (Math.ceil(zone.items.size() / 4.0) * itemSize);
        updateItemsGridViewVisibility();

        // The move buttons need edit mode, a central unit that supports moving zones, and an
        // administrator. updateItemsGridViewVisibility recomputes the same condition.
        boolean moveZoneVisible = editFlag && CuVersion.isCuSupportMoveZones() && Globals.currentUser.role == Role.Administrator;
        moveZoneLayout.setVisibility(moveZoneVisible ? VISIBLE : GONE);

        if (editFlag) {
            setWriteFlag(writeFlag);
            setMoveButtonsClickListeners();
        } else {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Normal.ordinal());
            zoneHeaderHolder.update();
        }
        // The drop handlers read this tag to set a dropped item's zoneName, so it must be
        // refreshed on every rebind.
        itemsGridView.setTag(R.string.ZONE_NAME, zone.name);
        return this;
    }

    public void setOnMoveZoneButtonsListener(OnMoveZoneButtonsListener onMoveZoneButtonsListener) {
        this.onMoveZoneButtonsListener = onMoveZoneButtonsListener;
    }

    private void setMoveButtonsClickListeners() {
        moveZoneUpButton.setOnClickListener(onButtonUp);
        moveZoneDownButton.setOnClickListener(onButtonDown);
    }

    /**
     * Toggles the zone's collapsed state and stores it in a private preferences file named from
     * the central unit's mac, "ZoneView" and the zone id. For zone id 7 that is the mac followed
     * by "ZoneView7", under the key "zone.isClosed". The content area and the active header are
     * then refreshed.
     */
    OnClickListener onZoneDropListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            zone.isClosed = !zone.isClosed;
            String deviceID = Globals.currentCentralUnit.mac;
            String spName = deviceID + "ZoneView" + zone.id;
            SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("zone.isClosed", zone.isClosed);
            editor.apply();
            updateItemsGridViewVisibility();
            if (editFlag) {
                editZoneHeaderHolder.update();
            } else {
                zoneHeaderHolder.update();
            }

            // Scrolls to the zone in a separate main-thread task delivered after this click
            // handler returns, not inside the handler itself.
            Observable.just(1)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer integer) {
                            zonesListAdapter.scrollToZone(zone);
                        }
                    });
        }

    };

    /**
     * Both move buttons report the zone and a direction, true for up, to
     * onMoveZoneButtonsListener, which must be set before either is pressed.
     */
    View.OnClickListener onButtonUp = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onMoveZoneButtonsListener.onClick(zone, true);
        }
    };

    View.OnClickListener onButtonDown = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onMoveZoneButtonsListener.onClick(zone, false);
        }
    };

    /**
     * Shows or hides the content area from zone.isClosed and refreshes the move buttons'
     * visibility with the same rule setParams uses.
     */
    private void updateItemsGridViewVisibility() {
        boolean moveZoneButtonsVisible = editFlag && CuVersion.isCuSupportMoveZones() && Globals.currentUser.role == Role.Administrator; // whether the move-zone buttons are displayed as part of the zone-header
        moveZoneLayout.setVisibility(moveZoneButtonsVisible ? VISIBLE : GONE);

        if (zone.isClosed) {
            if (zoneContentArea.getVisibility() != GONE) {
                zoneContentArea.setVisibility(GONE);
            }
        } else {
            if (zoneContentArea.getVisibility() != VISIBLE) {
                zoneContentArea.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Adapter over one zone's item Vector. Each tile view also gets this adapter as its drag
     * listener, which is how dragging reorders items within a zone and between zones.
     */
    public class ItemsListAdapter extends BaseAdapter implements OnDragListener {
        public boolean mEditState = false;
        /**
         * Replaced in update by the zone's own Vector. Drag handlers in other zones reach into
         * this field directly through the grid's adapter.
         */
        Vector<UnitItem> itemsList = new Vector<>();
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public ItemsListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Takes the caller's Vector as is, so any later change to it, including drags, is a change
         * to the zone's items.
         */
        public void update(Vector<UnitItem> itemsList, boolean isEditMode) {
            this.itemsList = itemsList;
            mEditState = isEditMode;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.elementAt(position);
        }

        /**
         * Every position gets id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses tiles through a view holder kept in the tag. A new tile gets this adapter as drag
         * listener once, and a recycled tile keeps it. A recycled tile is forced visible before it
         * is rebound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            UnitItemViewHolder holder = null;

            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.unit_item_layout, null);
                holder = new UnitItemViewHolder();
                holder.rootView = view;
                holder.name = (TextView) view.findViewById(R.id.unitItemName);
                holder.baseImage = (ImageView) view.findViewById(R.id.unitItemValueImage);
                holder.iconImage = (ImageView) view.findViewById(R.id.unitItemIcon);
                holder.timersView = (ImageView) view.findViewById(R.id.unitItemTimer);
                holder.lockView = (ImageView) view.findViewById(R.id.unitItemLock);
                holder.deleteView = (ImageView) view.findViewById(R.id.unitItemDelete);
                view.setTag(holder);
                view.setOnDragListener(this);
            } else {
                view.setVisibility(VISIBLE);
                holder = (UnitItemViewHolder) view.getTag();
            }

            UnitItem item = itemsList.elementAt(position);

            // A null entry returns the view without rebinding, so it keeps whatever its last
            // binding showed.
            if (item == null) {
                return view;
            }

            holder.update(item);

            return view;
        }

        public void setEditState(boolean editState) {
            this.mEditState = editState;
            notifyDataSetChanged();
        }

        /**
         * Caches a tile's child views. It keeps the item's unit id and type rather than the item,
         * and toUnitItem looks the item up again through Globals.
         */
        public class UnitItemViewHolder {
            View rootView;
            TextView name;
            int unitId;
            int type;
            ImageView baseImage;
            ImageView iconImage;
            ImageView deleteView;
            ImageView timersView;
            ImageView lockView;

            public UnitItem toUnitItem() {
                return Globals.getUnitItem(unitId, type);
            }

            /**
             * Binds one item. In edit state it shows the red edit frame and highlights the dragged
             * item. In normal state value 0 is off, values from 101 to 255 are status codes, and
             * everything else is drawn as on.
             */
            public void update(UnitItem item) {
                unitId = item.unitId;
                type = item.type;
                name.setText(item.name);

                if (mEditState) {
                    // Non-thermostat tiles hide customContent and show iconImage explicitly,
                    // because a recycled view may arrive from any earlier binding.
                    if (item.isThermostat()) {
                        new ThermostatButton().customizeButton(rootView, item, true);
                    } else {
                        rootView.findViewById(R.id.customContent).setVisibility(GONE);
                        iconImage.setVisibility(VISIBLE);
                    }


                    baseImage.setImageResource(R.drawable.switch_edit_red);

                    // With no bitmap for the switch type, the base falls back to off_grey and the
                    // icon to the drawable at iconIndex, overriding the edit frame just set.
                    Bitmap bitmapSwitchTypeSelected = Globals.getImageBySwitchType(mContext, item, false);
                    if (bitmapSwitchTypeSelected != null) {
                        iconImage.setImageBitmap(bitmapSwitchTypeSelected);
                    } else {
                        baseImage.setImageResource(R.drawable.off_grey);
                        iconImage.setImageResource(Globals.getDrawableResourceID(mContext, item.iconIndex, false));
                    }

                    // Reference comparison: only the exact instance held in Globals.draggedItem
                    // gets the highlight background.
                    if (Globals.draggedItem != null) {
                        if (Globals.draggedItem.unitItem == item)
                            baseImage.setBackgroundResource(R.drawable.switch_on);
                        else
                            baseImage.setBackground(null);
                    } else
                        baseImage.setBackground(null);
                } else {
                    baseImage.setBackground(null);
                    deleteView.setVisibility(GONE);
                    if (item.isThermostat()) {
                        new ThermostatButton().customizeButton(rootView, item, false);
                    } else {
                        rootView.findViewById(R.id.customContent).setVisibility(GONE);
                        iconImage.setVisibility(VISIBLE);
                        // Value 0 means off; the same bitmap fallback to off_grey and an iconIndex
                        // drawable applies.
                        if (item.value == 0) {
                            baseImage.setImageResource(R.drawable.switch_off);
                            Bitmap bitmapSwitchTypeSelected = Globals.getImageBySwitchType(mContext, item, false);
                            if (bitmapSwitchTypeSelected != null) {
                                iconImage.setImageBitmap(bitmapSwitchTypeSelected);
                            } else {
                                baseImage.setImageResource(R.drawable.off_grey);
                                iconImage.setImageResource(Globals.getDrawableResourceID(mContext, item.iconIndex, false));
                            }
                        } else {
                            // Values above 100 and below 256 are status codes, not levels. Codes
                            // from OVER_VOLTAGE up to OVER_HEAT_1 inclusive are drawn red with the
                            // unreachable icon; any other code is drawn grey.
                            if (item.value > 100 && item.value < 256) {
                                if (item.value <= EndUnitValue.OVER_HEAT_1.getValue() && item.value >= EndUnitValue.OVER_VOLTAGE.getValue()) { // disconnect (red):
                                    Bitmap bitmapSwitchTypeSelected = Globals.getImageBySwitchTypeUnreachable(mContext, item, true);
                                    baseImage.setImageResource(R.drawable.switch_red);
                                    iconImage.setImageBitmap(bitmapSwitchTypeSelected);
                                } else {
                                    Bitmap bitmapSwitchTypeSelected = Globals.getImageBySwitchTypeUnreachable(mContext, item, false);
                                    baseImage.setImageResource(R.drawable.off_grey);
                                    iconImage.setImageBitmap(bitmapSwitchTypeSelected);
                                }
                            } else {
                                if (item.getConfiguredType() == ConfiguredType.BOILER_TIMED) {
                                    // The value is scaled by 3 and truncated, with thresholds at
                                    // 30, 60 and 90. Value 10 gives 30, so boiler_on_1; value 15
                                    // gives 45, so boiler_on_2; value 31 gives 93, so boiler_on_4.
                                    int boilerTime = (int) (item.value * 3.00);
                                    if (boilerTime <= 30) {
                                        baseImage.setImageResource(R.drawable.boiler_on_1);
                                    } else if (boilerTime <= 60) {
                                        baseImage.setImageResource(R.drawable.boiler_on_2);
                                    } else if (boilerTime <= 90) {
                                        baseImage.setImageResource(R.drawable.boiler_on_3);
                                    } else {
                                        baseImage.setImageResource(R.drawable.boiler_on_4);
                                    }
                                } else {
                                    baseImage.setImageResource(R.drawable.switch_on);
                                    Globals.dynamicColor(baseImage);
                                }
                                // A missing type bitmap switches the base to off_grey even for an
                                // on item, matching the fallback used in the other branches.
                                Bitmap bitmapSwitchTypeSelected = Globals.getImageBySwitchType(mContext, item, true);
                                if (bitmapSwitchTypeSelected != null) {
                                    iconImage.setImageBitmap(bitmapSwitchTypeSelected);
                                } else {
                                    baseImage.setImageResource(R.drawable.off_grey);
                                    iconImage.setImageResource(Globals.getDrawableResourceID(mContext, item.iconIndex, false));
                                }
                            }
                        }
                    }

                }
                // The timer and lock badges and the final dynamicColor call apply in every branch,
                // edit state included.
                timersView.setVisibility(item.isHaveActiveTimers() ? VISIBLE : GONE);
                lockView.setVisibility(item.locked ? VISIBLE : GONE);
                Globals.dynamicColor(baseImage);

            }
        }

        @Override
        public boolean onDrag(View draggedView, DragEvent event) {
            final int action = event.getAction();

            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                return true;
            }

            OrLogger.debug("[InZoneDrag] Zone:" + zone.name + ", Event: " + action);

            switch (action) {
                case DragEvent.ACTION_DROP:
                    // draggedView is the tile receiving the event, not the one being dragged; its
                    // parent is the grid it sits in.
                    GridView gridView = (GridView) draggedView.getParent();
                    if (isTwoWayZone || Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone"))// items can't be moved into or out of the two-way zone
                        onUnitItemDropListener.onDismiss();
                    else {
                        Globals.draggedItem.unitItem.zoneName = gridView.getTag(R.string.ZONE_NAME).toString();
                        ItemsListAdapter itemsListAdapterLocal = (ItemsListAdapter) gridView.getAdapter();
                        int index = itemsListAdapterLocal.itemsList.indexOf(Globals.draggedItem.unitItem);
                        onUnitItemDropListener.onDrop(Globals.draggedItem.unitItem, index);
                    }

                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering any tile within 100 ms of leaving another cancels the pending move
                    // to the end.
                    pushUnitToEnd.removeCallbacks(pushUnitToEndRunnable);
                    GridView myGridview = (GridView) draggedView.getParent();
                    ItemsListAdapter itemsListAdapterToBe = (ItemsListAdapter) myGridview.getAdapter();
                    ItemsListAdapter oldZone = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();

                    // The item is taken from the origin list if it is still there. Otherwise an
                    // earlier enter already moved it into this grid, so it is removed from this
                    // list.
                    List<UnitItem> sourceItems;
                    if (oldZone.itemsList.contains(Globals.draggedItem.unitItem)) {
                        sourceItems = oldZone.itemsList;
                    } else {
                        sourceItems = itemsListAdapterToBe.itemsList;
                    }

                    // The index is taken before the removal. Dragging C in [A,B,C] over A gives
                    // index 0, then [A,B], then [C,A,B]. Dragging A over C gives index 2, then
                    // [B,C], then [B,C,A]. If the hovered item is not found, the index is -1 and
                    // the item is appended.
                    int index = itemsListAdapterToBe.itemsList.indexOf(((UnitItemViewHolder) draggedView.getTag()).toUnitItem());
                    sourceItems.remove(Globals.draggedItem.unitItem);
                    if (index < 0) {
                        itemsListAdapterToBe.itemsList.add(Globals.draggedItem.unitItem);
                    } else {
                        itemsListAdapterToBe.itemsList.add(index, Globals.draggedItem.unitItem);
                    }

                    // Only the two grids are refreshed here; the zone-level handler also notifies
                    // the zones list.
                    oldZone.notifyDataSetChanged();
                    itemsListAdapterToBe.notifyDataSetChanged();

                    OrLogger.debug("itemsGridViewITEM : ACTION_DRAG_ENTERED");

                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    GridView parent = (GridView) draggedView.getParent();
                    Globals.draggedItem.originZone = parent;
                    OrLogger.debug("itemsGridView ITEM : ACTION_DRAG_EXITED");
                    // If the pointer leaves a tile and enters no other within 100 ms,
                    // PushUnitToEndRunnable moves the dragged item to the end of this grid's list.
                    pushUnitToEnd.postDelayed(pushUnitToEndRunnable, 100);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                default:
                    break;
            }
            // ENTERED, EXITED and unlisted actions fall through to here and report false.
            return false;
        }
    }

    /**
     * Hands the item to EditItemActivity through NorriZoApp.app.switchForAction rather than
     * through the Intent.
     */
    private void openEditItem(UnitItem switchForAction) {
        NorriZoApp.app.switchForAction = switchForAction;

        Intent intentEditHome = new Intent(context, EditItemActivity.class);
        NorriZoApp.app.startActivityIntent(context, intentEditHome);
    }

    /**
     * Vibrates for 100 ms and starts a drag with the tile's name as plain-text clip data and the
     * tile as local state. It then records the dragged item, with this tile's grid as its origin,
     * in Globals.draggedItem for every drag listener to read.
     */
    private void startDragUnitItemView(View draggedView) {
        String itemName = ((ItemsListAdapter.UnitItemViewHolder) draggedView.getTag()).name.getText().toString();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);

        draggedView.startDrag(ClipData.newPlainText("DragData", itemName), new View.DragShadowBuilder(draggedView), draggedView, 0);
        UnitItem unitItem = ((ItemsListAdapter.UnitItemViewHolder) draggedView.getTag()).toUnitItem();

        GridView gridView = (GridView) draggedView.getParent();
        Globals.draggedItem = new DraggedItem(gridView, unitItem);
    }

    /**
     * Hides the soft keyboard for the zone-name field; a no-op if the write header or its field is
     * missing.
     */
    public void removeKeyboard(){
        if(writeZoneHeaderHolder != null && writeZoneHeaderHolder.zoneNameEditText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(writeZoneHeaderHolder.zoneNameEditText.getWindowToken(), 0);
        }
    }

    /**
     * Flips the header to Write or Edit by HeaderTypes ordinal and refreshes the shown holder.
     */
    private void setWriteFlag(boolean writeFlag) {
        if(writeFlag) {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Write.ordinal());
            writeZoneHeaderHolder.update();
        }
        else {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Edit.ordinal());
            editZoneHeaderHolder.update();
        }
    }

    /**
     * Static, so every zone shares one handler and one runnable: a push scheduled by a tile in one
     * zone can be cancelled by an ENTERED in any zone. A no-argument Handler binds to the looper
     * of the thread that first initialises this class.
     */
    private static Handler pushUnitToEnd = new Handler();
    private static PushUnitToEndRunnable pushUnitToEndRunnable = new PushUnitToEndRunnable();

    /**
     * Moves the dragged item to the end of its origin grid's list: [A,B,C] with B dragged becomes
     * [A,C,B].
     */
    private static class PushUnitToEndRunnable implements Runnable {
        @Override
        public void run() {
            OrLogger.debug("[ZoneDrag] PushUnitToEndRunnable");
            ItemsListAdapter oldZone = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();
            oldZone.itemsList.remove(Globals.draggedItem.unitItem);
            oldZone.itemsList.add(Globals.draggedItem.unitItem);
            oldZone.notifyDataSetChanged();
        }
    }

    /**
     * Ordinals double as ViewFlipper child indexes, so this order must match the layout.
     */
    private enum HeaderTypes {
        Normal,
        Edit,
        Write
    }

    /**
     * Holds the header's name, arrow and separator. Tapping either the name or the arrow toggles
     * collapse through onZoneDropListener. update shows a down arrow and hides the separator when
     * closed, and the reverse when open.
     */
    private class ZoneHeaderHolder {
        public TextView zoneNameTextView;
        public View separatorLineView;
        public ImageView zoneDropImageView;
        LinearLayout headerLayout;

        public ZoneHeaderHolder(LinearLayout headerLayout) {
            this.headerLayout = headerLayout;
            zoneNameTextView = (TextView) headerLayout.findViewById(R.id.zoneName);
            zoneDropImageView = (ImageView) headerLayout.findViewById(R.id.zoneDropIcon);
            separatorLineView = headerLayout.findViewById(R.id.separatorLine);
            zoneDropImageView.setOnClickListener(onZoneDropListener);
            zoneNameTextView.setOnClickListener(onZoneDropListener);
        }

        public void update() {
            zoneNameTextView.setText(zone.name);

            if (zone.isClosed) {
                // The separator may be absent from a header layout, hence the null checks; the
                // name and arrow have none and must exist.
                if (separatorLineView != null) {
                    separatorLineView.setVisibility(INVISIBLE);
                }

                zoneDropImageView.setImageResource(R.drawable.indicator_arrow_down);
            } else {
                if (separatorLineView != null) {
                    separatorLineView.setVisibility(VISIBLE);
                }

                zoneDropImageView.setImageResource(R.drawable.indicator_arrow_up);
            }
        }
    }

    /**
     * Adds edit and delete buttons. The super constructor attaches collapse listeners to zoneName
     * and zoneDropIcon without null checks, so the edit layout must contain both.
     */
    private class EditZoneHeaderHolder extends ZoneHeaderHolder {
        public ImageButton editZoneImageButton;
        public ImageButton deleteZoneImageButton;

        public EditZoneHeaderHolder(LinearLayout headerLayout) {
            super(headerLayout);
            editZoneImageButton = (ImageButton) headerLayout.findViewById(R.id.editZoneIcon);
            deleteZoneImageButton = (ImageButton) headerLayout.findViewById(R.id.delZoneIcon);
            editZoneImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one zone can be renamed at a time: while any zone is in write state,
                    // this button does nothing.
                    if (zonesListAdapter.getWriteState()) {
                        return;
                    }
                    zonesListAdapter.setEditedZone(zone);
                    setWriteFlag(true);
                }
            });
            // Non-administrators never see the delete button; update applies the same rule again.
            if (Globals.currentUser.role != Role.Administrator) {
                deleteZoneImageButton.setVisibility(GONE);
            }

            deleteZoneImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Deletes on the central unit first. Only on success is the zone removed from
                    // the list; a failure shows a toast. Both run on the UI thread via view.post.
                    CuInterface.deleteZone(zone, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean failureFlag) {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (failureFlag) {
                                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        zonesListAdapter.removeZone(zone);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        @Override
        public void update() {
            super.update();
            // The two-way zone can be neither renamed nor deleted. INVISIBLE keeps the buttons'
            // space so the header layout does not shift.
            if (zone.name.equals("Two Way Zone"))
            {
                editZoneImageButton.setVisibility(View.INVISIBLE);
                deleteZoneImageButton.setVisibility(View.INVISIBLE);
            }
            else {
                editZoneImageButton.setVisibility(View.VISIBLE);
                // Only an administrator deletes zones, as the constructor set.
                deleteZoneImageButton.setVisibility(Globals.currentUser.role == Role.Administrator ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The rename header. Save sends the typed name and, on success, hides the keyboard and returns
     * to the Edit header. Cancel does the same without sending.
     */
    private class WriteZoneHeaderHolder {
        public LinearLayout headerLayout;
        public EditText zoneNameEditText;
        public ImageButton saveImageButton;
        public ImageButton cancelImageButton;

        public WriteZoneHeaderHolder(LinearLayout headerLayout) {
            this.headerLayout = headerLayout;
            zoneNameEditText = (EditText) headerLayout.findViewById(R.id.zoneNameEditText);
            saveImageButton = (ImageButton) headerLayout.findViewById(R.id.okEditZoneIcon);
            cancelImageButton = (ImageButton) headerLayout.findViewById(R.id.cancelEditZoneIcon);

            saveImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // zone.name takes the typed text before the request is sent and keeps it if
                    // the request fails; only the header stays in write mode.
                    zone.name = zoneNameEditText.getText().toString();
                    CuInterface.updateZone(zone, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean failureFlag) {
                            saveImageButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (failureFlag) {
                                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(zoneNameEditText.getWindowToken(), 0);

                                        // Clearing the edited zone ends write state, which
                                        // re-enables taps, long presses and the edit buttons in
                                        // every zone.
                                        zonesListAdapter.setEditedZone(null);
                                        setWriteFlag(false);
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Cancel never touches zone.name, so the name shown in the Edit header is the one from
            // before editing.
            cancelImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(zoneNameEditText.getWindowToken(), 0);

                    zonesListAdapter.setEditedZone(null);
                    setWriteFlag(false);
                }
            });
        }

        /**
         * Fills the field with the current name, selects all of it and scrolls the list to this
         * zone. After 100 ms it refocuses the field and asks the current activity's input manager
         * to show the keyboard.
         */
        public void update() {
            zoneNameEditText.setText(zone.name);
            zoneNameEditText.setFocusable(true);
            zoneNameEditText.setFocusableInTouchMode(true);
            zoneNameEditText.setSelection(0, zoneNameEditText.getText().length());
            zonesListAdapter.scrollToZone(zone);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoneNameEditText.clearFocus();
                    zoneNameEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) NorriZoApp.app.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(zoneNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            },100);
        }
    }
}
