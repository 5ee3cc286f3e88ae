/*
 * Entry screen of the feedback flow, with buttons to start or stop writing the app log to a file
 * and to go on to send feedback. From Android 6.0 on, toggling capture needs storage permission.
 * When it is missing, the click requests it with code 1, and the toggle runs only when every
 * requested permission comes back granted. Stopping capture raises an OK/Cancel dialog targeted at
 * this fragment with request code 0, and OK opens the question screen just as the send button
 * does. The capture button label is refreshed on creation and after each toggle.
 */
package com.zalrirel.android.app.base.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrirel.android.util.AppLog;

public class FeedbackMenuFragment extends ContainerFragment implements View.OnClickListener {
    public FeedbackMenuFragment() {

    }

    private void showMessage(int messageId) {
        OkDialog prompt = new OkDialog();
        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.feedback));
        args.putString("key.content", getString(messageId));
        prompt.setArguments(args);
        prompt.show(getFragmentManager(), "DialogOk");
    }

    private void updateCaptureButton(View view) {
        Button capture = (Button)view.findViewById(R.id.button_capture_log);
        capture.setText(AppLog.isLogToFile() ? R.string.stop_capturing_log : R.string.start_capturing_log);
    }

    private boolean hasStoragePermission() {
        // Before Android 6.0 the permission is granted at install, so no runtime check is made.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void toggleCapture() {
        // Flips the logging state first, so the branch below reacts to the new state. Turning
        // logging on shows the reproduce prompt, and turning it off offers to send feedback.
        AppLog.setLogToFile(!AppLog.isLogToFile());

        if (AppLog.isLogToFile()) {
            showMessage(R.string.prompt_reproduce_issue);
        } else {
            showConfirmDialog();
        }

        // Relabels the button to match the state just set.
        updateCaptureButton(getView());
    }

    private void requestStoragePermission() {
        // Request code 1 is the one onRequestPermissionsResult handles.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void showConfirmDialog() {
        OkCancelDialog dialog = new OkCancelDialog();
        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.feedback));
        args.putString("key.content", getString(R.string.prompt_send_feedback));
        // The target fragment and request code 0 are what onActivityResult below checks for.
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogOkCancel");
    }

    private void openSendFeedback() {
        FeedbackQuestionFragment feedback = new FeedbackQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("key.container.id", containerId);
        feedback.setArguments(args);

        // FeedbackFragment pops inclusively to this back stack entry, named
        // "FragmentFeedbackMenu", after sending, which brings this screen back.
        getFragmentManager().beginTransaction().replace(containerId, feedback, "FragmentFeedbackQ1").addToBackStack("FragmentFeedbackMenu").commit();
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackMenu";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK answer to the code-0 dialog continues to the feedback flow. On cancel,
        // capture stays stopped and this screen remains.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            openSendFeedback();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.button_capture_log) {
            // Toggles at once when storage can be written. Otherwise it asks first, and the toggle
            // happens from the permission result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasStoragePermission()) {
                toggleCapture();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.button_send_feedback) {
            openSendFeedback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_menu, container, false);

        view.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.feedback);

        view.findViewById(R.id.button_capture_log).setOnClickListener(this);
        view.findViewById(R.id.button_send_feedback).setOnClickListener(this);

        updateCaptureButton(view);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as refused.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                // A grant finishes the click that asked for permission, and a refusal leaves
                // logging unchanged.
                if (granted) {
                    toggleCapture();
                }
                break;
            default:
                break;
        }
    }
}
