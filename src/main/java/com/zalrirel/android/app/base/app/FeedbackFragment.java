/*
 * Shows a feedback form prefilled with the phone model and Android release, the app label and
 * version, and the device title and detail passed in the arguments, then sends it through an
 * ACTION_SEND intent. onCreateView loads those values into fields, fills the views and decides
 * whether the log-attachment checkbox appears. Pressing send turns file logging off, joins the
 * fixed info with the user's text and hands it to an activity that handles ACTION_SEND, attaching
 * the log file when the box is checked. The sent flag then makes back return to the feedback menu
 * instead of the previous screen.
 */
package com.zalrirel.android.app.base.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.io.File;
import java.util.Date;

public class FeedbackFragment extends PresenterFragment implements View.OnClickListener {
    private String appVersion;
    private String phoneVersion;
    private String deviceVersion;
    private String deviceName;
    /**
     * Set once a report has been handed off, and it changes where the back button leads.
     */
    private boolean sent;

    public FeedbackFragment() {

    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedback";
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            hideKeyboard();
            if (sent) {
                // Popping inclusively to the "FragmentFeedbackMenu" entry unwinds the question
                // screen, the device chooser and this form in one step, leaving the menu showing.
                getFragmentManager().popBackStack("FragmentFeedbackMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (id == R.id.action) {
            // File logging is switched off before the report is built and sent.
            if (AppLog.isLogToFile()) {
                AppLog.setLogToFile(false);
            }
            sendReport(buildReportBody());
            hideKeyboard();
            sent = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        // Must run before the views are filled, since every text field below reads the values it
        // sets.
        loadDeviceInfo();

        view.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.feedback);

        TextView action = (TextView)view.findViewById(R.id.action);
        action.setText(R.string.send);
        action.setOnClickListener(this);

        TextView nameView = (TextView)view.findViewById(R.id.device_name);
        nameView.setText(deviceName);

        TextView versionView = (TextView)view.findViewById(R.id.phone_version);
        versionView.setText(phoneVersion);
        versionView = (TextView)view.findViewById(R.id.app_version);
        versionView.setText(appVersion);
        versionView = (TextView)view.findViewById(R.id.device_version);
        // The device version row is hidden when the detail is null or empty. This happens with the
        // "" that FeedbackQuestionFragment passes when no device was chosen.
        if (TextUtils.isEmpty(deviceVersion)) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(deviceVersion);
        }

        updateLogCheckbox(view);

        return view;
    }

    private String readText(int id) {
        // Looks the field up in the activity's view tree rather than in this fragment's view, so
        // the form must be attached when send is pressed.
        EditText edit = (EditText)getActivity().findViewById(id);
        return edit.getText().toString();
    }

    private void updateLogCheckbox(View view) {
        CheckBox checkbox = (CheckBox)view.findViewById(R.id.attach_log);
        File logFile = AppLog.getLogFile();
        // The checkbox shows, pre-checked, only when the log file is a non-empty regular file. Its
        // label carries the file's last-modified time as year-month-day and 24-hour time.
        if (logFile.isFile() && logFile.length() > 0) {
            checkbox.setChecked(true);
            checkbox.setText(getString(R.string.attach_log_file, DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(logFile.lastModified()))));
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            checkbox.setVisibility(View.GONE);
        }
    }

    private String buildReportBody() {
        String basicInfo = getString(R.string.basic_info);
        String description = getString(R.string.problem_description);
        // The body lists one item per line: the basic-info heading, the device name, then the
        // phone, app and device versions. A blank line follows, then the problem-description
        // heading and the user's text. The "" detail from the no-device path leaves an empty line.
        return basicInfo + "\n" + deviceName + "\n" + phoneVersion + "\n" + appVersion + "\n" + deviceVersion + "\n\n" + description + "\n" + readText(R.id.detail);
    }

    private void loadDeviceInfo() {
        appVersion = getAppVersion();
        // Model and release are joined with a single space.
        phoneVersion = Build.MODEL + " " + Build.VERSION.RELEASE;
        deviceVersion = getArguments().getString("key.device.detail");
        deviceName = getArguments().getString("key.device.title");
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int operation, Object params) {

    }

    public void sendReport(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_to) });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Without a view the checkbox cannot be read, so nothing is sent.
        if (getView() == null) {
            return;
        }
        CheckBox checkBox = (CheckBox)getView().findViewById(R.id.attach_log);
        if (checkBox.isChecked()) {
            File logFile = AppLog.getLogFile();
            // The file is checked again, since it may have been removed or emptied after the view
            // was built.
            if (logFile.isFile() && logFile.length() > 0) {
                Uri uri;
                // Below Android 7.0 a plain file URI is passed. From 7.0 on, the file is shared
                // through a FileProvider whose authority is the package name plus ".fileprovider",
                // and that must match the provider the app declares.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(logFile);
                } else {
                    String authority = getActivity().getPackageName() + ".fileprovider";
                    uri = FileProvider.getUriForFile(getContext(), authority, logFile);
                }

                // Lets the receiving app read the attached URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        // resolveActivity returns null when no installed app handles the intent, and then a toast
        // is shown instead of a launch.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AndroidUtils.showToast(getContext(), R.string.no_email_client);
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {

    }

    /**
     * Returns the app label and version name separated by a space, or "" when the version name is
     * empty. If a lookup throws, the stack trace is printed and whatever was read so far is
     * joined.
     */
    public String getAppVersion() {
        String appName = "";
        String appVersion = "";
        PackageManager pm;

        try {
            pm = getActivity().getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
            appVersion = pi.versionName;
            appName = (String)pm.getApplicationLabel(ai);
            if (TextUtils.isEmpty(appVersion)) {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName + " " + appVersion;
    }
}
