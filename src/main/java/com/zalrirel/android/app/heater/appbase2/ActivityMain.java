/*
 * Hosts the app's screens in one container and decides when device scanning starts. A splash
 * fragment shows first. When the base activity calls onTimeout, the main fragment replaces the
 * splash, and then either the first-run wizard is layered on top or, if the guide was already
 * finished, scanning begins once Bluetooth permissions are held. The wizard reports back through
 * onFinished, which stores completion and follows the same permission check. bluetoothReady and
 * guideCompleted together gate the scan restart in onStart, while onStop stops scanning
 * unconditionally.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.BluetoothActivity;
import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.heater.appbase.HeaterTiltController;
import com.zalrirel.android.app.heater.service.HeaterService;

public class ActivityMain extends BluetoothActivity implements WizardFragment
        .WizardCallback {

    /**
     * Set once the guide is known to be done, either from stored preferences or from the wizard,
     * so that onStart does not resume scanning while the wizard is still showing.
     */
    private boolean guideCompleted;

    @Override
    protected DeviceManager createPresenter(androidx.appcompat.app.AppCompatActivity container) {
        return new HeaterTiltController(container);
    }

    @Override
    protected boolean hasSplash() {
        return true;
    }

    @Override
    protected void showSplash() {
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, new WelcomeFragment(), "FragmentWelcome").commit();
    }

    @Override
    protected Class getServiceClass() {
        return HeaterService.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // All three conditions must hold. Before onTimeout has run, or while the wizard is
        // unfinished, a returning activity does not scan.
        if (bluetoothReady && guideCompleted && hasBluetoothPermissions()) {
            getPresenter().startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getPresenter().stopScan();
    }

    @Override
    public void onTimeout() {
        bluetoothReady = true;
        initViews();
        // Without permissions, only the dialog is shown here. onPermissionGranted then enables
        // Bluetooth and starts the scan.
        if (GuidePreferences.isGuideDone(this)) {
            guideCompleted = true;
            if (hasBluetoothPermissions()) {
                presenter.setAutoScan(true);
                enableBluetoothIfNeeded();
                getPresenter().startScan();
            } else {
                showPermissionDialog();
            }
        } else {
            showWizard();
        }
    }

    public void showWizard() {
        // Uses add rather than replace so MainFragment stays underneath and reappears when
        // onFinished removes the wizard.
        getSupportFragmentManager().beginTransaction().add(R.id.activity_main_container, new WizardFragment(), "FragmentWizard").commit();
    }

    @Override
    public void onFinished() {
        guideCompleted = true;
        GuidePreferences.markGuideDone(this);
        // Removes the fragment added under "FragmentWizard"; the tag must match
        // showWizard.
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentByTag("FragmentWizard"))
                .commit();
        if (hasBluetoothPermissions()) {
            presenter.setAutoScan(true);
            enableBluetoothIfNeeded();
            getPresenter().startScan();
        } else {
            showPermissionDialog();
        }
    }

    @Override
    protected void onPermissionGranted() {
        enableBluetoothIfNeeded();
        getPresenter().startScan();
    }

    @Override
    protected void initViews() {
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, new MainFragment(), "FragmentMain").commit();
    }
}
