/*
 * The public control methods only post messages to a handler on a HandlerThread created for each
 * instance, so every state change is handled on that one thread. The state machine moves from idle
 * to scanning on start, back to idle on stop, and to destroyed from either state on destroy. While
 * scanning, each successful start schedules a timeout, and that timeout stops the scan and
 * schedules a restart. onLeScan runs on another thread and reports matching devices using the
 * serviceUuids filter.
 */
package com.zalrirel.android.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.advertising.BluetoothUtils;
import com.zalrirel.android.state.State;
import com.zalrirel.android.state.StateAdapter;
import com.zalrirel.android.state.StateMachine;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE scanner that runs on its own handler thread and, while scanning, stops
 * the LE scan after each scan duration and restarts it after a pause.
 */
public class RestartableBleScanner extends StateMachine implements BluetoothAdapter.LeScanCallback, BleScanner {
    /**
     * Milliseconds that each successful scan runs before MSG_SCAN_TIMEOUT_INTERNAL stops it.
     */
    private static final int SCAN_DURATION = 6000;
    /**
     * Milliseconds to wait before retrying a failed start, and also the off time after each
     * timeout. Together with SCAN_DURATION, one cycle is 6000 ms on plus 2000 ms off, or 8000 ms.
     */
    private static final int PAUSE_WHEN_START_FAIL = 2000;

    private static final int MSG_START_SCAN = 100;
    private static final int MSG_STOP_SCAN = 101;
    private static final int MSG_DESTROY = 102;

    /**
     * Only ScanState posts these to itself, and its exit removes any that are still pending.
     */
    private static final int MSG_START_SCAN_INTERNAL = 110;
    private static final int MSG_SCAN_TIMEOUT_INTERNAL = 111;

    /**
     * Includes the identity hash in hex so that log lines from several scanners can be told apart.
     */
    private final String tag;

    private BluetoothAdapter adapter;
    private ScanListener listener;
    /**
     * Read on the binder thread in onLeScan; setServiceUuids replaces the list instead of changing
     * it, so onLeScan never walks a list that is being changed.
     */
    private volatile List<UUID> serviceUuids = new ArrayList<>();

    /**
     * Each state object is created once and reused, so ScanState's scanning flag carries over
     * between visits; it is false again whenever ScanState is left through stop or destroy.
     */
    private State idleState = new IdleState();
    private State scanningState = new ScanState();
    private State destroyedState = new DestroyState();

    public RestartableBleScanner(Context context) {
        super(createLooper());
        tag = "RestartableBleScanner(" + Integer.toHexString(hashCode()) + ")";

        adapter = BluetoothUtils.getAdapter(context);

        transitionTo(idleState);
    }

    /**
     * Starts the thread before asking for its looper, because HandlerThread.getLooper waits until
     * the looper exists. The thread ends only when DestroyState quits the looper.
     */
    private static Looper createLooper() {
        HandlerThread t = new HandlerThread("RestartableBleScanner");
        t.start();
        return t.getLooper();
    }

    @Override
    protected boolean isLoggingEnabled() {
        return AppLog.isLogToFile();
    }

    @Override
    protected String getTag() {
        return tag;
    }

    /**
     * Returns at once, and the state change happens later on the scanner thread. A start while
     * already scanning, or after destroy, has no effect.
     */
    @Override
    public void startScan() {
        AppLog.logDebug(tag, "startScan()");
        handler.sendEmptyMessage(MSG_START_SCAN);
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the list, so later changes by the caller do not reach onLeScan; a null argument
     * throws NullPointerException. An empty list reports any device that advertises at least one
     * UUID.
     */
    @Override
    public void setServiceUuids(List<UUID> serviceUuids) {
        this.serviceUuids = new ArrayList<>(serviceUuids);
    }

    @Override
    public void stopScan() {
        AppLog.logDebug(tag, "stopScan()");
        handler.sendEmptyMessage(MSG_STOP_SCAN);
    }

    @Override
    public void destroy() {
        AppLog.logDebug(tag, "destroy()");
        handler.sendEmptyMessage(MSG_DESTROY);
    }

    /**
     * With an empty filter, the first advertised UUID is reported. Otherwise the first filter
     * entry, in filter order, that the record advertises is reported, at most once per result.
     * Example: filter [X, Y] with advertised [Y, X] reports X. Exceptions from parsing or from the
     * listener are logged and never thrown out of the callback.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (isLoggingEnabled()) {
            AppLog.logDebug(tag, "onLeScan(" + device.getName() + "-" + device.getAddress() + ")");
        }

        try {
            List<UUID> uuids = BluetoothUtils.parseUuids(scanRecord);
            if (serviceUuids.size() == 0 && uuids.size() > 0 && listener != null) {
                listener.onDeviceFound(device, uuids.get(0), rssi);
            } else {
                for (UUID interestedUuid : serviceUuids) {
                    if (uuids.contains(interestedUuid)) {
                        if (listener != null) {
                            listener.onDeviceFound(device, interestedUuid, rssi);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError(tag, "", e);
        }
    }


    /**
     * Nothing is running in this state, so a stop is ignored, and any code without a case falls
     * through the switch and is dropped.
     */
    private class IdleState extends StateAdapter {
        @Override
        public void enter() {
        }

        @Override
        public void processMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN:
                    transitionTo(scanningState);
                    break;

                case MSG_STOP_SCAN:
                    break;

                case MSG_DESTROY:
                    transitionTo(destroyedState);
                    break;
            }
        }
    }

    private class ScanState extends StateAdapter {
        /**
         * True only between a successful startLeScan and its matching stopLeScan, so repeated
         * starts or stops never call the adapter twice.
         */
        private boolean scanning = false;

        /**
         * If startLeScan returns false, scanning stays false and the start is retried after
         * PAUSE_WHEN_START_FAIL; the timeout is scheduled only after a start succeeds.
         */
        private void startScanInternal() {
            if (isLoggingEnabled()) {
                AppLog.logDebug(tag, "startScanInternal()");
            }

            if (!scanning) {
                if (adapter.startLeScan(RestartableBleScanner.this)) {
                    if (isLoggingEnabled()) {
                        AppLog.logDebug(tag, "started");
                    }
                    scanning = true;
                    handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT_INTERNAL, SCAN_DURATION);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN_INTERNAL, PAUSE_WHEN_START_FAIL);
                }
            }
        }

        private void stopScanInternal() {
            if (isLoggingEnabled()) {
                AppLog.logDebug(tag, "stopScanInternal");
            }

            if (scanning) {
                adapter.stopLeScan(RestartableBleScanner.this);
                if (isLoggingEnabled()) {
                    AppLog.logDebug(tag, "stopped");
                }
                scanning = false;
            }
        }

        @Override
        public void enter() {
            handler.sendEmptyMessage(MSG_START_SCAN_INTERNAL);
        }

        @Override
        public void processMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN_INTERNAL:
                    startScanInternal();
                    break;

                // Example: a scan started at 0 ms is stopped at 6000 ms and started again at 8000
                // ms.
                case MSG_SCAN_TIMEOUT_INTERNAL:
                    stopScanInternal();
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN_INTERNAL, PAUSE_WHEN_START_FAIL);
                    break;

                // A second start while scanning is ignored, so it does not reset the running
                // cycle.
                case MSG_START_SCAN:
                    break;

                case MSG_STOP_SCAN:
                    stopScanInternal();
                    transitionTo(idleState);
                    break;

                case MSG_DESTROY:
                    stopScanInternal();
                    transitionTo(destroyedState);
                    break;

                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Without these removals, a timeout queued during one visit could fire during a later
         * visit and cut a new scan short.
         */
        @Override
        public void exit() {
            handler.removeMessages(MSG_START_SCAN_INTERNAL);
            handler.removeMessages(MSG_SCAN_TIMEOUT_INTERNAL);
        }
    }

    /**
     * enter quits the looper with quitSafely, which finishes messages already due and drops
     * delayed ones. processMessage ignores whatever still arrives, and no new message is delivered
     * after the quit.
     */
    private class DestroyState extends StateAdapter {

        @Override
        public void enter() {
            handler.getLooper().quitSafely();
        }

        @Override
        public void processMessage(Message msg) {
        }

        @Override
        public void exit() {

        }
    }
}
