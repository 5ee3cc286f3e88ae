package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.util.AppLog;

/**
 * Discovers services, then reads hardware, firmware and software revisions from the device
 * information service and checks them with the profile.
 */
public class DiscoverTask2 extends TaskSequence {

  private String deviceHardwareRevision;
  private String deviceFirmwareRevision;
  private String deviceSoftwareRevision;

  /**
   * Limits the cache refresh and rediscovery to one attempt per task.
   */
  private boolean cacheRefreshed;

  private void reportIncompatibleDevice() {
    AppLog.logWarn("DiscoverTask2",
        "incompatible device(harware revision=" + deviceHardwareRevision +
            ", firmware revision=" + deviceFirmwareRevision +
            ", software revision=" + deviceSoftwareRevision + ")");
    if (!cacheRefreshed) {
      AppLog.logDebug("DiscoverTask2", "try to refresh ble cache");
      cacheRefreshed = true;
      // After a successful refresh discovery restarts in state 0; if it fails, the device is
      // reported incompatible.
      if (host.getConnector().refresh()) {
        AppLog.logDebug("DiscoverTask2", "refresh ble cache done");
        executeSubTask(new DiscoverTask(), 0);
        return;
      } else {
        AppLog.logDebug("DiscoverTask2", "refresh ble cache failure");
      }
    }
    listener.onProgress(100015);
  }

  /**
   * Start the sequence.
   */
  @Override
  public void start() {
    executeSubTask(new DiscoverTask(), 0);
  }

  /**
   * Progress callback of sub-task.
   *
   * @param code The code is the same with {@link OadTask.OadTaskListener#onProgress(int)}.
   */
  @Override
  public void onProgress(int code) {
    // A failed revision read counts as an incompatible device, which may trigger the single cache
    // refresh; a discovery failure reports 100004.
    if (state == 1 || state == 2 || state == 3) {
      reportIncompatibleDevice();
    } else {
      listener.onProgress(100004);
    }
  }

  /**
   * A sub-task is completed and the sequence will execute the next sub-task if necessary.
   */
  @Override
  public void onDone() {
    switch (state) {
      case 0:
        // Without the device information service the device is treated as incompatible.
        if (host.getConnector().getService(DeviceInfoService.uuid) != null) {
          executeSubTask(new ReadHardwareRevisionTask(), 1);
          return;
        }
        break;
      case 1:
        deviceHardwareRevision = ((ReadHardwareRevisionTask)subTask).getResult().getHardwareRevision();
        executeSubTask(new ReadFirmwareRevisionTask(), 2);
        return;
      case 2:
        deviceFirmwareRevision = ((ReadFirmwareRevisionTask)subTask).getResult().getFirmwareRevision();
        executeSubTask(new ReadSoftwareRevisionTask(), 3);
        return;
      case 3:
        deviceSoftwareRevision = ((ReadSoftwareRevisionTask)subTask).getResult().getSoftwareRevision();
        if (host.getCompatibilityProfile().checkCompatibility(host.getConnector(),
            deviceHardwareRevision, deviceFirmwareRevision, deviceSoftwareRevision)) {
          listener.onDone();
          return;
        }
        break;
      default:
        return;
    }
    reportIncompatibleDevice();
  }

  @Override
  protected String getTaskName() {
    return "DiscoverTask2";
  }

  /**
   * Return the read result of hardware revision.
   *
   * @return Hardware revision
   */
  public String getHardwareRevision() {
    return deviceHardwareRevision;
  }

  /**
   * Return the read result of firmware revision.
   *
   * @return Firmware revision
   */
  public String getFirmwareRevision() {
    return deviceFirmwareRevision;
  }

  /**
   * Return the read result of software revision.
   *
   * @return Software revision
   */
  public String getSoftwareRevision() {
    return deviceSoftwareRevision;
  }

}
