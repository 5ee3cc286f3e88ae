/*
 * Shows the about screen with its title and a back control. The back control pops the fragment
 * manager's back stack, which returns to the previous screen when the transaction that opened this
 * fragment was added to the back stack.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseFragment;

public class FragmentAbout extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "FragmentAbout";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_about,container,false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.about);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.back) getFragmentManager().popBackStack();
    }


}
