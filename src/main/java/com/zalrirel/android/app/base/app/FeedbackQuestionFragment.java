/*
 * Asks whether the feedback concerns a device. Yes opens the device chooser, and no opens the
 * feedback form with an empty device detail and a "device not connected" title. Both replace this
 * fragment in the container given by the "key.container.id" argument, under a back stack entry
 * named "FragmentFeedbackQ1". Both also forward that id, so later screens use the same container.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedbackQuestionFragment extends ContainerFragment implements View.OnClickListener {
    public FeedbackQuestionFragment() {

    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackQ1";
    }

    private void openFeedbackForm() {
        FeedbackFragment feedback = new FeedbackFragment();
        Bundle args = new Bundle();

        // The empty detail makes FeedbackFragment hide its device version row.
        String deviceDetail = "";
        String deviceTitle = getString(R.string.device_not_connected);
        args.putString("key.device.detail", deviceDetail);
        args.putString("key.device.title", deviceTitle);
        args.putInt("key.container.id", containerId);
        feedback.setArguments(args);

        getFragmentManager().beginTransaction().replace(containerId, feedback, "FragmentFeedback").addToBackStack("FragmentFeedbackQ1").commit();
    }

    protected void openDeviceChooser() {
        FeedbackDeviceFragment device = new FeedbackDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("key.container.id", containerId);
        device.setArguments(args);

        getFragmentManager().beginTransaction().replace(containerId, device, "FragmentFeedbackChooseDevice").addToBackStack("FragmentFeedbackQ1").commit();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.button_yes) {
            openDeviceChooser();
        } else {
            openFeedbackForm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_q1, container, false);

        view.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.feedback);

        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);

        return view;
    }
}
