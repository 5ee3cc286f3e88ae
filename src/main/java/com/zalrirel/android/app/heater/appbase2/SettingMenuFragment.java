/*
 * Builds the settings list and opens the screen for whichever entry is tapped. Several entries are
 * shown only when a boolean resource allows them. The recover-security-level entry appears only
 * while PasswordPreferences reports reduced security. The menuItems list is read directly by
 * MenuAdapter and is rebuilt on every onStart and whenever the "key.reduce_security_level"
 * preference changes; the preference listener is only registered between onStart and onStop. A tap
 * is dispatched by the entry's title resource, and most entries replace the settings container
 * with another fragment, adding it to the back stack under this fragment's log tag so Back returns
 * here.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.FeedbackMenuFragment;
import com.zalrirel.android.app.base.app.LoggingFragment;
import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class SettingMenuFragment extends LoggingFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created again on every buildMenuItems call. Because onListItemClick removes it from
     * menuItems by reference, the field must hold the same instance that was added to the list.
     */
    private MenuItem2 recoverSecurityLevelItem;

    /**
     * Passes the filter to ChooseDeviceFragment under "key.filter". The callers use 0 for tilt
     * sensitivity, 1 for password and 2 for name change. The back stack entry named by getLogTag
     * lets Back return to this menu.
     */
    private void showDeviceChooser(int filter) {
        ChooseDeviceFragment fragment = new ChooseDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("key.filter", filter);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment, "FragmentChooseDevice").addToBackStack(getLogTag()).commit();
    }

    /**
     * The order of the adds is the display order. Six entries are unconditional: password, name
     * change, signal strength, firmware update, show wizard again and about. Five more depend on
     * boolean resources, and the recover entry depends on the password preference. With every flag
     * true and security reduced, the list holds 12 items.
     */
    private void buildMenuItems() {
        // Clearing first is required because this runs on every start and on each preference
        // change; without it, entries would be duplicated.
        menuItems.clear();
        menuItems.add(new MenuItem2(R.drawable.password_setting_ic, R.string.password));
        if (getActivity().getResources().getBoolean(R.bool.support_tilt_sensitivity_ui)) {
            menuItems.add(new MenuItem2(R.drawable.tilt_sensitivity_setting_ic, R.string.tilt_sensitivity));
        }
        menuItems.add(new MenuItem2(R.drawable.rename_setting_ic, R.string.name_change));
        if (getActivity().getResources().getBoolean(R.bool.support_indicator_led_ui)) {
            menuItems.add(new MenuItem2(R.drawable.indicator_setting_ic, R.string.indicator_led));
        }
        if (getActivity().getResources().getBoolean(R.bool.support_troubleshoot_ui)) {
            menuItems.add(new MenuItem2(R.drawable.guide_setting_ic, R.string.troubleshoot_guide));
        }
        menuItems.add(new MenuItem2(R.drawable.signal_setting_ic, R.string.signal_strength));
        if (getActivity().getResources().getBoolean(R.bool.support_enabling_bluetooth_via_button)) {
            menuItems.add(new MenuItem2(R.drawable.device_bluetooth_control_setting_ic, R.string.device_bluetooth_control));
        }
        menuItems.add(new MenuItem2(R.drawable.firmware_update_setting_ic, R.string.firmware_update));
        menuItems.add(new MenuItem2(R.drawable.wizard_setting_ic, R.string.show_wizard_again));
        if (getActivity().getResources().getBoolean(R.bool.support_feedback_ui)) {
            menuItems.add(new MenuItem2(R.drawable.feedback_setting_ic, R.string.feedback));
        }
        menuItems.add(new MenuItem2(R.drawable.about_setting_ic, R.string.about));
        // Created even when it is not added, so the field is never null after a build and
        // onListItemClick can remove it by identity.
        recoverSecurityLevelItem = new MenuItem2(R.drawable.recover_security_level_setting_ic, R.string.recover_security_level);
        if (PasswordPreferences.getReduceSecurityLevel(getContext())) {
            menuItems.add(recoverSecurityLevelItem);
        }
    }

    /**
     * Passes the settings container id to the feedback menu under "key.container.id", then
     * replaces the container with it as the other entries do.
     */
    private void showFeedbackMenu() {
        FeedbackMenuFragment fragment = new FeedbackMenuFragment();
        Bundle args = new Bundle();
        args.putInt("key.container.id", R.id.setting_content_container);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment, "FragmentFeedbackMenu").addToBackStack(getLogTag()).commit();
    }

    /**
     * The fragment class name comes from a string resource and is instantiated through its
     * no-argument constructor. Any failure, including a class that is not an androidx Fragment, is
     * rethrown as a RuntimeException. The class name also serves as the transaction tag.
     */
    private void showAboutFragment() {
        String className = getString(R.string.about_path);
        androidx.fragment.app.Fragment fragment;
        try {
            fragment = (androidx.fragment.app.Fragment)Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment, className).addToBackStack(getLogTag()).commit();
    }

    private void showTroubleshootGuide() {
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, new GuideFragment(), "FragmentGuide").addToBackStack(getLogTag()).commit();
    }

    private void showSignalFragment() {
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, new SignalFragment(), "FragmentSignal").addToBackStack(getLogTag()).commit();
    }

    private void showNameChange() {
        showDeviceChooser(2);
    }

    private void showPassword() {
        showDeviceChooser(1);
    }

    private void showTiltSensitivity() {
        showDeviceChooser(0);
    }

    private void showIndicatorLed() {
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, new IndicatorFragment(), "FragmentIndicator").addToBackStack(getLogTag()).commit();
    }

    private void showFirmwareUpdate() {
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, new FirmwareUpdateFragment(), "FragmentFirmwareUpdate").addToBackStack(getLogTag()).commit();
    }

    private void showBluetoothControl() {
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, new BluetoothControlFragment(), "FragmentBluetoothControl").addToBackStack(getLogTag()).commit();
    }

    /**
     * Reads menuItems directly, so any change to that list shows up only after
     * notifyDataSetChanged.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MenuAdapter(Activity activity) {
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Both the icon and the text are reset on
            // every call so a reused row never keeps a previous entry's values.
            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.list_item_setting_menu, parent, false);
            } else {
                v = convertView;
            }
            ImageView iconView = (ImageView)v.findViewById(R.id.icon);
            TextView textView = (TextView)v.findViewById(R.id.text);
            iconView.setImageResource(menuItems.get(position).iconRes);
            textView.setText(menuItems.get(position).titleRes);
            return v;
        }
    }

    /**
     * An immutable pair of resource ids. onListItemClick also uses titleRes as the key that
     * selects the action, so two items sharing a title would trigger the same action.
     */
    public static class MenuItem2 {

        public final int iconRes;
        public final int titleRes;

        public MenuItem2(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    private List<MenuItem2> menuItems = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return "FragmentSettingMenu";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be set here, before onStart, because onStart and
        // onSharedPreferenceChanged cast getListAdapter to MenuAdapter.
        setListAdapter(new MenuAdapter(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_menu, container, false);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.settings);
        TextView versionView = (TextView)view.findViewById(R.id.app_version);
        try {
            // Reads this app's own version name and inserts it into the app_version format string.
            // If the package lookup throws NameNotFoundException, the error is only logged and the
            // view keeps its layout text.
            String appVersion = getString(R.string.app_version, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            versionView.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError(getLogTag(), e.getMessage(), e);
        }
        return view;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // Dispatches on the title resource rather than on position, because positions shift
        // depending on which optional entries were built.
        int titleRes = menuItems.get(position).titleRes;
        if (titleRes == R.string.firmware_update) {
            showFirmwareUpdate();
        } else if (titleRes == R.string.tilt_sensitivity) {
            showTiltSensitivity();
        } else if (titleRes == R.string.indicator_led) {
            showIndicatorLed();
        } else if (titleRes == R.string.password) {
            showPassword();
        } else if (titleRes == R.string.name_change) {
            showNameChange();
        } else if (titleRes == R.string.signal_strength) {
            showSignalFragment();
        } else if (titleRes == R.string.troubleshoot_guide) {
            showTroubleshootGuide();
        } else if (titleRes == R.string.show_wizard_again) {
            ((ActivityMain)getActivity()).showWizard();
        } else if (titleRes == R.string.about) {
            showAboutFragment();
        } else if (titleRes == R.string.device_bluetooth_control) {
            showBluetoothControl();
        } else if (titleRes == R.string.recover_security_level) {
            // Clears the flag, then removes the stored instance so the entry disappears at once,
            // and confirms the change with a toast.
            PasswordPreferences.setReduceSecurityLevel(getContext(), false);
            menuItems.remove(recoverSecurityLevelItem);
            ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
            AndroidUtils.showToast(getContext(), R.string.recover_security_level_done);
        } else if (titleRes == R.string.feedback) {
            showFeedbackMenu();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key rebuilds the list; changes to any other key are ignored.
        if ("key.reduce_security_level".equals(key)) {
            buildMenuItems();
            ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before the rebuild, and the list is rebuilt on every start,
        // so a flag change made while this fragment was stopped is still picked up.
        PasswordPreferences.registerListener(getContext(), this);
        buildMenuItems();
        ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so preference changes are handled only while the
        // fragment is started.
        PasswordPreferences.unregisterListener(getContext(), this);
    }
}
