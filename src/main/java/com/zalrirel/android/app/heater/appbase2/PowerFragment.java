package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.base.app.PresenterFragment;
import com.zalrirel.android.app.heater.appbase2.widget.GuideView;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists connected heaters with a shared power seek bar and a master on/off switch.
 * Device events are forwarded to the two controllers, which are created on the first onStart and
 * reused afterwards.
 */
public class PowerFragment extends PresenterFragment {
    /** Controller to handle 'Select All' and display list of selected devices.*/
    private SelectAllController selectAllController;

    /** Controller of the master on / off switch. */
    private MasterSwitchController masterSwitchController;

    @Override
    public void onDeviceAdded(DeviceEngine engine) {

    }

    /**
     * Forwards the update to {@link SelectAllController} and {@link MasterSwitchController}.
     */
    @Override
    public void onDeviceUpdated(DeviceEngine engine, int what, Object value) {
        // Both controllers are created in onStart, so any event that arrives before the first
        // onStart would hit a null field here.
        selectAllController.onDeviceUpdated(engine, what, value);
        masterSwitchController.onDeviceUpdated(engine, what, value);
    }

    /**
     * Forwards the removal to {@link SelectAllController} and {@link MasterSwitchController}.
     */
    @Override
    public void onDeviceDeleted(DeviceEngine engine) {
        selectAllController.onDeviceDeleted(engine);
        masterSwitchController.onDeviceDeleted(engine);
    }

    /**
     * Returns the log tag for the fragment.
     */
    @Override
    protected String getLogTag() {
        return "FragmentPower";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_power, container, false);
    }


    @Override
    public void onStart(){
        super.onStart();

        // The controllers hold views found through the activity, so they can only be built once
        // the layout is attached. Later starts reuse them and just clear their contents, so device
        // keys and listeners survive.
        if(selectAllController == null) {
            // initializes the controllers of the views.
            selectAllController = new SelectAllController(getActivity(), getFragmentManager());
            masterSwitchController = new MasterSwitchController(getActivity());
            masterSwitchController.setListener(selectAllController);
        } else {
            // After a restart the list and seek bar are emptied. Heaters come back only through
            // new state events with state 3.
            selectAllController.clearAll();
            masterSwitchController.reset();
        }
    }

    /**
     * Keeps the seek bar and the device list in sync and handles the 'Select All' button.
     */
    private static class SelectAllController
            implements View.OnClickListener, DeviceManager.DeviceListener {

        /**
         * Interface definition for a callback to be invoked when an item in a seek bar
         * or a list item is selected.
         */
        private interface SelectionListener {
            void onItemSelected(int position);
        }

        /**
         * Forwards the seek bar changes to the heaters.
         */
        private class SeekBarController
                implements GuideView.GuideListener, SelectionListener {
            private SelectionListener listener;
            /**
             * Keyed by the device key from nextKey, not by list position.
             */
            private SparseArray<HeaterDevice> heaterMap = new SparseArray<>();
            private GuideView seekBar;

            public SeekBarController(Activity activity) {
                seekBar = (GuideView) activity.findViewById(R.id.seekbar);
                seekBar.setListener(this);
            }

            public void selectAll(){
                seekBar.selectAll();
            }

            /** Removes a device from the map. */
            public void removeHeater(int key) {
                int index = heaterMap.indexOfKey(key);
                if(index >= 0) {
                    // Called before the entry is removed, so the seek bar still sees the thumb for
                    // this key.
                    seekBar.removeThumb(key);
                    heaterMap.remove(key);
                }
            }

            /**
             * Applies the value as power to the device of the key,
             * or to all devices when the key is -100.
             */
            @Override
            public void onProgressChanged(int position, int value) {
                // Here -100 means the value applies to every heater in the map. Any other position
                // must be a key that is present, otherwise get returns null and the call throws.
                if(position != -100) {
                    heaterMap.get(position).setPower(value);
                } else {
                    for(int i = 0; i < heaterMap.size(); i++) {
                        heaterMap.valueAt(i).setPower(value);
                    }
                }
            }

            /** Adds a device to the map. */
            public void addHeater(int key, HeaterDevice heater) {
                heaterMap.put(key, heater);
                // A second put with the same key replaces the heater, but addThumb throws for a
                // key that already has a thumb.
                seekBar.addThumb(key, heater.getPower());
            }

            public void setListener(SelectionListener listener) {
                this.listener = listener;
            }

            public void deselectAll() {
                seekBar.deselectAll();
            }

            /** Shows the current power of the device. */
            public void updateHeater(int key) {
                HeaterDevice heater = heaterMap.get(key);
                if(heater != null) {
                    seekBar.setThumbProgress(key, heater.getPower());
                }
            }

            /** Removes all the devices from the seek bar. */
            public void clearAll() {
                // Clears the seek bar before the map is emptied, which is the reverse of
                // the order used in removeHeater.
                seekBar.removeAllThumbs();
                heaterMap.clear();
            }

            @Override
            public void onItemSelected(int index) {
                seekBar.selectThumb(index);
            }

            /**
             * Passes the selected thumb's key to the listener.
             */
            @Override
            public void onThumbSelected(int index) {
                if(listener != null) {
                    listener.onItemSelected(index);
                }
            }
        }

        /** Fills the list items with the device information. */
        private class PowerListController
                implements AdapterView.OnItemClickListener, SelectionListener {
            private SelectionListener listener;
            /**
             * Entries stay sorted by key, so the list position is the index in this array and the
             * item id is the key.
             */
            private SparseArray<HeaterDevice> heaters = new SparseArray<>();
            private ListView listView;
            private PowerListAdapter adapter;
            private boolean supportSwing;
            private boolean supportBtSpeaker;
            private final FragmentManager fragmentManager;

            public PowerListController(Activity activity, FragmentManager fragmentManager) {

                listView = (ListView) activity.findViewById(R.id.power_list);
                listView.setEmptyView(activity.findViewById(R.id.power_list_empty_view));

                adapter = new PowerListAdapter(activity);
                listView.setAdapter(adapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setOnItemClickListener(this);

                supportSwing = activity.getResources().getBoolean(R.bool.support_swing_ui);
                supportBtSpeaker = activity.getResources().getBoolean(R.bool.support_bt_speaker_ui);

                this.fragmentManager = fragmentManager;
            }

            /**
             * it uncheck other items and only check certain item.
             */
            private void checkItem(int position) {
                // Only clears items that are currently checked, then leaves exactly one item
                // checked.
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                // clear the checked state of all items.
                for(int i = 0; i < listView.getCount(); i++) {
                    if(checkedItems.get(i)) {
                        listView.setItemChecked(i, false);
                    }
                }

                // check the 'position' item.
                listView.setItemChecked(position, true);
                // reflect current state to the screen.
                listView.setSelection(position);
            }
            /**Update the status of the device.*/
            public void refresh() {
                adapter.notifyDataSetChanged();
            }

            /**Removing a device from the list*/
            public void removeItem(int key) {
                if(heaters.indexOfKey(key) >= 0) {
                    // The index has to be read before removal. After remove, every later position
                    // shifts down by one, and so does the checked state of those positions.
                    int index = heaters.indexOfKey(key);
                    // clear list item check state.
                    listView.setItemChecked(index, false);
                    // update adapter.
                    heaters.remove(key);
                    for(int i = index; i <= heaters.size(); i++) {
                        listView.setItemChecked(i, listView.isItemChecked(i + 1));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            /**It allows adding a device to the list*/
            public void addItem(int key, HeaterDevice heater) {
                heaters.put(key, heater);
                adapter.notifyDataSetChanged();
            }

            public void setListener(SelectionListener listener) {
                this.listener = listener;
            }

            /**This re-renders the information of every device in the list.*/
            public void redraw() {
                adapter.notifyDataSetChanged();
            }

            public void notifyUpdate() {
                adapter.notifyDataSetChanged();
            }

            /** Checks the list item of the key. */
            @Override
            public void onItemSelected(int key) {
                // If the key is absent, indexOfKey is negative and that negative position is
                // passed on to the ListView.
                checkItem(heaters.indexOfKey(key));
            }

            /** Select all devices from the list */
            public void checkAll() {
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
            }

            /** Set unselected all devices from the list */
            public void uncheckAll() {
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, false);
                }
            }

            /** Make it ready for re-use the list */
            public void clearAll() {
                uncheckAll();
                heaters.clear();
                adapter.notifyDataSetChanged();
            }

            /**
             * Triggers an event based on the user's selection of the list
             * @param id key of the device
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // when a single item is selected, deselect all devices.
                deselectAll();
                // make selected item is only on set.
                checkItem(position);
                // notify selected to his listener.
                if(listener != null) {
                    // The id is the device key from getItemId, so the seek bar receives a key
                    // rather than a list position.
                    listener.onItemSelected((int) id);
                }
            }


            private class PowerListAdapter
                    extends BaseAdapter {
                private final Activity activity;
                private LayoutInflater inflater;

                public PowerListAdapter(Activity activity) {
                    this.activity = activity;
                    inflater = (LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public int getCount() {
                    return heaters.size();
                }

                @Override
                public Object getItem(int position) {
                    return heaters.valueAt(position);
                }

                /**
                 * Returns the key of the device at the position.
                 */
                @Override
                public long getItemId(int position) {
                    return heaters.keyAt(position);
                }

                /**
                 * Fills up the views of the list item.
                 * @param position position of the item
                 * @param view the previous view of the item
                 * @param parent owner of the item
                 */
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    // A new view is inflated on every call and the recycled view is never reused.
                    // This keeps things right when the layout differs from row to row.
                    HeaterDevice heater =
                            (HeaterDevice) heaters.valueAt(position);
                    boolean hasBtSpeaker;
                    boolean btSpeakerOn;
                    AbstractW31xDevice device;
                    // only Heater2 devices carry the channel list.
                    if(heater instanceof Heater2Device) {
                        device = ((Heater2Device) heater).getConnection();
                        hasBtSpeaker = device.getLight();
                        btSpeakerOn = false;
                        for(AbstractDeviceController.Channel channel : device.getChannelList()) {
                            if(channel instanceof AbstractW31xDevice.FixedNode) {
                                // channel 1 is the BT speaker.
                                if(channel.getIndex() == 1) {
                                    // If there are several fixed nodes, the last one with index 1
                                    // decides the state. With none, the speaker shows as off.
                                    btSpeakerOn = ((AbstractW31xDevice.FixedNode) channel).isActive();
                                }
                            }
                        }
                    } else {
                        device = null;
                        hasBtSpeaker = false;
                        btSpeakerOn = false;
                    }

                    int resId = R.layout.list_item_power;
                    // The swing and music layout is chosen whenever the BT speaker UI is enabled,
                    // even for devices that are not Heater2.
                    if((device != null && supportSwing && device.getMode())
                            || supportBtSpeaker) {
                        resId = R.layout.list_item_power_with_swing_music;
                    }

                    View itemView = inflater.inflate(resId, parent, false);
                    // set default item color.
                    itemView.setBackgroundColor(Color.TRANSPARENT);

                    // if this item is selected, change item bg color.
                    if(listView.getCheckedItemPositions().get(position)) {
                        itemView.setBackgroundColor(activity.getResources().getColor(
                                R.color.power_device_list_selected_bg));
                    }
                    final int key = heaters.keyAt(position);
                    TextView displayId = (TextView) itemView
                            .findViewById(R.id.display_id);
                    TextView nameView = (TextView) itemView.findViewById(R.id.name);
                    TextView powerView = (TextView) itemView.findViewById(R.id.power);

                    displayId.setText(itemView.getContext().getString(R.string.int_value, key));

                    nameView.setText(heater.getDeviceName());
                    powerView.setText(itemView.getContext().getString(R.string.int_value, heater.getPower()));

                    ImageView btnMusic = (ImageView) itemView.findViewById(R.id.btn_music);

                    if (supportSwing && heater.isSwingSupported()){
                        ImageView swingView = (ImageView) itemView.findViewById(R.id.swing);
                        swingView.setVisibility(View.VISIBLE);
                        LevelListDrawable swingDrawable = (LevelListDrawable) swingView.getDrawable();
                        // Swing level 0 is shown whenever power is 0, whatever the swing flag
                        // says. Levels 1 and 2 are used only while the heater is powered.
                        if(heater.getPower() == 0){ // heater power is in OFF state
                            swingDrawable.setLevel(0); // swing OFF state
                        } else {
                            if(heater.isSwingOn()){ // heater power is in ON state
                                swingDrawable.setLevel(2); // swing on
                            } else {
                                swingDrawable.setLevel(1); // swing off
                            }
                        }
                        swingView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swing can only be toggled while the heater has power. Otherwise
                                // a toast is shown instead.
                                if(heater.getPower() == 0){ // heater power is in OFF state
                                    AndroidUtils.showToast(v.getContext(), R.string.power_heater_on_first);
                                }else{ // heater power is in ON state
                                    heater.toggleSwing(!heater.isSwingOn());
                                }
                            }
                        });
                    } else if(supportSwing && !heater.isSwingSupported()) {
                        ImageView swingView = (ImageView) itemView.findViewById(R.id.swing);
                        if(swingView != null) {
                            swingView.setVisibility(View.INVISIBLE);
                        }
                    } else if(!supportSwing){
                        ImageView swingView = (ImageView) itemView.findViewById(R.id.swing);
                        if(swingView != null) {
                            swingView.setVisibility(View.GONE);
                        }
                    }

                    if(supportBtSpeaker) {
                        if(hasBtSpeaker) {
                            btnMusic.setVisibility(View.VISIBLE);
                            btnMusic.setImageResource(btSpeakerOn
                                    ? R.drawable.bt_speaker_switch_indicator_on_ic
                                    : R.drawable.bt_speaker_switch_indicator_off_ic);

                            btnMusic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final SpeakerSettingDialog dialog = new SpeakerSettingDialog();

                                    // create argument.
                                    Bundle arg = new Bundle();
                                    arg.putString("key.device.address", heater.getAddress());
                                    dialog.setArguments(arg);
                                    dialog.show(fragmentManager, "DialogMusicSetting");
                                }
                            });
                        } else {
                            btnMusic.setVisibility(View.INVISIBLE);
                        }
                    }
                    return itemView;
                }

            }
        }

        /** Controls 'Select All' Image button. */
        private View selectAllView;

        private final boolean changeSelectAllImage;

        /** Controls the seek bar. */
        private SeekBarController seekBarController;

        /** Lists the devices. */
        private PowerListController powerListController;

        /** Use to determine the key of the seekBar and list. */
        private int nextKey = 1;

        /** Judgement variable for the selection of the devices */
        private boolean allSelected;

        /** Addresses of the devices by their keys. */
        private SparseArray<String> deviceAddresses = new SparseArray<>();

        /**
         * Initializes internal controllers
         * @param activity Activity
         * @param fragmentManager fragment manager
         */
        public SelectAllController(Activity activity, FragmentManager fragmentManager) {
            seekBarController = new SeekBarController(activity);
            powerListController = new PowerListController(activity, fragmentManager);

            // register ways to communicate between among controllers.
            seekBarController.setListener(powerListController);
            powerListController.setListener(seekBarController);

            selectAllView = activity.findViewById(R.id.select_all);
            selectAllView.setOnClickListener(this);
            changeSelectAllImage = activity.getResources().getBoolean(R.bool.need_change_select_all_image);

        }

        private int indexOfAddress(String address) {
            for (int i = 0; i < deviceAddresses.size(); i++) {
                // Linear scan by address. Returns an index into deviceAddresses, not a key.
                if (deviceAddresses.valueAt(i).equals(address)) {
                    return i;
                }
            }
            return -1;
        }

        private void syncDevice(DeviceEngine engine) {
            int index = indexOfAddress(engine.getAddress());
            // found given device on the list.
            if(index >= 0) {
                // The address mapping itself is kept, so a device that reconnects gets the same
                // key.
                final int key = deviceAddresses.keyAt(index);

                // remove device from the seek bar and the list.
                seekBarController.removeHeater(key);
                powerListController.removeItem(key);
            }

            // Once the last device is gone, select-all is cleared so the next click starts from
            // unselected.
            if(powerListController.heaters.size() == 0 && allSelected) {
                deselectAll();
            }
        }

        /**
         * Deselects all seek bar and all list views.
         */
        public void deselectAll() {
            if(allSelected) {
                seekBarController.deselectAll();
                powerListController.uncheckAll();
                // Only runs while allSelected is true, so this always sets it back to false.
                allSelected = !allSelected;
            }
        }

        @Override
        public void onDeviceAdded(DeviceEngine engine) {

        }

        /**
         * Updates the seek bar and the list for the event of the device.
         */
        @Override
        public void onDeviceUpdated(DeviceEngine engine, int what, Object value) {

            HeaterDevice heater = (HeaterDevice) engine;

            switch(what) {
                case 10003: { // name changed
                    final int index = indexOfAddress(heater.getAddress());
                    if(index >= 0) {
                        powerListController.redraw();
                    }
                }
                break;

                case 10706: {
                    powerListController.notifyUpdate();
                }
                break;

                case 10000: { // state changed
                    // State 3 adds or re-adds the heater unless it is in standard mode. Any other
                    // state removes it from the views.
                    if(heater.getState() == 3) {

                        if(!Heater3Device.isStandardMode(heater)) {
                            int index = indexOfAddress(heater.getAddress());
                            int key;
                            if(index < 0) {
                                key = nextKey++;
                                deviceAddresses.put(key, heater.getAddress());
                            } else {
                                key = deviceAddresses.keyAt(index);
                            }
                            seekBarController.addHeater(key, heater);
                            powerListController.addItem(key, heater);
                        }

                    } else {
                        syncDevice(engine);
                    }
                }
                break;

                case 10701: { // power changed
                    final int index = indexOfAddress(heater.getAddress());
                    if(index >= 0) {
                        int key = deviceAddresses.keyAt(index);
                        seekBarController.updateHeater(key);
                        powerListController.refresh();
                    }
                }
                break;


            }

        }

        /**
         * Removes all devices from the seek bar and the list.
         */
        public void clearAll() {
            seekBarController.clearAll();
            powerListController.clearAll();
        }

        @Override
        public void onDeviceDeleted(DeviceEngine engine) {
            syncDevice(engine);
        }

        /**
         * 'Select All' button event.
         * @see MasterSwitchController
         */
        @Override
        public void onClick(View view) {
            if(powerListController.heaters.size() > 0) {
                // Toggles select-all. With an empty list, clicks are ignored and the flag is left
                // unchanged.
                if(allSelected) {
                    if(changeSelectAllImage && selectAllView instanceof ImageView) {
                        ((ImageView) selectAllView).setImageResource(R.drawable.power_select_all_ic);
                    }
                    seekBarController.deselectAll();
                    powerListController.uncheckAll();
                } else {
                    if(changeSelectAllImage && selectAllView instanceof ImageView) {
                        ((ImageView) selectAllView).setImageResource(R.drawable.power_select_all_selected_ic);
                    }
                    seekBarController.selectAll();
                    powerListController.checkAll();
                }
                // This flips the flag even when deselectAll has already cleared it elsewhere, so
                // the button image can lag behind the flag.
                allSelected = !allSelected;
            }
        }
    }

    /**
     * Controls the master switch that turns all heaters on or off.
     */
    private static class MasterSwitchController
            implements View.OnClickListener, DeviceManager.DeviceListener {
        /**
         * Heaters that are off.
         */
        private List<HeaterDevice> idleDevices = new ArrayList<>();
        /**
         * Heaters that are on.
         */
        private List<HeaterDevice> activeDevices = new ArrayList<>();

        private SelectAllController listener;

        private ImageView masterSwitchView;

        // 0: some heaters are on, 1: all heaters are off, 2: no heaters.
        private int state = 2;

        public MasterSwitchController(Activity activity) {
            masterSwitchView = (ImageView) activity.findViewById(R.id.master_switch);
            masterSwitchView.setOnClickListener(this);
        }

        private void setState(int state) {
            AppLog.logDebug("MasterSwitchController", "setState(" + state + ")");
            this.state = state;

            switch(this.state) {
                case 0:
                    masterSwitchView.setImageResource(R.drawable.power_master_switch_on_ic);
                    break;

                case 1:
                case 2:
                    masterSwitchView.setImageResource(R.drawable.power_master_switch_off_ic);
                    break;

                default:
            }
        }

        public void reset() {
            setState(2);
        }

        @Override
        public void onDeviceAdded(DeviceEngine engine) {

        }

        @Override
        public void onDeviceUpdated(DeviceEngine engine, int what, Object value) {
            AppLog.logDebug("MasterSwitchController", "onHeaterUpdated(" + engine + ", " + what + ", " + value + ")");

            HeaterDevice heater = (HeaterDevice) engine;
            switch(what){
                case 10701: // power changed
                    if(heater.getPower() == 0) {
                        // heater is on idle state.
                        if(activeDevices.contains(heater)) {
                            activeDevices.remove(heater);
                        }

                        if(!idleDevices.contains(heater)) {
                            idleDevices.add(heater);
                        }
                    } else {

                        if(idleDevices.contains(heater)) {
                            idleDevices.remove(heater);
                        }

                        if(!activeDevices.contains(heater)) {
                            activeDevices.add(heater);
                        }
                    }
                    break;

                case 10000: // state changed
                    if(heater.getState() != 3) {
                        activeDevices.remove(heater);
                        idleDevices.remove(heater);
                    } else {
                        // As in the power case, a repeated state-3 event adds the heater once.
                        if(heater.getPower() > 0) {
                            if(!activeDevices.contains(heater)) {
                                activeDevices.add(heater);
                            }
                        } else {
                            if(!idleDevices.contains(heater)) {
                                idleDevices.add(heater);
                            }
                        }
                    }
                    break;
            }

            updateState();
        }

        /**
         * Priority runs active, then idle, then none. For example, one heater on and two off
         * gives state 0.
         */
        private void updateState() {
            setState(activeDevices.size() > 0 ? 0 : idleDevices.size() > 0 ? 1 : 2);
        }

        public void setListener(SelectAllController listener) {
            this.listener = listener;
        }

        @Override
        public void onDeviceDeleted(DeviceEngine engine) {
            // A deleted heater sends no further state event, so it leaves the lists here.
            activeDevices.remove(engine);
            idleDevices.remove(engine);
            updateState();
        }

        /**
         * Turns the active heaters off, or the idle heaters on.
         */
        @Override
        public void onClick(View view) {
            // Select-all is cleared first so the highlight does not stay on after a bulk change.
            if(listener != null) {
                listener.deselectAll();
            }

            switch(this.state) {
                case 0: {
                    // Power updates may change activeDevices while it is being iterated, if they
                    // arrive synchronously.
                    for(HeaterDevice heater : activeDevices) {
                        heater.setPower(0);
                    }
                }
                break;

                case 1: {
                    for(HeaterDevice heater : idleDevices) {
                        // Idle heaters are switched on at power 100.
                        heater.setPower(100);
                    }
                }
                break;
            }
        }
    }
}
