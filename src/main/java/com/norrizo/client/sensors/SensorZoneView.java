/*
 * A LinearLayout that shows one zone's unit items as a four-column grid under a header that a
 * ViewFlipper switches between normal, edit and rename forms. setParams binds a zone, sizes the
 * grid and picks the header, and it must run before clicks or drags arrive, because nearly every
 * handler reads zone. In edit mode, a long press starts a drag that is recorded in
 * Globals.draggedItem. The zone-level onDrag and each cell's ItemsListAdapter.onDrag then move
 * that item between the adapters' lists as it enters, while a static handler pushes it to the end
 * of its origin list 100 ms after it leaves a cell unless another enter cancels that. A drop
 * reports the item's new zone name and index to OnUnitItemDropListener, or dismisses the drag when
 * the "Two Way Zone" is involved. Taps operate an item through CuInterface or open a dialog for
 * it.
 */
package com.norrizo.client.sensors;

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
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.cuInterface.protocol.UnitItemOperation;
import com.norrizo.client.dialogs.DialogHelper;
import com.norrizo.client.editItem.EditItemActivity;
import com.norrizo.client.widgets.DraggedItem;
import com.norrizo.data.EndUnitType;
import com.norrizo.data.SingleEuStatus;
import com.norrizo.data.NorriZoZone;
import com.norrizo.data.UnitItem;
import com.norrizo.data.alarm.AlarmSystem;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.ZonePermissionType;

import java.util.List;
import java.util.Vector;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SensorZoneView extends LinearLayout implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnDragListener {

    /**
     * Both fields are static, so every SensorZoneView and every cell adapter shares one pending
     * push: an enter event in any zone cancels a push posted by an exit in any other.
     */
    private static Handler pushUnitToEnd = new Handler();
    private static PushUnitToEndRunnable pushUnitToEndRunnable = new PushUnitToEndRunnable();

    /**
     * Set by setParams; it decides which header the collapse toggle refreshes and, with the CU and
     * role checks, whether the move buttons show.
     */
    private boolean editFlag;
    private ViewFlipper zoneHeaderFlipper;
    private ZoneHeaderHolder zoneHeaderHolder;
    private EditZoneHeaderHolder editZoneHeaderHolder;
    /**
     * Refers to this view; onDrag uses it to reach rootListView.
     */
    public SensorZoneView mThis;
    private WriteZoneHeaderHolder writeZoneHeaderHolder;
    /**
     * Null until setParams runs; the header, click and drag handlers all dereference it.
     */
    NorriZoZone zone;
    SensorZonesListAdapter zonesListAdapter;
    private Context context;

    private View rootView;
    private GridView itemsGridView;
    /**
     * Looked up per zone for the current user; a tap needs Operate and a long press needs Timers.
     */
    ZonePermissionType permission;
    private ItemsListAdapter itemsListAdapter;
    private OnUnitItemDropListener onUnitItemDropListener;
    private ListView rootListView;
    /**
     * True when the bound zone is named "Two Way Zone"; drops into such a zone are dismissed and
     * drags are never started from it.
     */
    private boolean isTwoWayZone=false;


    private RelativeLayout moveZoneLayout;
    private ImageView moveZoneUpButton;
    private ImageView moveZoneDownButton;
    private OnMoveZoneButtonsListener onMoveZoneButtonsListener;
    private LinearLayout zoneContentArea;

    public void setOnMoveZoneButtonsListener(OnMoveZoneButtonsListener onMoveZoneButtonsListener) {
        this.onMoveZoneButtonsListener = onMoveZoneButtonsListener;
    }

    /**
     * The ordinals serve as ViewFlipper child indexes (Normal 0, Edit 1, Write 2), so this order
     * must match the order of the flipper's children in widget_zone.
     */
    private enum HeaderTypes {
        Normal,
        Edit,
        Write
    }

    public SensorZoneView(Context context) {
        super(context);
        init(context);
    }

    public SensorZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SensorZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor delegates here. The header holders are built before any zone is bound,
     * which works because their click listeners read zone only when clicked.
     */
    private void init(Context context) {
        mThis = this;
        this.context = context;
        // Inflating with this as the root attaches the layout to this view and returns this, so
        // rootView and this are the same view.
        rootView = inflate(context, R.layout.widget_zone, this);

        zoneHeaderFlipper = (ViewFlipper) rootView.findViewById(R.id.zoneHeaderFlipper);
        zoneHeaderHolder = new ZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeader));
        editZoneHeaderHolder = new EditZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeaderEdit));
        writeZoneHeaderHolder = new WriteZoneHeaderHolder((LinearLayout) rootView.findViewById(R.id.zoneHeaderWrite));

        itemsGridView = (GridView)rootView.findViewById(R.id.zoneGridView);
        itemsListAdapter = new ItemsListAdapter(context);
        itemsGridView.setAdapter(itemsListAdapter);
        itemsGridView.setOnItemClickListener(this);
        itemsGridView.setOnItemLongClickListener(this);

        moveZoneLayout = rootView.findViewById(R.id.move_zone_layout);
        moveZoneUpButton = rootView.findViewById(R.id.move_zone_up_button);
        moveZoneDownButton = rootView.findViewById(R.id.move_zone_down_button);
        zoneContentArea = rootView.findViewById(R.id.zoneContentArea);
    }

    public SensorZoneView setOnUnitItemDropListener(OnUnitItemDropListener onUnitItemDropListener) {
        this.onUnitItemDropListener = onUnitItemDropListener;
        return this;
    }

    /**
     * Only here is the zone registered as its own drag listener, so zone-level drag events are
     * handled only after this call; the list's adapter must be a SensorZonesListAdapter because
     * ACTION_DRAG_ENTERED casts it.
     */
    public SensorZoneView setRootListView(ListView listView) {
        this.rootListView = listView;
        setOnDragListener(this);
        return this;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Location events arrive continuously during a drag; returning true early keeps the view
        // subscribed without logging every move.
        if( event.getAction() == DragEvent.ACTION_DRAG_LOCATION){
            return true;
        }

        OrLogger.debug("[ZoneDrag] Zone:" + zone.name + ", Event: " + event.getAction());

        // v is this view, since setRootListView registered this as its own listener, so this is
        // the zone's own grid.
        GridView itemsGridView = ((SensorZoneView)v).itemsGridView;
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                OrLogger.debug("Drop From : " + Globals.draggedItem.unitItem.zoneName + " TWO_WAY_ZONE_NAME ? " + Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone") );


                // attempting to drop unit on the two way zone or a unit that is part of a two way zone: dismiss
                // otherwise drop the unit on this zone and report its new position
                if(isTwoWayZone || Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone")){
                    onUnitItemDropListener.onDismiss();
                }
                else{
                    // The ZONE_NAME tag was set to zone.name in setParams. The index comes from
                    // the list after the enter events have already moved the item, so an item
                    // appended to a three-item zone reports 3, and indexOf gives -1 if the item is
                    // not in this list.
                    Globals.draggedItem.unitItem.zoneName = itemsGridView.getTag(R.string.ZONE_NAME).toString();
                    int index = ((ItemsListAdapter) itemsGridView.getAdapter()).itemsList.indexOf(Globals.draggedItem.unitItem);
                    onUnitItemDropListener.onDrop(Globals.draggedItem.unitItem, index);
                }

                break;
            // The braces scope the adapter locals so the cell-level names can be reused elsewhere.
            case DragEvent.ACTION_DRAG_ENTERED: {
                // Entering a zone cancels any push-to-end posted by a cell's exit within the last
                // 100 ms.
                pushUnitToEnd.removeCallbacks(pushUnitToEndRunnable);
                // move the dragged unit from its origin zone to the end of this zone
                ItemsListAdapter itemsListAdapter = (ItemsListAdapter) itemsGridView.getAdapter();
                ItemsListAdapter originLocationListAdapter = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();
                List itemsList = itemsListAdapter.itemsList;
                // Vector.remove does nothing when the item is absent; when the origin is this same
                // grid, the item moves to the end of the list.
                originLocationListAdapter.itemsList.remove(Globals.draggedItem.unitItem);
                itemsList.add(Globals.draggedItem.unitItem);
                ((SensorZonesListAdapter) mThis.rootListView.getAdapter()).notifyDataSetChanged();
                originLocationListAdapter.notifyDataSetChanged();
                itemsListAdapter.notifyDataSetChanged();
                break;
            }
            case DragEvent.ACTION_DRAG_EXITED:
                // The grid being left becomes the origin, so the next enter elsewhere removes the
                // item from here.
                Globals.draggedItem.originZone = itemsGridView;
                OrLogger.debug("itemsGridView MAIN: ACTION_DRAG_EXITED");
                break;
            case DragEvent.ACTION_DRAG_STARTED:

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Binds a zone and sizes the grid to whole rows of switch_item_size. With 9 items and 4
     * columns, ceil(9/4.0) = 3 rows, so the height is 3 times the item size; with 0 items the
     * grid's height is 0.
     */
    public SensorZoneView setParams(SensorZonesListAdapter zonesListAdapter,
                                    NorriZoZone zone, boolean editFlag, boolean writeFlag ) {
        final float switchItemHeight = context.getResources().getDimension(R.dimen.switch_item_size);

        this.isTwoWayZone = zone.name.equals("Two Way Zone");

        this.zonesListAdapter = zonesListAdapter;
        this.zone = zone;
        // Read after zone is assigned because the lookup uses zone.id.
        this.permission = Globals.currentUser.getZonePermission(this.zone.id);
        this.editFlag = editFlag;
        // update stores the zone's own Vector, not a copy, so drag reordering changes zone.items
        // directly.
        this.itemsListAdapter.update(zone.items, editFlag);

        int numOfColumns = 4;
        double height = Math.ceil(zone.items.size() / (double) numOfColumns);
        int gridViewHeightByNumOfItems = (int) (height * switchItemHeight);
        itemsGridView.getLayoutParams().height = gridViewHeightByNumOfItems;
        // Also hides the content area of a closed zone; it recomputes the same move-button
        // visibility set just below.
        updateItemsGridViewVisibility();

        boolean showMoveZoneButtons = editFlag && CuVersion.isCuSupportMoveZones() && Globals.currentUser.role == Role.Administrator;
        moveZoneLayout.setVisibility(showMoveZoneButtons ? View.VISIBLE : View.GONE);

        // The move-button click listeners are set only in edit mode, the only mode in which the
        // buttons can be visible.
        if (editFlag){
            setWriteFlag(writeFlag);
            setMoveButtonsClickListeners();
        } else {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Normal.ordinal());
            zoneHeaderHolder.update();
        }

        // The drop handlers read this tag to learn which zone an item landed in.
        this.itemsGridView.setTag(R.string.ZONE_NAME,zone.name);

        return this;
    }

    private void setMoveButtonsClickListeners() {
        moveZoneUpButton.setOnClickListener(onButtonUp);
        moveZoneDownButton.setOnClickListener(onButtonDown);
    }

    /**
     * Shows or hides the move buttons and the content area according to the edit flag, the CU's
     * move support, the user's role and zone.isClosed.
     */
    private void updateItemsGridViewVisibility() {
        boolean showMoveZoneButtons = editFlag && CuVersion.isCuSupportMoveZones() && Globals.currentUser.role == Role.Administrator;

        moveZoneLayout.setVisibility(showMoveZoneButtons ? View.VISIBLE : View.GONE);
        // Comparing first skips setVisibility calls when the state already matches.
        if (zone.isClosed ) {
            if (zoneContentArea.getVisibility() != View.GONE) {
                zoneContentArea.setVisibility(View.GONE);
            }
        } else {
            if (zoneContentArea.getVisibility() != View.VISIBLE) {
                zoneContentArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The rename header, holding an edit field with save and cancel buttons.
     */
    public class WriteZoneHeaderHolder {
        public EditText zoneNameEditText;
        public ImageButton saveImageButton;
        public ImageButton cancelImageButton;
        public LinearLayout headerLayout;

        public WriteZoneHeaderHolder(LinearLayout layout) {
            headerLayout = layout;
            zoneNameEditText = (EditText) headerLayout.findViewById(R.id.zoneNameEditText);
            saveImageButton = (ImageButton) headerLayout.findViewById(R.id.okEditZoneIcon);
            cancelImageButton = (ImageButton) headerLayout.findViewById(R.id.cancelEditZoneIcon);

            saveImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The new name is put into the zone before the request, so updateZone sends
                    // it; an error reply leaves it assigned and only shows a toast.
                    zone.name = zoneNameEditText.getText().toString();
                    CuInterface.updateZone(zone, new CuResponseHandler() {

                        @Override
                        public void onReceive(Object response, final boolean error) {
                            // Posting to the button runs the reply's UI work on the main thread,
                            // whichever thread delivers the reply.
                            saveImageButton.post(new Runnable() {
                                public void run() {
                                    if (error) {
                                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                    } else {
                                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(zoneNameEditText.getWindowToken(), 0);
                                        // Clearing the edited zone lets other zones start a rename
                                        // again, and the header returns to the edit form.
                                        zonesListAdapter.setEditedZone(null);
                                        setWriteFlag(false);
                                    }
                                }
                            });
                        }
                    });
                }
            });

            cancelImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(zoneNameEditText.getWindowToken(), 0);
                    zonesListAdapter.setEditedZone(null);
                    setWriteFlag(false);
                }
            });
        }

        /**
         * Fills the field and selects the whole name, so typing replaces it, then scrolls the list
         * to this zone.
         */
        public void update() {
            zoneNameEditText.setText(zone.name);
            zoneNameEditText.setFocusable(true);
            zoneNameEditText.setFocusableInTouchMode(true);
            zoneNameEditText.setSelection(0, zoneNameEditText.getText().length());
            zonesListAdapter.scrollToZone(zone);
            // short delay before showing the keyboard
            ( new Handler() ).postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // Make sure you clear focus and call requestFocus on the field before showing keyboard
                    zoneNameEditText.clearFocus();
                    zoneNameEditText.requestFocus();

                    // Uses the current activity's input manager rather than this view's context.
                    InputMethodManager keyboard = (InputMethodManager) NorriZoApp.app.getCurrentActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(zoneNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100 );
        }
    }

    /**
     * The edit header; it reuses the base holder's name view and collapse arrow from its own
     * layout, and adds rename and delete buttons.
     */
    public class EditZoneHeaderHolder extends ZoneHeaderHolder {
        public ImageButton editZoneImageButton;
        public ImageButton deleteZoneImageButton;

        public EditZoneHeaderHolder(LinearLayout layout) {
            super(layout);
            editZoneImageButton = (ImageButton) layout.findViewById(R.id.editZoneIcon);
            deleteZoneImageButton = (ImageButton) layout.findViewById(R.id.delZoneIcon);

            editZoneImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A rename already in progress in any zone blocks starting another.
                    if (zonesListAdapter.getWriteState()) {
                        return;
                    }
                    zonesListAdapter.setEditedZone(zone);
                    setWriteFlag(true);
                }
            });

            // Non-administrators lose the delete button here; update applies the same rule again
            // whenever the header refreshes.
            if (Globals.currentUser.role != Role.Administrator) {
                deleteZoneImageButton.setVisibility(View.GONE);
            }
            deleteZoneImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CuInterface.deleteZone(zone, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, final boolean error) {
                            // v is the clicked delete button; posting to it runs the removal or
                            // the toast on the main thread.
                            v.post(new Runnable() {
                                public void run() {
                                    if (error) {
                                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                    } else {
                                        zonesListAdapter.removeZone(zone);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        public void update() {
            super.update();

            // The two-way zone can be neither renamed nor deleted; INVISIBLE keeps the buttons'
            // space so the header layout does not shift.
            if( zone.name.equals("Two Way Zone")){
                editZoneImageButton.setVisibility(INVISIBLE);
                deleteZoneImageButton.setVisibility(INVISIBLE);
            }
            else{
                editZoneImageButton.setVisibility(VISIBLE);
                // Only an administrator deletes zones, as the constructor set.
                deleteZoneImageButton.setVisibility(Globals.currentUser.role == Role.Administrator ? VISIBLE : GONE);
            }
        }
    }

    /**
     * The plain header, showing the zone name and a collapse arrow; tapping either one toggles
     * whether the zone is closed.
     */
    public class ZoneHeaderHolder {
        public TextView zoneNameTextView;
        public ImageView zoneDropImageView;
        public View separatorLineView;
        LinearLayout headerLayout;

        public ZoneHeaderHolder(LinearLayout layout) {
            headerLayout = layout;
            zoneNameTextView = (TextView) headerLayout.findViewById(R.id.zoneName);
            zoneDropImageView = (ImageView) headerLayout.findViewById(R.id.zoneDropIcon);
            separatorLineView = headerLayout.findViewById(R.id.separatorLine);

            zoneDropImageView.setOnClickListener(onZoneDropListener);
            zoneNameTextView.setOnClickListener(onZoneDropListener);
        }

        public void update() {
            zoneNameTextView.setText(zone.name);

            if (zone.isClosed) {
                // findViewById returns null when a header layout has no separatorLine, hence the
                // checks.
                if (separatorLineView != null) {
                    separatorLineView.setVisibility(View.INVISIBLE);
                }
                // A closed zone shows a down arrow and hides the separator; an open one shows an
                // up arrow.
                zoneDropImageView.setImageResource(R.drawable.indicator_arrow_down);
            } else {
                if (separatorLineView != null) {
                    separatorLineView.setVisibility(View.VISIBLE);
                }
                zoneDropImageView.setImageResource(R.drawable.indicator_arrow_up);
            }
        }
    }


    /**
     * Toggles the zone's closed state and stores it in a preferences file named from the central
     * unit's MAC, "SensorZoneView" and the zone id, so each central unit and zone keeps its own
     * state; commit writes synchronously. The value is emitted on a new thread and observed on the
     * main thread, so scrollToZone runs in a later main-loop message after this click has updated
     * the views.
     */
    View.OnClickListener onZoneDropListener = new View.OnClickListener() {
        public void onClick(View v) {
            zone.isClosed = !zone.isClosed;
            String spName = Globals.currentCentralUnit.mac + "SensorZoneView" + zone.id;
            SharedPreferences.Editor editor = context.getSharedPreferences(spName, android.content.Context.MODE_PRIVATE).edit();
            editor.putBoolean("zone.isClosed", zone.isClosed);
            editor.commit();
            updateItemsGridViewVisibility();
            if (editFlag) {
                editZoneHeaderHolder.update();
            }
            else {
                zoneHeaderHolder.update();
            }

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
     * true asks the listener to move this zone up, and false in onButtonDown asks it to move the
     * zone down.
     */
    View.OnClickListener onButtonUp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMoveZoneButtonsListener.onClick(zone, true);
        }
    };

    View.OnClickListener onButtonDown = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMoveZoneButtonsListener.onClick(zone, false);
        }
    };

    /**
     * Feeds a zone's grid and also serves as the drag listener for every cell it inflates.
     */
    public class ItemsListAdapter extends BaseAdapter implements View.OnDragListener {
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public boolean mEditState = false;

        /**
         * Starts empty and is replaced by the zone's own Vector in update.
         */
        Vector<UnitItem> itemsList = new Vector<UnitItem>();

        public ItemsListAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        }

        public void update(Vector<UnitItem> itemsList, boolean editState) {
            this.itemsList = itemsList;
            this.mEditState = editState;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsList.elementAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitItemViewHolder holder = null;
            // New cells get a holder tag and this adapter as their drag listener. Recycled cells
            // are made visible again and keep the listener they were given.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sensor_item_layout, null);

                holder = new UnitItemViewHolder();
                holder.rootView = convertView;
                holder.name = (TextView) convertView.findViewById(R.id.unitItemName);
                holder.baseImage = (ImageView) convertView.findViewById(R.id.unitItemValueImage);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.unitItemIcon);
                holder.lowBatteryView = (ImageView) convertView.findViewById(R.id.unitItemTimer);
                holder.tamperedView = (ImageView) convertView.findViewById(R.id.unitItemLock);
                holder.alarmCountTextView = (TextView) convertView.findViewById(R.id.unitItemAlarmCount);
                convertView.setTag(holder);
                convertView.setOnDragListener(this);
            } else {
                convertView.setVisibility(VISIBLE);
                holder = (UnitItemViewHolder) convertView.getTag();
            }

            UnitItem item = itemsList.elementAt(position);

            // A null entry leaves the cell showing whatever it last displayed.
            if (item == null) {
                return convertView;
            }

            holder.update(item);

            return convertView;
        }

        public void setEditState(boolean editState) {
            mEditState = editState;
            notifyDataSetChanged();
        }

        /**
         * Remembers the unitId and type of the item last bound, so toUnitItem can find that item
         * again through Globals.getUnitItem.
         */
        public class UnitItemViewHolder {
            TextView alarmCountTextView;
            TextView name;
            ImageView baseImage;
            ImageView iconImage;

            ImageView lowBatteryView;
            ImageView tamperedView;

            View rootView;

            int unitId;
            int type;

            public UnitItem toUnitItem() {
                return Globals.getUnitItem(unitId, type);
            }

            /**
             * Picks the cell's look. Outside edit mode, a value of 0 shows switch_on or switch_off
             * by whether the alarm system reports the sensor active, and a nonzero value shows
             * switch_red with the value as a count, so value 3 shows red with "3". In edit mode,
             * every cell shows switch_edit_red except the item being dragged, which shows
             * switch_on.
             */
            public void update(UnitItem item) {
                AlarmSystem alarmSystem = Globals.cuData.getAlarmSystem();

                // Saved before drawing so that toUnitItem, used by drag code, resolves to this
                // item.
                unitId = item.unitId;
                type = item.type;
                Bitmap onIcon = Globals.getImageBySwitchType(mContext, item, true);
                Bitmap offIcon = Globals.getImageBySwitchType(mContext, item, false);

                name.setText(item.name);
                if (mEditState == false) {
                    baseImage.setBackground(null);

                    if (item.value == 0) {
                        alarmCountTextView.setText("");
                        if (alarmSystem.isSensorActive(unitId, type)) {
                            baseImage.setImageResource(R.drawable.switch_on);
                            if (onIcon != null) {
                                iconImage.setImageBitmap(onIcon);
                            }
                        } else {
                            baseImage.setImageResource(R.drawable.switch_off);
                            if (offIcon != null) {
                                iconImage.setImageBitmap(offIcon);
                            }
                        }
                    } else {
                        baseImage.setImageResource(R.drawable.switch_red);
                        if (onIcon != null) {
                            iconImage.setImageBitmap(onIcon);
                        }
                        alarmCountTextView.setText("" + item.value);
                    }

                } else {
                    baseImage.setImageResource(R.drawable.switch_edit_red);
                    if (offIcon != null) {
                        iconImage.setImageBitmap(offIcon);
                    }
                    if(Globals.draggedItem!= null) {
                        if (Globals.draggedItem.unitItem == item) {
                            baseImage.setImageResource(R.drawable.switch_on);
                        } else {
                            baseImage.setBackground(null);
                        }
                    }
                    else{
                        baseImage.setBackground(null);
                    }
                }

                lowBatteryView.setVisibility(item.isLowBattery() ? View.VISIBLE : View.GONE);
                tamperedView.setVisibility(item.isTampered() ? View.VISIBLE : View.GONE);

                // Dynamic coloring applies only to cells whose value is 0, so the red alarm state
                // keeps its own colors.
                if (item.value == 0) {
                    Globals.dynamicColor(baseImage);
                }
            }
        }

        /**
         * Cell-level drag handling, which reorders items by inserting the dragged one at the
         * hovered cell's position.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if( event.getAction() == DragEvent.ACTION_DRAG_LOCATION){
                return true;
            }
            int action = event.getAction();
            OrLogger.debug("[InZoneDrag] Zone:" + zone.name + ", Event: " + action);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                // Returning true for start and end keeps the cell subscribed for the other drag
                // events.
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    pushUnitToEnd.removeCallbacks(pushUnitToEndRunnable);

                    // get a reference to the new grid view parent
                    GridView newlocation = (GridView) v.getParent();

                    ItemsListAdapter itemsListAdapter = (ItemsListAdapter) newlocation.getAdapter();
                    ItemsListAdapter originLocationListAdapter = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();
                    List itemsList = itemsListAdapter.itemsList;
					 // If the origin list no longer holds the item because an earlier enter
					 // already moved it, the item is taken out of the target list instead, so
					 // re-inserting it does not create a copy.
					 List originItemsList = (originLocationListAdapter.itemsList
							.contains(Globals.draggedItem.unitItem)) ? originLocationListAdapter.itemsList
							: itemsListAdapter.itemsList;

                    // find where to insert the drag object
                    ItemsListAdapter.UnitItemViewHolder unitViewHolder = (ItemsListAdapter.UnitItemViewHolder) v.getTag();
                    UnitItem unitItem = unitViewHolder.toUnitItem();
                    // The position is taken before removal. Dragging A over C in [A,B,C] gives pos
                    // 2; removing A leaves [B,C], and adding at 2 gives [B,C,A]. Dragging D from
                    // another zone over B gives pos 1 and [A,D,B,C]. A pos of -1 appends the item.
                    int pos = itemsList.indexOf(unitItem);
                    originItemsList.remove(Globals.draggedItem.unitItem);

                    // insert the drag object
                    if (pos < 0){
                        itemsList.add(Globals.draggedItem.unitItem);
					}
                    else{
                        itemsList.add(pos, Globals.draggedItem.unitItem);
					}
                    originLocationListAdapter.notifyDataSetChanged();
					itemsListAdapter.notifyDataSetChanged();

                    OrLogger.debug("itemsGridViewITEM : ACTION_DRAG_ENTERED");
                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    // The grid being left becomes the origin. The push posted below moves the item
                    // to the end of this list after 100 ms unless an enter event cancels it first.
                    Globals.draggedItem.originZone = (GridView) v.getParent();

                    OrLogger.debug("itemsGridView ITEM : ACTION_DRAG_EXITED");

					pushUnitToEnd.postDelayed(pushUnitToEndRunnable,100);
                    break;
                case DragEvent.ACTION_DROP:

                    // Same decision as the zone-level drop, but the destination grid is found
                    // through the cell holder's root view instead of the zone.
                    if(isTwoWayZone || Globals.draggedItem.unitItem.zoneName.equals("Two Way Zone")){
                        onUnitItemDropListener.onDismiss();
					}
					 else {
						ItemsListAdapter.UnitItemViewHolder unitItemViewHolder = (ItemsListAdapter.UnitItemViewHolder) v.getTag();
						GridView gridView = (GridView) ( unitItemViewHolder.rootView.getParent());
						Globals.draggedItem.unitItem.zoneName = gridView.getTag(R.string.ZONE_NAME).toString();
						int index = ((ItemsListAdapter) gridView.getAdapter())
								.itemsList.indexOf(Globals.draggedItem.unitItem);
						onUnitItemDropListener.onDrop(Globals.draggedItem.unitItem,index);


					}

                    return true;
            }
            // ENTERED and EXITED break out of the switch and return false.
            return false;
        }
    }

    /**
     * The item travels to EditItemActivity through the app's switchForAction field, not through
     * intent extras.
     */
    private void openEditItem(UnitItem item) {
        NorriZoApp.app.switchForAction = item;
        Intent intent = new Intent(context, EditItemActivity.class);
        NorriZoApp.app.startActivityIntent(context, intent);
    }

    /**
     * Hides the keyboard opened for the rename field, if that field exists.
     */
    public void removeKeyboard() {
        if( writeZoneHeaderHolder != null &&  writeZoneHeaderHolder.zoneNameEditText != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(writeZoneHeaderHolder.zoneNameEditText.getWindowToken(), 0);
        }

    }

    /**
     * Switches between the rename header (true) and the edit header (false), refreshing whichever
     * one is shown.
     */
    private void setWriteFlag(boolean writeFlag) {
        if (writeFlag) {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Write.ordinal());
            writeZoneHeaderHolder.update();
        } else {
            zoneHeaderFlipper.setDisplayedChild(HeaderTypes.Edit.ordinal());
            editZoneHeaderHolder.update();
        }
    }

    /**
     * A tap does nothing without Operate permission or while any zone is being renamed; in edit
     * mode it opens the item editor. Otherwise the item's configured type either fills in a new
     * state for a direct operation or opens a dialog. Any exception is logged and the tap is
     * dropped.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        try {
            Log.d("comm","onItemClick");
            if (!UserAccessManager.verifyRequiredPermissions(permission, ZonePermissionType.Operate)) {
                return;
            }
            if (zonesListAdapter.getWriteState()) {
                return;
            }

            final UnitItem item = (UnitItem) itemsListAdapter.getItem(position);
            if (itemsListAdapter.mEditState) {
                openEditItem(item);
                return;
            }

            UnitItemOperation operation = new UnitItemOperation();
            operation.unitId = item.unitId;
            operation.type = item.type;

            switch (item.getConfiguredType()) {
                case SWITCH:
                case TWO_WAY:
                case LOCK_SCENARIO:
                case TIMED_SWITCH:
                    // Toggles between off and full: a value of 100 (or any value above 0) sends 0,
                    // and 0 sends 100.
                    operation.newState = (item.value > 0) ? 0 : 100;
                    break;

                case LOGIC:
                    // A LOGIC item is always sent 100, whatever its current value.
                    operation.newState = 100;
                    break;

                case DIMMER:
                    DialogHelper.getInstance().showDimmerDialog(context, item, true);
                    break;

                case BOILER_TIMED:
                    // The current status is fetched first. The timer dialog opens even when that
                    // fails, showing the item's previous value.
                    CuInterface.getUnitStatus(item, new CuResponseHandler() {
                        @Override
                        public void onReceive(Object response, boolean error) {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (error == false) {
                                        SingleEuStatus euStatus = (SingleEuStatus) response;
                                        item.value = euStatus.value;
                                    }

                                    DialogHelper.getInstance().showTimerDelayDialog(context, item, true);
                                }
                            });
                        }
                    });
                    break;

                case SHUTTER:
                    operation.newState = (item.value > 0) ? 0 : 100;
                    DialogHelper.getInstance().showShutterDialog(context, item, true);
                    break;
                case LOUVERED_SHUTTER:
                    DialogHelper.getInstance().showLouveredShutterDialog(context, item);
                    break;
                case SOMFY:
                    DialogHelper.getInstance().showSomfyInteractiveDialog(context, item, true, false);
                    break;

                case THERMOSTAT:
                    // After the thermostat dialog's callback, a full status fetch runs and the
                    // home screen refreshes if MainActivity is in front.
                    DialogHelper.getInstance().showThermostatDialog(context, item, true, item1 -> CuInterface.getAll((euStatus, error) -> {
                        final Activity currentActivity = NorriZoApp.app.getCurrentActivity();
                        if(currentActivity instanceof MainActivity) {
                            ((MainActivity)currentActivity).refreshHome();
                        }
                    })).show();

                    break;
                case IR_DEVICE: {
                    DialogHelper.getInstance().showIRDeviceDialog(context, item, true, false);
                }
            }

            // Only the types that this check does not exclude get an immediate operation: the
            // switch-like types and LOGIC in the switch above, plus any type the switch does not
            // list. The item's value is set at once and the cell is redrawn before the request is
            // sent, and the reply is ignored.
            if (item.getConfiguredType() != EndUnitType.ConfiguredType.DIMMER && item.getConfiguredType() != EndUnitType.ConfiguredType.SHUTTER &&
                    item.getConfiguredType() != EndUnitType.ConfiguredType.LOUVERED_SHUTTER && item.getConfiguredType() != EndUnitType.ConfiguredType.SOMFY &&
                    item.getConfiguredType() != EndUnitType.ConfiguredType.THERMOSTAT && item.getConfiguredType() != EndUnitType.ConfiguredType.BOILER_TIMED &&
                    item.getConfiguredType() != EndUnitType.ConfiguredType.IR_DEVICE) {
                item.value = operation.newState;

                // The clicked cell's holder, if present, redraws it at once with the new value.
                ItemsListAdapter.UnitItemViewHolder tag = (ItemsListAdapter.UnitItemViewHolder) view.getTag();
                if (tag != null) {
                    tag.update(item);
                }

                CuInterface.performUnitOperation(operation, new CuResponseHandler() {
                    @Override
                    public void onReceive(Object response, boolean error) {
                    }
                });
            }
        } catch (Exception exception) {
            OrLogger.exception(exception);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning true consumes the long press even when it is refused.
        if (!UserAccessManager.verifyRequiredPermissions(permission, ZonePermissionType.Timers)) {
                return true;
        }

        try {
            if (zonesListAdapter.getWriteState()) {
                return true;
            }

            UnitItem item = (UnitItem) itemsListAdapter.getItem(position);
            // Outside edit mode, a long press opens the item editor. In edit mode it starts a
            // drag, unless no drop listener is set or this is the two-way zone.
            if (itemsListAdapter.mEditState == false) {
                openEditItem(item);
            } else {
                if (onUnitItemDropListener != null && !isTwoWayZone) {
                       startDragUnitItemView(view);
                }
            }
        } catch (Exception exception) {
            OrLogger.exception(exception);
        }

        return true;
    }

    /**
     * Vibrates for 100 ms and starts a platform drag with the cell as its shadow and local state,
     * then records the dragged item and its grid in Globals.draggedItem. Both drag handlers ignore
     * ACTION_DRAG_STARTED, so assigning draggedItem after startDrag is early enough for the enter,
     * exit and drop events that read it.
     */
    private void startDragUnitItemView(View viewItem) {

        ItemsListAdapter.UnitItemViewHolder unitItemViewHolder = (ItemsListAdapter.UnitItemViewHolder)viewItem.getTag();
        String text = unitItemViewHolder.name.getText().toString();

        Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(100);

        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewItem);
        ClipData data = ClipData.newPlainText("DragData", text);
        viewItem.startDrag(data, shadowBuilder, viewItem, 0);
        ItemsListAdapter.UnitItemViewHolder itemViewHolder = ((ItemsListAdapter.UnitItemViewHolder)viewItem.getTag());
        UnitItem unitItem = itemViewHolder.toUnitItem();
        GridView originZone  = (GridView)(viewItem.getParent());
        Globals.draggedItem = new DraggedItem(originZone, unitItem);
    }

    /**
     * Runs 100 ms after a cell's exit unless an enter cancels it, moving the dragged item to the
     * end of its origin grid; for example, [A,D,B,C] with D dragged off becomes [A,B,C,D].
     */
    private static class PushUnitToEndRunnable implements Runnable
    {


        @Override
        public void run()
        {
            OrLogger.debug("[ZoneDrag] PushUnitToEndRunnable");
            ItemsListAdapter originLocationListAdapter = (ItemsListAdapter) Globals.draggedItem.originZone.getAdapter();
            originLocationListAdapter.itemsList.remove(Globals.draggedItem.unitItem);
            originLocationListAdapter.itemsList.add(Globals.draggedItem.unitItem);
            originLocationListAdapter.notifyDataSetChanged();
        }
    }

  }
