/*
 * Models a Bluetooth LE heater on top of PasswordDevice, keeping cached copies of power, timer,
 * tilt, tilt sensitivity, indicator and swing. The public setters check a value against limits
 * read from app resources and post a message to the device handler. ConnectedTaskHandler turns
 * each message into a read or write task. While connecting, ConnectingTaskHandler walks a
 * class-to-class transition map: bond removal, connect, discovery, feature check, password steps
 * and name read, then a chain of state reads trimmed by firmware version. Task results come back
 * through handleTaskEvent, GATT notifications through handleTaskGattEvent and failures through
 * handleTaskError; each updates the cached fields and reports events or error codes.
 */
package com.zalrirel.android.heater;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.core.password.PasswordDevice;
import com.zalrirel.android.ble.oad.task.CreateBondTask;
import com.zalrirel.android.ble.task.password.PasswordTask;
import com.zalrirel.android.ble.task.password.TaskSequence;
import com.zalrirel.android.ble.oad.task.ConnectTask;
import com.zalrirel.android.ble.oad.task.DiscoverTask2;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.RemoveBondTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.heater.profile.HeaterProfile;
import com.zalrirel.android.device.task2.ChangePasswordTask;
import com.zalrirel.android.device.task2.CheckFeatureStateTask;
import com.zalrirel.android.device.task2.CheckPasswordTask;
import com.zalrirel.android.device.task2.CreatePasswordTask;
import com.zalrirel.android.device.task2.EnableTiltNotificationTask;
import com.zalrirel.android.device.task2.ReadHeaterTimerTask;
import com.zalrirel.android.device.task2.ReadMotionSensorStateTask;
import com.zalrirel.android.device.task2.ReadNameTask;
import com.zalrirel.android.device.task2.ReadPowerTask;
import com.zalrirel.android.device.task2.ReadSavedTiltSensitivityTask;
import com.zalrirel.android.device.task2.ReadSwingTask;
import com.zalrirel.android.device.task2.ResetTiltTask;
import com.zalrirel.android.device.task2.SetIndicatorTask;
import com.zalrirel.android.device.task2.SetSwingTask;
import com.zalrirel.android.device.task2.VerifyPasswordTask;
import com.zalrirel.android.device.task2.WriteHeaterTimerTask;
import com.zalrirel.android.device.task2.WriteNameTask;
import com.zalrirel.android.device.task2.WritePowerTask;
import com.zalrirel.android.device.task2.WriteTiltSensitivityTask;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeaterDevice extends PasswordDevice {
  /**
   * Message codes used only inside this class: the public setters post them, and
   * ConnectedTaskHandler.processMessage consumes them. The three UPDATE codes drive the one-second
   * polling loops.
   */
  private static final int MESSAGE_SET_POWER = 1700;
  private static final int MESSAGE_SET_HEATER_TIMER = 1701;
  private static final int MESSAGE_UPDATE_POWER = 1702;
  private static final int MESSAGE_UPDATE_HEATER_TIMER = 1703;
  private static final int MESSAGE_SET_TILT_SENSITIVITY = 1704;
  private static final int MESSAGE_SET_INDICATOR = 1705;
  private static final int MESSAGE_RESET_TILT = 1706;
  private static final int MESSAGE_SET_SWING = 1707;
  private static final int MESSAGE_UPDATE_SWING = 1708;

  /**
   * Task controller for the connecting phase. Its map says which task class runs after each
   * finished task, and executePredefinedTask can reroute that choice by firmware.
   */
  private class ConnectingTaskHandler extends TaskSequence {
    public ConnectingTaskHandler(final DeviceEngine device) {
      super(device);
    }

    @Override
    protected String getTag() {
      return "ConnectingTaskHandler";
    }

    @Override
    protected LinkedHashMap<Class, Class> buildTransitions() {
      // The base chain is built first so that its first key, ReadPowerTask, can be the successor
      // of ReadNameTask. The isEmpty check yields null rather than throwing if the base map were
      // ever empty.
      final LinkedHashMap<Class, Class> states = createBaseTransitions();
      final Class firstBaseState = states.isEmpty() ? null
                                               : states.keySet().iterator().next();
      final LinkedHashMap<Class, Class> more = new LinkedHashMap<>();
      more.put(RemoveBondTask.class, ConnectTask.class);
      more.put(ConnectTask.class, DiscoverTask2.class);
      more.put(DiscoverTask2.class, CheckFeatureStateTask.class);
      more.put(CheckFeatureStateTask.class, ReadNameTask.class);
      more.put(CreateBondTask.class, CheckPasswordTask.class);
      more.put(CreatePasswordTask.class, ReadNameTask.class);
      more.put(VerifyPasswordTask.class, ReadNameTask.class);
      // Each of the three password and feature paths that end in ReadNameTask continues into the
      // state reads through this link.
      more.put(ReadNameTask.class, firstBaseState);
      // putAll appends the base entries after the connection steps, so the LinkedHashMap iterates
      // in run order: connection first, then state reads.
      more.putAll(states);
      return more;
    }

    @Override
    protected Map createPredefinedTasks() {
      // Builds a new map on every call rather than sharing one instance.
      return buildTransitions();
    }

    @Override
    protected LinkedHashMap<Class, Class> createBaseTransitions() {
      // Each key maps to the task that runs after it. ReadSwingTask appears only as a value, so no
      // task is mapped to run after it.
      final LinkedHashMap<Class, Class> states = new LinkedHashMap<>();
      states.put(ReadPowerTask.class, ReadHeaterTimerTask.class);
      states.put(ReadHeaterTimerTask.class,
                 ReadSavedTiltSensitivityTask.class);
      states.put(ReadSavedTiltSensitivityTask.class,
                 EnableTiltNotificationTask.class);
      states.put(EnableTiltNotificationTask.class,
                 ReadMotionSensorStateTask.class);
      states.put(ReadMotionSensorStateTask.class,
                 ReadSwingTask.class);
      return states;
    }

    @Override
    protected void executePredefinedTask(final OadTask task,
                                          final Class nextTaskClass) {
      // nextTaskClass is the successor the map chose. Replacing it here reroutes the chain without
      // changing the map.
      Class taskClass = nextTaskClass;
      if (task instanceof ReadHeaterTimerTask) {
        if (!isSupportedModel()) {
          // Models that fail isSupportedModel go from the timer read straight to the motion sensor
          // read, skipping ReadSavedTiltSensitivityTask and EnableTiltNotificationTask.
          taskClass = ReadMotionSensorStateTask.class;
        }
      } else if (task instanceof ReadSavedTiltSensitivityTask) {
        ((ReadSavedTiltSensitivityTask) task).setCsrChipset(isOldFirmware());
        ((ReadSavedTiltSensitivityTask) task).setSavedTiltSensitivity(loadTiltSensitivity());
      } else if (task instanceof ReadMotionSensorStateTask) {
        if (!isSwingSupported()) {
          // A null successor keeps ReadSwingTask from being chained after the motion sensor read
          // on devices without swing.
          taskClass = null;
        }
      }
      super.executePredefinedTask(task, taskClass);
    }
  }

  /**
   * Task controller for the connected phase. It turns handler messages into tasks and keeps the
   * power, timer and swing polls running.
   */
  private class ConnectedTaskHandler extends PasswordTask {
    public ConnectedTaskHandler(final DeviceEngine device) {
      super(device);
    }

    @Override
    protected String getTag() {
      return "ConnectedTaskHandler";
    }

    private void notifyTilt() {
      // The tilt event is re-sent only when tilt is true; a false state is not announced on start.
      if (isSupportedModel() && tilt) {
        notifyEvent(10700, tilt);
      }
    }

    /**
     * Removing any pending tick first keeps at most one poll queued, even when both onProgress and
     * onDone reschedule it.
     */
    private void schedulePowerTick() {
      handler.removeMessages(MESSAGE_UPDATE_POWER);
      handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_POWER, 1000L);
    }

    private void scheduleHeaterTimerTick() {
      handler.removeMessages(MESSAGE_UPDATE_HEATER_TIMER);
      handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_HEATER_TIMER, 1000L);
    }

    private void scheduleSwingTick() {
      if (isSwingSupported()) {
        handler.removeMessages(MESSAGE_UPDATE_SWING);
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_SWING, 1000L);
      }
    }

    @Override
    public void onProgress(final int state) {
      // Both onProgress and onDone re-arm the poll for whichever read is current. A finished
      // ReadPowerTask queues MESSAGE_UPDATE_POWER one second later, which adds a new
      // ReadPowerTask, and so on.
      if (currentTask instanceof ReadPowerTask) {
        schedulePowerTick();
      } else if (currentTask instanceof ReadHeaterTimerTask) {
        scheduleHeaterTimerTick();
      } else if (currentTask instanceof ReadSwingTask) {
        scheduleSwingTick();
      }
      super.onProgress(state);
    }

    @Override
    public void onDone() {
      if (currentTask instanceof ReadPowerTask) {
        schedulePowerTick();
      } else if (currentTask instanceof ReadHeaterTimerTask) {
        scheduleHeaterTimerTick();
      } else if (currentTask instanceof ReadSwingTask) {
        scheduleSwingTick();
      }
      super.onDone();
    }

    /**
     * After starting, this marks the device active again, re-sends the tilt state and restarts
     * all three polls. Otherwise, polling would stop until a new read task finished.
     */
    @Override
    public void start() {
      super.start();
      // Goes through the overridden setNotifying, so the 10707 event fires only if the ready state
      // actually changes.
      HeaterDevice.this.setNotifying(true);
      notifyTilt();
      schedulePowerTick();
      scheduleHeaterTimerTick();
      scheduleSwingTick();
    }

    @Override
    public boolean processMessage(final Message msg) {
      // Password change (1102) and rename (1103) are always handled here.
      if (msg.what != 1102
       && msg.what != 1103) {
        // Every other code is offered to super first; the switch below sees it only when super did
        // not consume it.
        if (super.processMessage(msg)) {
          return true;
        }
      }

      switch (msg.what) {
      case MESSAGE_SET_POWER:
        {
          // Keys match those the public setters put into the ValueStore. The cast unboxes the
          // stored Integer.
          final int power = (int) ((ValueStore) msg.obj).get("attachments.key.integer");
          addTask(new WritePowerTask(power));
          return true;
        }
      case 1103:
        {
          final String name = (String) ((ValueStore) msg.obj).get("attachments.key.string");
          addTask(new WriteNameTask(name));
          return true;
        }
      case 1102:
        {
          // The first value is the current password and the second the new one, both passed to
          // ChangePasswordTask.
          final String password1 = (String) ((ValueStore) msg.obj).get("attachment.password");
          final String password2 = (String) ((ValueStore) msg.obj).get("attachment.password.new");
          addTask(new ChangePasswordTask(password1, password2));
          return true;
        }
      case MESSAGE_SET_HEATER_TIMER:
        {
          // The value is in seconds, exactly as given to setHeaterTimerSeconds.
          final int seconds = (int) ((ValueStore) msg.obj).get("attachments.key.integer");
          addTask(new WriteHeaterTimerTask(seconds));
          return true;
        }
      case MESSAGE_UPDATE_POWER:
        // Each poll message adds one read task. When that task finishes, onDone schedules the next
        // message, so reads repeat about once per second plus the task's own time.
        addTask(new ReadPowerTask());
        return true;
      case MESSAGE_UPDATE_HEATER_TIMER:
        addTask(new ReadHeaterTimerTask());
        return true;
      case MESSAGE_SET_TILT_SENSITIVITY:
        {
          final int sensitivity = (int) ((ValueStore) msg.obj).get("attachments.key.integer");
          addTask(new WriteTiltSensitivityTask(sensitivity));
          return true;
        }
      case MESSAGE_SET_INDICATOR:
        {
          final boolean on = (boolean) ((ValueStore) msg.obj).get("attachments.key.boolean");
          addTask(new SetIndicatorTask(on));
          return true;
        }
      case MESSAGE_RESET_TILT:
        addTask(new ResetTiltTask());
        return true;
      case MESSAGE_SET_SWING:
        {
          final boolean on = (boolean) ((ValueStore) msg.obj).get("attachments.key.boolean");
          addTask(new SetSwingTask(on));
          return true;
        }
      case MESSAGE_UPDATE_SWING:
        addTask(new ReadSwingTask());
        return true;
      }
      // Unknown codes return false so the caller can handle them elsewhere.
      return false;
    }
  }

  /**
   * Both controllers are created lazily on first request and then reused for later connections.
   */
  private OadTaskController connectingHandler;
  private OadTaskController connectedHandler;
  /**
   * Serves both as this device's compatibility profile and as the parser for incoming
   * characteristic data.
   */
  private HeaterProfile profile;
  private int power;
  private int heaterTimerSeconds;
  private boolean tilt;
  private int tiltSensitivity;
  private boolean indicator;
  private boolean swing;
  /**
   * Limits loaded once in initStates. The countdown limits are in minutes, the others in the units
   * the setters take.
   */
  private int minCountdownMinutes;
  private int maxCountdownMinutes;
  private int minTiltSensitivity;
  private int maxTiltSensitivity;
  private int minPower;
  private int maxPower;

  private String logTag;
  /**
   * Leaves every field at its default and does not run initStates, so logTag and profile stay
   * null.
   */
  protected HeaterDevice() { }

  public HeaterDevice(final Context context, final BluetoothDevice bluetoothDevice,
                      final int rssi, final boolean connectable,
                      final Looper looper, final boolean quitForcibly) {
    super(context, bluetoothDevice, rssi, connectable, looper, quitForcibly);
    // Until a power value is read, the remembered non-zero power starts at 80.
    lastPower = 80;
    initStates();
  }

  public HeaterDevice(final Context context, final String name, final String address,
                      final int power, final boolean enabled,
                      final Looper callbackLooper, final boolean autoQuit) {
    super(context, name, address, callbackLooper, autoQuit);
    lastPower = power;
    // Runs before initStates, so logTag and profile are not yet set at this point.
    setNotifying(enabled);
    initStates();
  }

  private String buildTag() {
    // The identity hash in hex tells apart two instances that share the same Bluetooth address in
    // the log.
    return "Heater(" + getAddress() + ")(" + Integer.toHexString(hashCode()) + ")";
  }

  /**
   * Returns -1 when nothing was saved. The key is the device's Bluetooth address.
   */
  private int loadTiltSensitivity() {
    final SharedPreferences prefs = getContext().getSharedPreferences("tilt_sensitivity.conf",
                                                                      Context.MODE_PRIVATE);
    // Uses the same preferences file and address key that saveTiltSensitivity writes.
    final int result = prefs.getInt(getAddress(), -1);
    AppLog.logDebug(logTag, "getSavedTiltSensitivity() returns " + result);
    return result;
  }

  private boolean isOldFirmware() {
    // Compares the matched rule's second version: 1.5 counts as old firmware, 2.0 does not.
    return getCompatibilityProfile().getMatchedRule().getSecondVersion() < 2.0F;
  }

  private void initStates() {
    logTag = buildTag();
    profile = new HeaterProfile();
    // Each limit is looked up by resource name at runtime. If a name is missing, getIdentifier
    // returns 0 and getInteger throws Resources.NotFoundException.
    minCountdownMinutes = context.getResources().getInteger(context.getResources().getIdentifier("countdown_minutes_min_value",
                                                                                                  "integer",
                                                                                                  context.getPackageName()));
    maxCountdownMinutes = context.getResources().getInteger(context.getResources().getIdentifier("countdown_minutes_max_value",
                                                                                                  "integer",
                                                                                                  context.getPackageName()));
    minTiltSensitivity = context.getResources().getInteger(context.getResources().getIdentifier("tilt_sensitivity_min_value",
                                                                                                 "integer",
                                                                                                 context.getPackageName()));
    maxTiltSensitivity = context.getResources().getInteger(context.getResources().getIdentifier("tilt_sensitivity_max_value",
                                                                                                 "integer",
                                                                                                 context.getPackageName()));
    minPower = context.getResources().getInteger(context.getResources().getIdentifier("power_min_value",
                                                                                       "integer",
                                                                                       context.getPackageName()));
    maxPower = context.getResources().getInteger(context.getResources().getIdentifier("power_max_value",
                                                                                       "integer",
                                                                                       context.getPackageName()));
  }

  private void updateTilt(final boolean newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updateTiltInternal(" + newValue + ", " + delayed + ")");
    // An unchanged value is ignored. A changed value is always stored, but with delayed true no
    // event is sent.
    if (tilt != newValue) {
      tilt = newValue;
      if (!delayed) {
        notifyEvent(10700, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void updateIndicator(final boolean newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updateIndicatorInterval(" + newValue + ", " + delayed + ")");
    if (indicator != newValue) {
      indicator = newValue;
      if (!delayed) {
        notifyEvent(10704, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void updatePower(final int newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updatePowerInternal(" + newValue + ", " + delayed + ")");
    // Example: power going 60 to 0 stores 0 and sends 0 while lastPower stays 60; going back to 40
    // sets both to 40.
    if (power != newValue) {
      power = newValue;
      // Remember the last non-zero power level.
      if (power != 0) {
        lastPower = power;
      }
      if (!delayed) {
        notifyEvent(10701, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void updateSwing(final boolean newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updateSwingInternal(" + newValue + ", " + delayed + ")");
    if (swing != newValue) {
      swing = newValue;
      if (!delayed) {
        notifyEvent(10706, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void updateHeaterTimer(final int newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updateHeaterTimerInternal(" + newValue + ", " + delayed + ")");
    if (heaterTimerSeconds != newValue) {
      heaterTimerSeconds = newValue;
      if (!delayed) {
        notifyEvent(10702, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void updateTiltSensitivity(final int newValue, final boolean delayed) {
    AppLog.logDebug(logTag, "updateTiltSensitivityInternal(" + newValue + ", " + delayed + ")");
    if (tiltSensitivity != newValue) {
      tiltSensitivity = newValue;
      if (!delayed) {
        notifyEvent(10703, newValue);
      }
    } else {
      AppLog.logDebug(logTag, "no change, do nothing");
    }
  }

  private void saveTiltSensitivity(final int sensitivity) {
    AppLog.logDebug(logTag, "saveTiltSensitivity(" + sensitivity + ")");
    final SharedPreferences.Editor edit = getContext().getSharedPreferences("tilt_sensitivity.conf", Context.MODE_PRIVATE).edit();
    edit.putInt(getAddress(), sensitivity).apply();
  }

  @Override
  protected String getTag() {
    return logTag;
  }

  @Override
  protected OadTaskController createConnectedTasks() {
    if (connectedHandler == null) {
      connectedHandler = new ConnectedTaskHandler(this);
    }
    return connectedHandler;
  }

  @Override
  protected OadTaskController createConnectingTasks() {
    if (connectingHandler == null) {
      connectingHandler = new ConnectingTaskHandler(this);
    }
    return connectingHandler;
  }

  @Override
  protected void handleTaskEvent(final OadTaskController taskSequence,
                                 final OadTask task) {
    // While the task sequence is still running, for example during the connecting reads, values
    // are stored without firing change events.
    final boolean delayed = !taskSequence.isDone();
    // The device reports the heater timer in minutes.
    if (task instanceof ReadNameTask) {
      updateName(((ReadNameTask) task).getCharacteristic().getName(), delayed);
    } else if (task instanceof ReadPowerTask) {
      updatePower(((ReadPowerTask) task).getCharacteristic().getPower(), delayed);
    } else if (task instanceof ReadHeaterTimerTask) {
      // A device timer of 30 becomes 1800 seconds in heaterTimerSeconds.
      updateHeaterTimer(((ReadHeaterTimerTask) task).getCharacteristic().getTimer() * 60,
                        delayed);
    } else if (task instanceof ReadSavedTiltSensitivityTask) {
      // On old firmware the value is also stored locally, so the next connection's
      // ReadSavedTiltSensitivityTask receives it through loadTiltSensitivity.
      if (isOldFirmware()) {
        saveTiltSensitivity(((ReadSavedTiltSensitivityTask) task).getTiltSensitivity());
      }
      updateTiltSensitivity(((ReadSavedTiltSensitivityTask) task).getTiltSensitivity(),
                            delayed);
    } else if (task instanceof ReadMotionSensorStateTask) {
      // One motion sensor read updates both tilt and indicator.
      updateTilt(((ReadMotionSensorStateTask) task).getState().isTiltOn(),
                         delayed);
      updateIndicator(((ReadMotionSensorStateTask) task).getState().isIndicatorOn(),
                      delayed);
    } else if (task instanceof ReadSwingTask) {
      updateSwing(((ReadSwingTask) task).getCharacteristic().isSwing(),
                  delayed);
    } else if (task instanceof ChangePasswordTask) {
      updatePassword(((ChangePasswordTask) task).getAppliedPassword(),
                             delayed);
    } else if (task instanceof WriteNameTask) {
      updateName(((WriteNameTask) task).getResult().getName(),
                 delayed);
    } else if (task instanceof WritePowerTask) {
      updatePower(((WritePowerTask) task).getResult().getPower(),
                  delayed);
    } else if (task instanceof WriteHeaterTimerTask) {
      updateHeaterTimer(((WriteHeaterTimerTask) task).getResult().getTimer() * 60,
                        delayed);
    } else if (task instanceof WriteTiltSensitivityTask) {
      if (isOldFirmware()) {
        saveTiltSensitivity(((WriteTiltSensitivityTask) task).getResult().getTiltSensitivity());
      }
      updateTiltSensitivity(((WriteTiltSensitivityTask) task).getResult().getTiltSensitivity(),
                            delayed);
    } else if (task instanceof SetIndicatorTask) {
      updateIndicator(((SetIndicatorTask) task).getCharacteristic().isIndicatorOn(),
                      delayed);
    } else if (task instanceof ResetTiltTask) {
      updateTilt(((ResetTiltTask) task).getCharacteristic().isTiltOn(),
                         delayed);
    } else if (task instanceof SetSwingTask) {
      updateSwing(((SetSwingTask) task).getResult().isSwing(),
                  delayed);
    } else {
      // Tasks not listed here, such as the password tasks other than the change, are left to
      // PasswordDevice.
      super.handleTaskEvent(taskSequence, task);
    }
  }

  @Override
  protected void handleTaskError(final OadTaskController taskSequence,
                                 final OadTask task, final int reason) {
    // A failure of 0 marks a task this class does not map. Those go to super, so the error is not
    // reported twice.
    int failure = 0;
    if (task instanceof WritePowerTask) {
      failure = 20704;
    } else if (task instanceof WriteHeaterTimerTask) {
      failure = 20702;
    } else if (task instanceof WriteTiltSensitivityTask) {
      failure = 20700;
    } else if (task instanceof SetIndicatorTask) {
      failure = 20706;
    } else if (task instanceof ResetTiltTask) {
      failure = 20707;
    } else if (task instanceof SetSwingTask) {
      failure = 20708;
    } else {
      super.handleTaskError(taskSequence, task, reason);
    }

    if (failure != 0) {
      notifyError(failure, false);
    }
  }

  @Override
  protected void handleTaskGattEvent(final OadTaskController taskSequence,
                                     final CharacteristicData data) {
    final boolean delayed = !taskSequence.isDone();
    // Only feature-state notifications are handled here. If the profile parses the data to another
    // characteristic type, the notification is dropped.
    if (data.characteristicUuid.equals(FeatureStateCharacteristic.featureStateUuid)) {
      final Characteristic c = profile.createCharacteristic(data);
      if (c instanceof FeatureStateCharacteristic) {
        updateTilt(((FeatureStateCharacteristic) c).isTiltOn(),
                           delayed);
      }
    } else {
      super.handleTaskGattEvent(taskSequence, data);
    }
  }

  public int getPower() {
    return power;
  }

  public int getHeaterTimerSeconds() {
    return heaterTimerSeconds;
  }

  public void setHeaterTimerSeconds(final int seconds) {
    AppLog.logDebug(logTag, "setHeaterTimerSeconds(" + seconds + ")");
    // The range is checked in seconds. If the resources gave 10 and 60 minutes, 600 to 3600
    // seconds pass, and 3601 fails with 20703.
    if (seconds >= minCountdownMinutes * 60 && seconds <= maxCountdownMinutes * 60) {
      // Dropping a still-queued write means rapid calls collapse to the latest value. Unlike
      // setPower, an unchanged value is still written.
      handler.removeMessages(MESSAGE_SET_HEATER_TIMER);
      final ValueStore v = new ValueStore();
      v.put("attachments.key.integer", seconds);
      handler.sendMessage(handler.obtainMessage(MESSAGE_SET_HEATER_TIMER, v));
    } else {
      notifyError(20703, false);
    }
  }

  public void setPower(final int newPower) {
    AppLog.logDebug(logTag, "setPower(" + newPower + ")");
    if (newPower >= minPower && newPower <= maxPower) {
      // Asking for the current power re-sends the event instead of writing to the device.
      if (newPower == power) {
        notifyEvent(10701, newPower);
      } else {
        handler.removeMessages(MESSAGE_SET_POWER);
        final ValueStore v = new ValueStore();
        v.put("attachments.key.integer", newPower);
        handler.sendMessage(handler.obtainMessage(MESSAGE_SET_POWER, v));
      }
    } else {
      notifyError(20705, false);
    }
  }

  @Override
  public void setNotifying(boolean active) {
    // Compares against isReady() so that event 10707 fires only on a real change.
    if (isReady() != active) {
      super.setNotifying(active);
      notifyEvent(10707, active);
    }
  }

  public boolean isTiltOn() {
    return tilt;
  }

  public void resetTilt() {
    AppLog.logDebug(logTag, "resetTilt()");
    // Repeated calls before the handler runs collapse into a single reset task.
    handler.removeMessages(MESSAGE_RESET_TILT);
    handler.sendEmptyMessage(MESSAGE_RESET_TILT);
  }

  public boolean isIndicatorOn() {
    return indicator;
  }

  public boolean isSwingOn() {
    return swing;
  }

  public int getTiltSensitivity() {
    return tiltSensitivity;
  }

  public void setIndicator(final boolean on) {
    AppLog.logDebug(logTag, "setIndicator(" + on + ")");
    handler.removeMessages(MESSAGE_SET_INDICATOR);
    final ValueStore v = new ValueStore();
    v.put("attachments.key.boolean", on);
    handler.sendMessage(handler.obtainMessage(MESSAGE_SET_INDICATOR, v));
  }

  public void toggleSwing(final boolean on) {
    AppLog.logDebug(logTag, "toggleSwing()");
    // Devices without swing get error 20708, the same code a failed SetSwingTask produces.
    if (isSwingSupported()) {
      handler.removeMessages(MESSAGE_SET_SWING);
      final ValueStore v = new ValueStore();
      v.put("attachments.key.boolean", on);
      handler.sendMessage(handler.obtainMessage(MESSAGE_SET_SWING, v));
    } else {
      notifyError(20708, false);
    }
  }

  public void setTiltSensitivity(final int sensitivity) {
    AppLog.logDebug(logTag, "setTiltSensitivity(" + sensitivity + ")");
    if (sensitivity >= minTiltSensitivity && sensitivity <= maxTiltSensitivity) {
      // An unchanged sensitivity re-sends the event without writing. Out-of-range values fail with
      // 20701.
      if (sensitivity == tiltSensitivity) {
        notifyEvent(10703, sensitivity);
      } else {
        handler.removeMessages(MESSAGE_SET_TILT_SENSITIVITY);
        final ValueStore v = new ValueStore();
        v.put("attachments.key.integer", sensitivity);
        handler.sendMessage(handler.obtainMessage(MESSAGE_SET_TILT_SENSITIVITY, v));
      }
    } else {
      notifyError(20701, false);
    }
  }

  public boolean isConnectable() {
    return true;
  }

  @Override
  public boolean isBusy() {
    final int s = getState();
    // States 1, 2, 3 and 5 count as busy. State 3 is connected, so a connected device always
    // reports busy.
    return s == 1
        || s == 2
        || s == 3
        || s == 5;
  }

  @Override
  public CompatibilityProfile getCompatibilityProfile() {
    return profile;
  }

  @Override
  public boolean isConnected() {
    // Only state 3 counts as connected, which isBusy also treats as busy.
    return getState() == 3;
  }

  public boolean isLightSupported() {
    return false;
  }

  public boolean isIndicatorSupported() {
    return false;
  }

  public boolean isSupportedModel() {
    // Exact float comparison: the matched first version must be 3.0F or 3.1F unless the firmware
    // counts as old.
    final float ver = getCompatibilityProfile().getMatchedRule().getFirstVersion();
    return ver == 3.0F
        || ver == 3.1F
        || isOldFirmware();
  }

  public boolean isSwingSupported() {
    // Only a first version of exactly 3.1F enables swing polling, the swing read on connect and
    // toggleSwing.
    return getCompatibilityProfile().getMatchedRule().getFirstVersion() == 3.1F;
  }

  public void setUserDisconnected(boolean userDisconnected) {

  }

  public int getLastPower() {
    return lastPower;
  }

  /**
   * Last non-zero power, kept by updatePower and set by either constructor.
   */
  private int lastPower;

  /**
   * Returns minutes, while getHeaterTimerSeconds returns seconds.
   */
  public int getCountdownMaxMinutes() {
    return maxCountdownMinutes;
  }
}
