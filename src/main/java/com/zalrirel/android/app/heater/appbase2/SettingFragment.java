/*
 * Shows the settings screen. onCreateView inflates the outer layout and then puts a settings menu
 * fragment into its content container through the child fragment manager.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zalrirel.android.app.base.app.BaseFragment;

public class SettingFragment extends BaseFragment {
    private void showSettingMenu() {
        // The child manager ties the menu's lifecycle to this fragment.
        FragmentManager fm = getChildFragmentManager();
        SettingMenuFragment f = new SettingMenuFragment();
        // Because this is a replace, a repeated call swaps in a new menu under the same tag
        // instead of stacking another one.
        fm.beginTransaction().replace(R.id.setting_content_container, f,
                "FragmentSettingMenu").commit();
    }

    @Override
    protected String getLogTag() {
        return "FragmentSetting";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_setting, container, false);

        showSettingMenu();

        return root;
    }
}
