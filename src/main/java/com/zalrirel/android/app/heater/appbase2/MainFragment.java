/*
 * Builds a tab bar on a TabHost and fills each tab's container with its own fragment, each
 * committed through getFragmentManager() under a fixed tag. The Colour tab at index 3 and its
 * LedListFragment are added only when the support_led_ui boolean resource is true. setupTabs needs
 * ledSupported set first, so the resource is read before it runs.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zalrirel.android.app.base.app.BaseFragment;

public class MainFragment extends BaseFragment {

    /**
     * These three arrays are parallel: index i gives a tab's tag, icon and content container, so
     * they must keep the same length and order.
     */
    private static final String[] TAB_NAMES = new String[]{"LIST", "POWER", "TIMER", "COLOUR", "SETTING"};
    private static final int[] TAB_ICONS = new int[]{
            R.drawable.list_tab_indicator_ic,
            R.drawable.power_tab_indicator_ic,
            R.drawable.timer_tab_indicator_ic,
            R.drawable.led_tab_indicator_ic,
            R.drawable.setting_tab_indicator_ic
    };
    private static final int[] TAB_CONTAINERS = new int[]{
            R.id.tab_list_container,
            R.id.tab_power_container,
            R.id.tab_timer_container,
            R.id.tab_color_container,
            R.id.tab_setting_container
    };
    private boolean ledSupported;


    @Override
    protected String getLogTag() {
        return "FragmentMain";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Read before setupTabs, which skips index 3 when this is false.
        ledSupported = getResources().getBoolean(R.bool.support_led_ui);

        setupTabs(rootView);
        showListTab();
        showPowerTab();
        showTimerTab();
        if (ledSupported) showColourTab();
        showSettingTab();

        return rootView;
    }

    private void setupTabs(View containerView) {
        TabHost tabHost = (TabHost) containerView.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        for (int i = 0; i < TAB_ICONS.length; i++) {
            // Index 3 is the COLOUR entry, so without LED support four tabs remain.
            if (i == 3 && !ledSupported) continue;
            // A null label with a drawable gives icon-only tabs, and setContent points each tab at
            // a container already in the layout.
            tabHost.addTab(tabHost.newTabSpec(TAB_NAMES[i]).setIndicator(null, getResources().getDrawable(TAB_ICONS[i])).setContent(TAB_CONTAINERS[i]));
        }

        // POWER, not LIST, is the tab shown first.
        tabHost.setCurrentTabByTag(TAB_NAMES[1]);
    }

    private void showListTab() {
        // A replace transaction leaves the container holding a single fragment under its tag.
        getFragmentManager().beginTransaction().replace(R.id.tab_list_container, new DeviceListFragment(), "FragmentList").commit();
    }

    private void showPowerTab() {
        getFragmentManager().beginTransaction().replace(R.id.tab_power_container, new PowerFragment(), "FragmentPower").commit();
    }

    private void showTimerTab() {
        getFragmentManager().beginTransaction().replace(R.id.tab_timer_container, new TimerFragment(), "FragmentTimer").commit();
    }

    private void showColourTab() {
        getFragmentManager().beginTransaction().replace(R.id.tab_color_container, new LedListFragment(), "FragmentLedList").commit();
    }

    private void showSettingTab() {
        getFragmentManager().beginTransaction().replace(R.id.tab_setting_container, new SettingFragment(), "FragmentSetting").commit();
    }

}
