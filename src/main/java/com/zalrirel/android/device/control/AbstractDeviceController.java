/*
 * Keeps an in-memory model of a device's channels (relays, screen values, sensors, color LEDs),
 * groups, presets and timers, and turns user actions on that model into device tasks. On connect,
 * ConnectingHandler runs the task chain from getStateMap: applyState fills in each task's
 * parameters, handleTaskEvent stores each result in the raw arrays, and loadControls builds the
 * item objects once the chain ends. Afterwards, item setters post handler messages, and
 * ConnectedHandler.processMessage turns each message code into a queued task. Task results and
 * GATT notifications come back through handleTaskEvent and handleTaskGattEvent into the update
 * methods. These write the raw arrays first, then refresh the item objects and call notifyEvent
 * unless the update is silent.
 */
package com.zalrirel.android.device.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.core.password.PasswordDevice;
import com.zalrirel.android.ble.task.password.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.task.password.PasswordTask;
import com.zalrirel.android.ble.task.password.TaskSequence;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.characteristic2.BasicInformationCharacteristic;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.NotificationCharacteristic;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.SensorCharacteristic;
import com.zalrirel.android.ble.characteristic2.TimerCharacteristic;
import com.zalrirel.android.device.task.AllPresetValuesTask;
import com.zalrirel.android.device.task.ApplyPresetValueTask;
import com.zalrirel.android.device.task.CancelPresetInUseTask;
import com.zalrirel.android.device.task.ChangeColdWarmLedTask;
import com.zalrirel.android.device.task.ChangeColorLedTask;
import com.zalrirel.android.device.task.ChangeGroupChannelValueTask;
import com.zalrirel.android.device.task.ChangeGroupOnOffTask;
import com.zalrirel.android.device.task.ChangeGroupValueTask;
import com.zalrirel.android.device.task.ChangeRelayTask;
import com.zalrirel.android.device.task.ChangeScrTask;
import com.zalrirel.android.device.task.ChangeTimerTask;
import com.zalrirel.android.device.task.ChannelValueTask;
import com.zalrirel.android.device.task.EnablePowerControlNotificationTask;
import com.zalrirel.android.device.task.GetChannelNamesTask;
import com.zalrirel.android.device.task.GetSensorDataTask;
import com.zalrirel.android.device.task.GetTimerValueTask;
import com.zalrirel.android.device.task.GetTimerValuesTask;
import com.zalrirel.android.device.task.GroupNamesTask;
import com.zalrirel.android.device.task.GroupValuesTask;
import com.zalrirel.android.device.task.IndexedData;
import com.zalrirel.android.device.task.PresetConfigurationTask;
import com.zalrirel.android.device.task.PresetNamesTask;
import com.zalrirel.android.device.task.ReadBasicInformationTask;
import com.zalrirel.android.device.task.ReadWorkModeTask;
import com.zalrirel.android.device.task.RenameModuleTask;
import com.zalrirel.android.device.task.RenamePresetTask;
import com.zalrirel.android.device.task.SaveGroupValueTask;
import com.zalrirel.android.device.task.SaveGroupValuesTask;
import com.zalrirel.android.device.task.SavePresetValueTask;
import com.zalrirel.android.device.task.SetColorLedBrightnessTask;
import com.zalrirel.android.device.task.SetPresetValuesTask;
import com.zalrirel.android.device.task.ShutdownAllModulesTask;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractDeviceController extends PasswordDevice
{
	/**
	 * Error codes handed to notifyError by handleTaskError, one per failing task type;
	 * ChangeGroupValueTask and ChangeGroupChannelValueTask both report ERROR_CHANGE_GROUP_VALUE.
	 */
	protected static final int ERROR_TURN_OFF_ALL_CHANNELS = 20200;
	protected static final int ERROR_CHANGE_RELAY          = 20201;
	protected static final int ERROR_CHANGE_DIMMER         = 20202;
	protected static final int ERROR_CHANGE_LED            = 20203;
	protected static final int ERROR_CHANGE_GB_LED         = 20204;
	protected static final int ERROR_RENAME_CHANNEL        = 20205;
	protected static final int ERROR_SAVE_GROUP            = 20206;
	protected static final int ERROR_CHANGE_SCENE          = 20207;
	protected static final int ERROR_SAVE_PRESET           = 20208;
	protected static final int ERROR_APPLY_PRESET          = 20209;
	protected static final int ERROR_CANCEL_PRESET         = 20210;
	protected static final int ERROR_RENAME_PRESET         = 20211;
	protected static final int ERROR_CHANGE_GROUP_VALUE    = 20212;
	protected static final int ERROR_CHANGE_TIMER          = 20213;
	protected static final int ERROR_SAVE_GROUP_VALUES     = 20214;
	protected static final int ERROR_SET_PRESET_VALUES     = 20215;
	protected static final int ERROR_SET_BRIGHTNESS        = 20216;
	
	/**
	 * Event codes handed to notifyEvent; the second argument is the changed item, a timer value
	 * holder, or null when several items or none are named.
	 */
	protected static final int EVENT_CHANNEL_CHANGED       = 10200;
	protected static final int EVENT_CHANNEL_NAME_CHANGED  = 10201;
	protected static final int EVENT_PRESET_INFO_CHANGED   = 10202;
	protected static final int EVENT_PRESET_VALUE_CHANGED  = 10203;
	protected static final int EVENT_PRESET_NAME_CHANGED   = 10204;
	protected static final int EVENT_GROUP_VALUE_CHANGED   = 10205;
	protected static final int EVENT_TIMER_TYPE1_CHANGED   = 10207;
	protected static final int EVENT_MULTIPLE_GROUP_SAVED  = 10209;
	
	/**
	 * Parses raw notification bytes into characteristic objects in handleTaskGattEvent and is what
	 * getCompatibilityProfile returns.
	 */
	protected CompatibilityProfile protocol;
	/**
	 * Created anew by ConnectingHandler.start and cancelled by ConnectedHandler.reset; while it is
	 * null, schedule and cancel requests from ChannelTimer do nothing.
	 */
	private Timer                  timer;
	/**
	 * First fragment of a split channel-value notification, waiting for its second half; cleared
	 * on a join, on the 1215 timeout and on reset.
	 */
	private CharacteristicData     pendingChannelValue;
	/**
	 * Set once a fragment fails to match the pending one, so later fragments are dropped until the
	 * timeout re-reads all values.
	 */
	private boolean                wrongDataReceived;
	
	/**
	 * Counts and type copied from the basic information read while connecting; channelCount also
	 * sizes channelValues and the ranges of many tasks.
	 */
	protected int     deviceType;
	protected int     channelCount;
	protected int     presetCount;
	protected int     groupCount;
	protected int     timerCount;
	protected int     workModeIndex;
	protected int     sceneCount;
	protected int     sensorCount;
	protected int     screenCount;
	/**
	 * One byte per value index, allocated when the basic information arrives and set to null by
	 * resetState; relays, screens and LEDs read their state from it by indexValue.
	 */
	protected byte[]  channelValues;
	
	/**
	 * Raw names and values keyed by device index; update methods write here first, and the item
	 * objects then copy what they need in their refresh methods.
	 */
	protected SparseArray<String>  channelNames = new SparseArray<>();
	protected int                  currentPresetIndex = -1;
	protected SparseArray<byte[]>  presetValues = new SparseArray<>();
	protected SparseArray<String>  presetNames = new SparseArray<>();
	protected SparseArray<byte[]>  groupValues = new SparseArray<>();
	protected SparseArray<byte[]>  timerValues = new SparseArray<>();
	/**
	 * Bit set with one bit per preset index, bit index % 8 of byte index / 8; a set bit makes that
	 * preset's isSetup true.
	 */
	protected byte[]               presetSetupFlags;
	protected List<Channel>        channels = new ArrayList<>();

	protected List<Group>          groups = new ArrayList<>();
	protected List<Preset>         presets = new ArrayList<>();
	protected OadTaskController    connectingHandler, connectedHandler;
	/**
	 * Last work mode from ReadWorkModeTask; resetState sets it back to 0 between connections.
	 */
	private int                    workMode = 0;
	/**
	 * Builds timer controls from raw timer bytes; until it is set, no channel or group ever gets a
	 * value holder.
	 */
	private ControlFactory         controlFactory;
	
	/**
	 * Common view of channels, groups and presets: an index, a display name and whether the item
	 * is currently on or in use.
	 */
	public interface Named
	{
		void setName(String name);
		boolean isActive();
		int getIndex();
		String getName();
	}
	
	/**
	 * Each refresh method re-reads the controller's raw arrays and returns true only when the
	 * item's own state changed; callers use that to pick which items to name in events.
	 */
	public interface Channel extends Named
	{
		boolean refresh();
		boolean refreshName();
		boolean refreshLinked();
		boolean refreshAll();
		Control getValueHolder();
	}
	
	/**
	 * refresh recomputes membership from the group bit mask, while isValueLinked and refreshGroup
	 * also update the linked timer control.
	 */
	public interface Group extends Named
	{
		void setPreset(Preset preset);
		boolean refresh();
		boolean isValueLinked();
		boolean refreshGroup();
		List<Channel> getChannels();
		Control getValueHolder();
	}
	
	/**
	 * Marker types that channelWeight, sortChannels and assignChannelOffsets use to tell channel
	 * kinds apart; a relay also exposes its bit inside a shared value byte.
	 */
	private interface Relay
	{
		int getBitIndex();
	}
	
	private interface Sensor
	{
		
	}
	
	private interface ColorLed
	{
		
	}
	
	private interface Screen
	{
		
	}
	
	/**
	 * setName, save and clear only post messages; the model changes later, when the device's
	 * answer reaches handleTaskEvent.
	 */
	public interface Preset extends Named
	{
		byte[] getValue();
		boolean refreshValue();
		boolean refreshName();
		boolean refreshSetup();
		boolean refreshInUse();
		boolean refresh();
		boolean isSetup();
		void save();
		void clear();
	}
	
	/**
	 * Wraps a timer control as the payload of message 1213, which becomes a ChangeTimerTask.
	 */
	public static class TimerRequest
	{
		public final Control control;

		public TimerRequest(Control control)
		{
			this.control = control;
		}
	}
	
	/**
	 * index identifies the item, indexValue selects its slot in the value arrays, and groupIndex
	 * is its key for names; a negative groupIndex means the item has no name to refresh.
	 */
	private abstract class AbstractItem implements Named
	{
		protected int    index;
		protected String name;
		protected int    indexValue;
		protected int    groupIndex;
		
		public AbstractItem(int index, int indexValue, int groupIndex)
		{
			this.index = index;
			this.indexValue = indexValue;
			this.groupIndex = groupIndex;
		}
		
		@Override
		public int getIndex()
		{
			return index;
		}
		
		@Override
		public String getName()
		{
			return name;
		}
		
		public int getIndexValue()
		{
			return indexValue;
		}
		
		public int getGroupIndex()
		{
			return groupIndex;
		}
	}
	
	/**
	 * Presets read values by indexValue, names by groupIndex, and setup bits and in-use state by
	 * index, so all three numbers must match the device's layout for each preset.
	 */
	public abstract class AbstractPreset extends AbstractItem implements Preset
	{
		private byte[] value;
		private boolean setup;
		private boolean inUse;
		
		public AbstractPreset(int index, int indexValue, int groupIndex)
		{
			super(index, indexValue, groupIndex);
		}
		
		@Override
		public void setName(String name)
		{
			// Posts a rename; the local name changes only after RenamePresetTask completes and
			// updatePresetName runs.
			changeName(new PresetNameChange(this, name));
		}
		
		@Override
		public byte[] getValue()
		{
			return value;
		}
		
		@Override
		public boolean isActive()
		{
			return inUse;
		}
		
		@Override
		public boolean refreshValue()
		{
			// Keeps a reference to the stored array rather than a copy; equality is by content, so
			// a new array with the same bytes reports no change.
			byte[] newValue = presetValues.get(indexValue);
			if (!AndroidUtils.arrayEquals(value, newValue))
			{
				value = newValue;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean refreshName()
		{
			if (groupIndex < 0)
				return false;
			String newName = presetNames.get(groupIndex);
			if (!TextUtils.equals(name, newName))
			{
				name = newName;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean refreshSetup()
		{
			// Example: index 10 reads byte 1 with mask 1 << 2, that is 0x04.
			boolean newSetup = (presetSetupFlags[index / 8] & 1 << index % 8) != 0;
			if (setup != newSetup)
			{
				setup = newSetup;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean refreshInUse()
		{
			// Only the preset whose index equals currentPresetIndex is in use; -1 makes every
			// preset inactive.
			boolean newInUse = index == currentPresetIndex;
			if (inUse != newInUse)
			{
				inUse = newInUse;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean refresh()
		{
			// All four refreshes run even when an earlier one reports a change, because each one
			// updates its own field.
			boolean value = refreshValue();
			boolean name = refreshName();
			boolean setTemp = refreshSetup();
			boolean inUse = refreshInUse();
			return value || name || setTemp || inUse;
		}
		
		@Override
		public boolean isSetup()
		{
			return setup;
		}
		
		@Override
		public void save()
		{
			// Posts message 1208 with the preset index; ConnectedHandler turns it into a
			// SavePresetValueTask, whose result marks the preset as set up and stores its value.
			AppLog.logDebug(getTag(), "AbstractPreset.save(" + index + ")");
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", Integer.valueOf(index));
			handler.sendMessage(handler.obtainMessage(1208, bundle));
		}
		
		@Override
		public void clear()
		{
			// Posts message 1218, which writes 0xFF for every channel into this preset slot
			// through SetPresetValuesTask.
			AppLog.logDebug(getTag(), "AbstractPreset.clear(" + index + ")");
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", Integer.valueOf(index));
			handler.sendMessage(handler.obtainMessage(1218, bundle));
		}
		
		private void changeName(PresetNameChange presetNameChange)
		{
			AppLog.logDebug(getTag(), "changeName(" + presetNameChange.preset.getIndex() + ")");
			// keep only the latest pending rename
			handler.removeMessages(1211);
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", presetNameChange);
			handler.sendMessage(handler.obtainMessage(1211, bundle));
		}
		
		public class PresetNameChange
		{
			public final Preset preset;
			public final String name;
			
			public PresetNameChange(Preset preset, String name)
			{
				this.preset = preset;
				this.name = name;
			}
		}
	}
	
	/**
	 * A countdown timer control decoded from four device bytes: value is the remaining count, and
	 * trigger picks how threshold and delay are packed. Once attached with a positive value, it
	 * counts down locally every second and re-queries the device at intervals.
	 */
	public static class ChannelTimer extends ControlBase
	{
		public enum TimerTrigger
		{
			CHANNEL_VALUE,
			CHANNEL_PRESET,
			GROUP_VALUE,
			GROUP_PRESET,
		}
		
		/**
		 * Read by the countdown thread and written under the instance lock, both by the countdown
		 * and by mergeFrom.
		 */
		public volatile int  value;
		public TimerTrigger trigger;
		public int          threshold;
		public int          delay;
		
		/**
		 * Current countdown task on the controller's Timer; it is replaced on each reschedule.
		 */
		private TimerTask task;
		
		public ChannelTimer(int index, int value, TimerTrigger trigger,
			int threshold, int delay)
		{
			super(index);
			
			this.value = value;
			this.trigger = trigger;
			this.threshold = threshold;
			this.delay = delay;
			AppLog.logDebug("TimerType1", "new TimerType1(" + index + ", " + this.value + ", " +
				trigger + ", " + threshold + ", " + delay + ")");
		}
		
		/**
		 * Sends a copy with the new value and delay plus the current trigger and threshold; this
		 * instance changes only when the device's answer comes back through updateTimerValue and
		 * mergeFrom.
		 */
		public void sendUpdate(int value, int delay)
		{
			ChannelTimer timer = new ChannelTimer(index, value,
				trigger, threshold, delay);
			controller.sendChangeTimer(new TimerRequest(timer));
		}
		
		private void scheduleCountdown()
		{
			// Cancels the previous task first, so two tasks never count the same timer down.
			if (task != null)
				controller.cancelTimerTask(task);
			
			// counts the value down once a second
			task = new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs once a second after a one-second delay. Example from 61: the first tick
					// gives 60, which queries the device so its reply replaces the local count
					// through mergeFrom. Every tick sends a change event.
					if (value > 1)
					{
						// under the lock mergeFrom holds, so a value merged meanwhile is not lost
						synchronized (ChannelTimer.this)
						{
							value--;
						}
						
						if (value % 60 == 0)
						{
							controller.sendQueryTimer(index);
						}
						
						controller.notifyEvent(EVENT_TIMER_TYPE1_CHANGED, ChannelTimer.this);
					}
					else if (value == 1)
					{
						// At 1 the count is not decremented; it stays until the device reply,
						// merged through mergeFrom, supplies the next value. At 0 or below the
						// task cancels itself.
						controller.notifyEvent(EVENT_TIMER_TYPE1_CHANGED, ChannelTimer.this);
						controller.sendQueryTimer(index);
					}
					else
					{
						controller.cancelTimerTask(this);
						task = null;
					}
				}
			};
			controller.scheduleTimerTask(task);
		}
		
		@Override
		public void attachController(AbstractDeviceController controller)
		{
			super.attachController(controller);
			// The countdown can only start after attachment, because scheduling goes through the
			// controller.
			if (value > 0)
			{
				scheduleCountdown();
			}
		}
		
		@Override
		public synchronized boolean mergeFrom(Control other)
		{
			// Returns false for other control types and when every field matches, so identical
			// data raises no timer event; index is compared but never copied.
			if (!(other instanceof ChannelTimer))
				return false;
			
			ChannelTimer another = (ChannelTimer)other;
			if (index == another.index && value == another.value && trigger == another.trigger &&
					threshold == another.threshold && delay == another.delay)
				return false;
			
			// Only a changed value touches the countdown: a positive value restarts it, and zero
			// or less cancels the running task.
			if (value != another.value)
			{
				value = another.value;
				if (value > 0)
				{
					scheduleCountdown();
				}
				else if (task != null)
				{
					controller.cancelTimerTask(task);
				}
			}
			
			trigger = another.trigger;
			threshold = another.threshold;
			delay = another.delay;
			return true;
		}

		@Override
		public byte[] toBytes()
		{
			// Bytes 0-1 hold the count, as the low byte and then six high bits. Example: value 300
			// gives 0x2C and 0x01. ControlDecoder.create reads the same layout back.
			byte[] data = new byte[4];
			
			// value
			data[0] = (byte)value;
			data[1] = (byte)(value >> 8 & 0x3f);
			
			// For CHANNEL_VALUE, bit 7 of byte 1 is set, byte 2 is the delay and byte 3 the
			// threshold. CHANNEL_PRESET keeps that order but cuts the delay to 5 bits. For the
			// group triggers, bits 6-7 of byte 2 hold the trigger, its low 5 bits the threshold
			// and byte 3 the delay.
			switch (trigger)
			{
				case CHANNEL_VALUE:
					data[1] |= 0x80;
					data[2] = (byte)delay;
					data[3] = (byte)threshold;
					break;
				case CHANNEL_PRESET:
					data[2] = (byte)(delay & 0x1F);
					data[3] = (byte)threshold;
					break;
				case GROUP_VALUE:
					data[2] |= 0x40;
					data[2] |= threshold & 0x1F;
					data[3] = (byte)delay;
					break;
				case GROUP_PRESET:
					data[2] |= 0x80;
					data[2] |= threshold & 0x1F;
					data[3] = (byte)delay;
					break;
				default:
					break;
			}
			
			return data;
		}
	}
	
	/**
	 * Membership comes from a bit mask in groupValues[indexValue], with one bit per channel
	 * offset; a linked timer control is built from timerValues[timerIndex].
	 */
	public abstract class AbstractGroup extends AbstractItem implements Group
	{
		protected int           timerIndex;
		protected List<Channel> channels = new ArrayList<>();
		protected Control       control;
		
		public AbstractGroup(int index, int indexValue, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex);
			
			this.timerIndex = timerIndex;
		}
		
		@Override
		public void setName(String name)
		{
			// not supported
		}
		
		@Override
		public void setPreset(Preset preset)
		{
			// Posts message 1207 with applyPreset set; ConnectedHandler runs it as a
			// ChangeGroupOnOffTask.
			changeGroup(new GroupChange(this, true, preset));
		}
		
		@Override
		public boolean refresh()
		{
			AppLog.logDebug(getTag(), "AbstractGroup.refreshValue()");
			AppLog.logDebug(getTag(), "mIndexOfValue=" + indexValue);
			
			// Reads channel offsets, so it gives correct results only after assignChannelOffsets
			// has run.
			byte[] groupValue = groupValues.get(indexValue);
			List<Channel> belongedChannels = new ArrayList<>();
			for (int i = 0; i < getOuter().channels.size(); i++)
			{
				AbstractNamedChannel channel = (AbstractNamedChannel)getOuter().channels.get(i);
				if (belongsTo(groupValue, channel))
					belongedChannels.add(channel);
			}
			
			// Compares the new membership with the stored list; any difference replaces the whole
			// list and returns true.
			boolean allChannelsAreSame = belongedChannels.size() == channels.size();
			if (allChannelsAreSame)
			{
				for (Channel channel : belongedChannels)
				{
					if (!channels.contains(channel))
					{
						allChannelsAreSame = false;
						break;
					}
				}
			}
			
			if (allChannelsAreSame)
			{
				return false;
			}
			else
			{
				channels.clear();
				channels.addAll(belongedChannels);
				return true;
			}
		}
		
		private boolean belongsTo(byte[] groupValue, AbstractNamedChannel channel)
		{
			// A channel belongs only when all of its weight bits are set. Example: a color LED at
			// offset 8 has weight 4 and needs bits 8-11, the low nibble of byte 1.
			for (int i = channel.getOffset(); i < channel.getOffset() + getOuter().channelWeight(channel); i++)
			{
				if ((groupValue[i / 8] & 1 << i % 8) != 0)
				{
					// nothing
				}
				else
				{
					return false;
				}
			}
			return true;
		}
		
		@Override
		public boolean isActive()
		{
			// A group is active when any member channel is; an empty group is never active.
			for (Channel channel : channels)
			{
				if (channel.isActive())
				{
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean isValueLinked()
		{
			// Follows the same steps as AbstractNamedChannel.refreshLinked: the first control is
			// attached and kept, and later ones are merged into it.
			if (timerIndex < 0)
				return false;
			
			if (controlFactory == null)
				return false;
			
			Control newControl =
				controlFactory.create(timerIndex, timerValues.get(timerIndex));
			
			if (control == null)
			{
				newControl.attachController(AbstractDeviceController.this);
				control = newControl;
				return true;
			}
			else
			{
				return control.mergeFrom(newControl);
			}
		}
		
		@Override
		public boolean refreshGroup()
		{
			// Both calls run; a short-circuit would skip the timer refresh whenever membership had
			// changed.
			boolean value = refresh();
			boolean linked = isValueLinked();
			return value || linked;
		}
		
		@Override
		public List<Channel> getChannels()
		{
			// Returns a copy, so callers cannot change the membership list.
			List<Channel> channels = new ArrayList<>();
			channels.addAll(this.channels);
			return channels;
		}
		
		private void changeGroup(GroupChange change)
		{
			AppLog.logDebug(getTag(), "changeGroup(" + change.group.getIndex() + ")");
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", change);
			handler.sendMessage(handler.obtainMessage(1207, bundle));
		}
		
		@Override
		public Control getValueHolder()
		{
			return control;
		}
		
		/**
		 * Payload of message 1216, handed to ChangeGroupChannelValueTask.
		 */
		public class GroupChannelRef
		{
			public Group group;
			public int   index;
			public int   value;
		}
		
		/**
		 * Payload of message 1212, handed to ChangeGroupValueTask.
		 */
		public class GroupValueRef
		{
			public Group group;
			public int   index;
			public int   value;
		}
		
		/**
		 * Payload of message 1207; preset is the preset to apply when applyPreset is true.
		 */
		public class GroupChange
		{
			public final Group group;
			public final boolean applyPreset;
			public final Preset preset;
			
			public GroupChange(Group group, boolean applyPreset, Preset preset)
			{
				this.group = group;
				this.applyPreset = applyPreset;
				this.preset = preset;
			}
		}
		
		/**
		 * Payload for saving one group (message 1206) or, in a list, several groups (1217); owner
		 * must be set, because buildValues reads its stored mask length and the controller's
		 * channel weights.
		 */
		public class GroupValueBuilder
		{
			public Group         group;
			public List<Channel> channels;
			public Preset        preset;
			public Channel       channel;
			
			AbstractGroup owner;
			
			public int getGroupIndex()
			{
				return group.getIndex();
			}
			
			public GroupChange createChange(boolean applyPreset)
			{
				return owner.new GroupChange(group, applyPreset, preset);
			}
			
			public byte[] buildValues()
			{
				// Output is as long as the owner's stored mask and has the bits of each listed
				// channel set, the inverse of belongsTo. Example: a relay at offset 3 and a screen
				// at offset 8 give 0x08 in byte 0 and 0x01 in byte 1.
				byte[] value = new byte[owner.getOuter().groupValues.get(owner.indexValue).length];
				
				for (int i = 0; i < channels.size(); i++)
				{
					AbstractNamedChannel channel = (AbstractNamedChannel)channels.get(i);
					int weight = owner.getOuter().channelWeight(channel);
					
					for (int w = 0; w < weight; w++)
					{
						int channelIndex = channel.getOffset() + w;
						value[channelIndex / 8] |= 1 << channelIndex % 8;
					}
				}
				
				return value;
			}
		}
		
		// for inner class
		final AbstractDeviceController getOuter()
		{
			return AbstractDeviceController.this;
		}
	}
	
	/**
	 * A group with no value slot and no name key: refresh never changes its channel list, so
	 * refreshGroup only follows the linked timer.
	 */
	public abstract class AbstractIndexedGroup extends AbstractGroup
	{
		public AbstractIndexedGroup(int index, int timerIndex)
		{
			super(index, -1, -1, timerIndex);
		}
		
		@Override
		public void setName(String name)
		{
			super.setName(name);
		}
		
		@Override
		public boolean refresh()
		{
			return false;
		}
		
		@Override
		public boolean isActive()
		{
			return super.isActive();
		}
		
		@Override
		public boolean refreshGroup()
		{
			return isValueLinked();
		}
		
		@Override
		public List<Channel> getChannels()
		{
			return super.getChannels();
		}
		
		@Override
		public int getIndex()
		{
			return super.getIndex();
		}
		
		@Override
		public String getName()
		{
			return super.getName();
		}
	}
	
	/**
	 * Sensors are created with index, indexValue, groupIndex and timerIndex all 0, and
	 * channelWeight gives them two offset bits. SensorValue is the two-byte payload of message
	 * 1203, written by ChangeColdWarmLedTask.
	 */
	public abstract class AbstractSensor extends AbstractChannel implements Sensor
	{
		protected AbstractSensor()
		{
			super(0, 0, 0, 0);
		}
		
		public class SensorValue
		{
			public int first;
			public int second;
			public AbstractSensor sensor;
			
			public int getIndexValue()
			{
				return sensor.indexValue;
			}
			
			public byte[] toBytes()
			{
				return new byte[] { (byte)first, (byte)second };
			}
		}
	}
	
	/**
	 * Reads four bytes from indexValue: the byte kept as red, then r, g and b. It also keeps
	 * brightestColor, the color scaled so its strongest component is 255, and brightness, the
	 * ratio between the two, which the brightness steps use.
	 */
	public abstract class AbstractColorLed extends AbstractChannel implements ColorLed
	{
		private int     red = 0;
		private int     rgb = 0xFF000000;
		
		private Integer brightestColor;
		
		private float   brightness;
		
		public void setColor(int red, int rgb)
		{
			// Only a different pair posts message 1204; equal values send nothing.
			if (this.red != red || this.rgb != rgb)
			{
				ColorLedValue value = new ColorLedValue(this, red, rgb);
				changeColorLed(value);
			}
		}
		
		private void changeColorLed(ColorLedValue value)
		{
			AppLog.logDebug(getTag(), "changeColorLed(" + value.led.getIndex() + ")");
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", value);
			handler.sendMessage(handler.obtainMessage(1204, bundle));
		}
		
		@Override
		public boolean refresh()
		{
			int red = AndroidUtils.toUnsigned(channelValues[indexValue]);
			int r = AndroidUtils.toUnsigned(channelValues[indexValue + 1]);
			int g = AndroidUtils.toUnsigned(channelValues[indexValue + 2]);
			int b = AndroidUtils.toUnsigned(channelValues[indexValue + 3]);
			int rgb = Color.rgb(r, g, b);
			
			// brightestColor is only set here when none is known, and it is dropped when the color
			// turns black, which disables brightness steps until a color is seen again. After
			// color and group changes, handleTaskEvent recomputes it directly.
			if (brightestColor == null && rgb != 0xFF000000)
				updateBrightestColor(rgb);
			else if (brightestColor != null && rgb == 0xFF000000)
				brightestColor = null;
			
			boolean valueChanged = this.red != red || this.rgb != rgb;
			if (valueChanged)
			{
				this.red = red;
				this.rgb = rgb;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean isActive()
		{
			// Active when any of r, g or b is nonzero; the red byte is not considered.
			return Color.red(rgb) > 0 || Color.green(rgb) > 0 || Color.blue(rgb) > 0;
		}
		
		public int getRed()
		{
			return red;
		}
		
		public int getColor()
		{
			return rgb;
		}
		
		public void increaseBrightness()
		{
			AppLog.logDebug(getTag(), "increaseBrightness()");
			
			// Both steps need a known brightestColor, otherwise nothing is sent; the change goes
			// out as message 1219 and SetColorLedBrightnessTask applies it.
			if (brightestColor == null)
			{
				AppLog.logDebug(getTag(), "brightest color not set, can not adjust brightness");
				return;
			}
			
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", new ColorBrightnessChange(this, true));
			handler.sendMessage(handler.obtainMessage(1219, bundle));
		}
		
		public void decreaseBrightness()
		{
			AppLog.logDebug(getTag(), "decreaseBrightness()");
			
			if (brightestColor == null)
			{
				AppLog.logDebug(getTag(), "brightest color not set, can not adjust brightness");
				return;
			}
			
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", new ColorBrightnessChange(this, false));
			handler.sendMessage(handler.obtainMessage(1219, bundle));
		}
		
		public AbstractColorLed(int index, int indexValue, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex, timerIndex);
		}
		
		public class ColorBrightnessChange
		{
			public final AbstractColorLed led;
			public final boolean          increase;

			public ColorBrightnessChange(AbstractColorLed led, boolean increase)
			{
				this.led = led;
				this.increase = increase;
			}
			
			public float nextBrightness()
			{
				// Steps by 0.1 and caps at 1 going up; going down, a brightness under 0.1 is kept
				// as is. Example: 0.05 stays 0.05, and 0.95 becomes 1.0.
				if (increase)
				{
					// increase by 0.1
	                return Math.min(1.f, led.brightness + 0.1f);
	            }
				else
				{
					if (led.brightness < 0.1f)
						return led.brightness;
					
	                return led.brightness - 0.1f;
	            }
			}
			
			public ColorLedValue toValue()
			{
				// Scales each component of brightestColor by the next brightness and keeps the
				// current red byte. Example: a brightest color of (255,127,0) at 0.492 gives
				// (125,62,0).
				if (led.brightestColor == null)
					return null;
				
				float opacity = nextBrightness();
				
				int red = (int)(Color.red(led.brightestColor) * opacity);
				int green = (int)(Color.green(led.brightestColor) * opacity);
				int blue = (int)(Color.blue(led.brightestColor) * opacity);
				int color = Color.rgb(red, green, blue);
				return new ColorLedValue(led, led.getRed(), color);
			}
		}
		
		public class ColorLedValue
		{
			public final AbstractColorLed led;
			public final int red;
			public final int color;
			
			public ColorLedValue(AbstractColorLed led, int red, int color)
			{
				this.led = led;
				this.red = red;
				this.color = color;
			}
			
			public int getIndexValue()
			{
				return led.indexValue;
			}
			
			public byte[] toBytes()
			{
				// Byte order red, r, g, b matches the order in which refresh reads from
				// indexValue.
				return new byte[] { (byte)red, (byte)Color.red(color), (byte)Color.green(color), (byte)Color.blue(color) };
			}
		}
		
		void updateBrightness(float brightness)
		{
			// Called with the brightness the device accepted after SetColorLedBrightnessTask.
			AppLog.logDebug(getTag(), "updateBrightness(" + brightness + ")");
			
			if (this.brightness != brightness)
			{
				this.brightness = brightness;
			}
			else
			{
				AppLog.logDebug(getTag(), "no change, do nothing");
			}
		}
		
		void updateBrightestColor(int brightestColor)
		{
			AppLog.logDebug(getTag(), "updateBrightestColorAndBrightness(" +
					AndroidUtils.colorToString(brightestColor) + ")");
			
			int newBrightestColor;
			float newBrightness;
			
			if (brightestColor == Color.rgb(0, 0, 0))
			{
				// black is shown as white at zero brightness
				newBrightestColor = Color.rgb(255, 255, 255);
				newBrightness = 0;
			}
			else
			{
				// Example: rgb(100,50,0) scales by 2.55 to (255,127,0), with brightness 100/255,
				// about 0.39.
				newBrightestColor = normalizeColor(brightestColor);
				newBrightness = calculateBrightness(brightestColor, newBrightestColor);
			}
			
			// update if changed
			if (this.brightestColor == null ||
				this.brightestColor != newBrightestColor ||
				this.brightness != newBrightness)
			{
				this.brightestColor = newBrightestColor;
				this.brightness = newBrightness;
			}
			
			AppLog.logDebug(getTag(), "mBrightestColor=" +
				AndroidUtils.colorToString(this.brightestColor) + ", mBrightness=" + this.brightness);
		}
		
		private float calculateBrightness(int currentColor, int brightestColor)
		{
			int cr = Color.red(currentColor);
			int cg = Color.green(currentColor);
			int cb = Color.blue(currentColor);
			
			int br = Color.red(brightestColor);
			int bg = Color.green(brightestColor);
			int bb = Color.blue(brightestColor);
			
			// Ratio of the strongest component before and after normalizing, so it lies in 0..1.
			float opacity = Math.max(Math.max(cr, cg), cb) * 1f /
				Math.max(Math.max(br, bg), bb);
			
			return opacity;
		}
		
		private int normalizeColor(int brightestColor)
		{
			int r = Color.red(brightestColor);
			int g = Color.green(brightestColor);
			int b = Color.blue(brightestColor);
			
			// Every component is stretched by the same factor, which keeps the hue, and Math.min
			// caps each result at 255.
			float rate = 255f / Math.max(Math.max(r, g), b);
			
			r = Math.min(255, (int)(r * rate));
			g = Math.min(255, (int)(g * rate));
			b = Math.min(255, (int)(b * rate));
			
			return Color.rgb(r, g, b);
		}
	}
	
	/**
	 * Base for channels: names come from channelNames[groupIndex], the timer control from
	 * timerValues[timerIndex], and offset is the bit position in group masks set by
	 * assignChannelOffsets.
	 */
	public abstract class AbstractNamedChannel extends AbstractItem implements Channel
	{
		protected int     timerIndex;
		private int       offset;
		protected Control valueHolder;
		
		public AbstractNamedChannel(int index, int indexValue, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex);
			
			this.timerIndex = timerIndex;
		}
		
		@Override
		public void setName(String name)
		{
			// Posts message 1205; the name changes locally only after RenameModuleTask completes
			// and updateChannelName runs.
			changeName(new ChannelNameChange(this, name));
		}
		
		void setOffset(int offset)
		{
			this.offset = offset;
		}
		
		@Override
		public boolean refreshName()
		{
			if (groupIndex < 0)
				return false;
			
			String newChannelName = channelNames.get(groupIndex);
			if (!TextUtils.equals(name, newChannelName))
			{
				name = newChannelName;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean refreshLinked()
		{
			// A negative timerIndex or a missing factory means no linked control, so no change is
			// reported.
			if (timerIndex < 0)
				return false;
			
			if (controlFactory == null)
				return false;
			
			Control newControl =
				controlFactory.create(timerIndex, timerValues.get(timerIndex));
			// Only the first control is attached and kept. Later ones only pass their fields on
			// through mergeFrom.
			if (valueHolder == null)
			{
				newControl.attachController(AbstractDeviceController.this);
				valueHolder = newControl;
				return true;
			}
			else
			{
				return valueHolder.mergeFrom(newControl);
			}
		}
		
		@Override
		public boolean refreshAll()
		{
			// All three refreshes run, so none is skipped by a short-circuit.
			boolean value = refresh();
			boolean name = refreshName();
			boolean linked = refreshLinked();
			return value || name || linked;
		}
		
		public int getOffset()
		{
			return offset;
		}
		
		@Override
		public Control getValueHolder()
		{
			return valueHolder;
		}
		
		private void changeName(ChannelNameChange nameChange)
		{
			AppLog.logDebug(getTag(), "changeName(" + nameChange.channel.getIndex() + ")");
			// keep only the latest pending rename
			handler.removeMessages(1205);
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", nameChange);
			handler.sendMessage(handler.obtainMessage(1205, bundle));
		}
		
		public class ChannelNameChange
		{
			public final Channel channel;
			public final String  name;
			
			public ChannelNameChange(Channel channel, String name)
			{
				this.channel = channel;
				this.name = name;
			}
		}
	}
	
	/**
	 * Several relays can share one value byte, each owning the bit at bitIndex; sortChannels and
	 * assignChannelOffsets order and pack relays by that bit.
	 */
	public abstract class AbstractRelay extends AbstractNamedChannel implements Relay
	{
		private boolean on;
		private int     bitIndex; // used by relay
		
		public AbstractRelay(int index, int indexValue, int bitIndex, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex, timerIndex);
			
			this.bitIndex = bitIndex;
		}
		
		public void setRelay(boolean on)
		{
			RelayChange relayChange = new RelayChange(this, on);
			changeRelay(relayChange);
		}
		
		@Override
		public boolean refresh()
		{
			// Example: byte 0x05 with bitIndex 2 reads as on.
			boolean newOn = (channelValues[indexValue] & 1 << bitIndex) != 0;
			
			boolean relayValueChanged = newOn != on;
			if (relayValueChanged)
			{
				on = newOn;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean isActive()
		{
			return on;
		}
		
		@Override
		public int getBitIndex()
		{
			return bitIndex;
		}
		
		private void changeRelay(RelayChange relayChange)
		{
			AppLog.logDebug(getTag(), "changeRelay(" + relayChange.relay.getIndex() + ")");
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", relayChange);
			handler.sendMessage(handler.obtainMessage(1201, bundle));
		}
		
		public RelayChange toggleRelayChange()
		{
			// Builds the change to the opposite of the last refreshed state without sending it.
			return new RelayChange(this, !on);
		}
		
		public class RelayChange
		{
			public final AbstractRelay relay;
			public final boolean on;

			public RelayChange(AbstractRelay relay, boolean on)
			{
				this.relay = relay;
				this.on = on;
			}
			
			public int getIndexValue()
			{
				return relay.indexValue;
			}
			
			public byte[] toBytes()
			{
				// Starts from the current shared byte and changes only this relay's bit, so the
				// other relays in the byte keep their state. Example: 0x05 with bitIndex 1 turned
				// on gives 0x07.
				byte value = channelValues[relay.indexValue];
				value = on ? (byte)(value | (1 << relay.bitIndex)) :
					(byte)(value & ~(1 << relay.bitIndex));
				return new byte[] { value };
			}
		}
	}
	
	public abstract class AbstractChannel extends AbstractNamedChannel
	{
		public AbstractChannel(int index, int indexValue, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex, timerIndex);
		}
	}
	
	/**
	 * A one-byte value channel clamped to 0..100; changes go out as message 1202 and run as
	 * ChangeScrTask.
	 */
	public abstract class AbstractScreen extends AbstractNamedChannel implements Screen
	{
		private int screenValue;
		
		public AbstractScreen(int index, int indexValue, int groupIndex, int timerIndex)
		{
			super(index, indexValue, groupIndex, timerIndex);
		}
		
		public void setScreenValue(int value)
		{
			ScreenValueChange screenValueChange = new ScreenValueChange(this, value);
			changeScreen(screenValueChange);
		}
		
		@Override
		public boolean refresh()
		{
			// Example: a stored byte of 0xC8 reads as 200 and is clamped to 100.
			int newScreenValue = AndroidUtils.toUnsigned(channelValues[indexValue]);
			newScreenValue = Math.min(100, newScreenValue);
			boolean screenValueChanged = newScreenValue != screenValue;
			if (screenValueChanged)
			{
				screenValue = newScreenValue;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean isActive()
		{
			return screenValue > 0;
		}
		
		public int getScreenValue()
		{
			return screenValue;
		}
		
		@Override
		public boolean refreshLinked()
		{
			if (timerIndex < 0)
				return false;
			
			if (controlFactory == null)
				return false;
			
			Control newControl =
				controlFactory.create(timerIndex, timerValues.get(timerIndex));
			if (valueHolder == null)
			{
				newControl.attachController(AbstractDeviceController.this);
				valueHolder = newControl;
				return true;
			}
			else
			{
				return valueHolder.mergeFrom(newControl);
			}
		}
		
		private void changeScreen(ScreenValueChange screenValueChange)
		{
			AppLog.logDebug(getTag(), "changeScr(" + screenValueChange.screen.getIndex() + ")");
			// keep only the latest pending change
			handler.removeMessages(1202);
			ValueStore bundle = new ValueStore();
			bundle.put("attachments.key.object", screenValueChange);
			handler.sendMessage(handler.obtainMessage(1202, bundle));
		}
		
		public class ScreenValueChange
		{
			public final AbstractScreen screen;
			public final int            value;
			
			public ScreenValueChange(AbstractScreen screen, int value)
			{
				this.screen = screen;
				this.value = value;
			}
			
			public int getIndexValue()
			{
				return screen.indexValue;
			}
			
			public byte[] toBytes()
			{
				return new byte[] { (byte)value };
			}
		}
	}
	
	public AbstractDeviceController(Context context, BluetoothDevice device, int connectionInterval, boolean autoReconnect, Looper deviceLooper, boolean passiveExit)
	{
		// Both constructors pass their arguments to PasswordDevice unchanged; the model stays
		// empty until a connection runs ConnectingHandler.
		super(context, device, connectionInterval, autoReconnect, deviceLooper, passiveExit);
	}

	public AbstractDeviceController(Context context, String name, String deviceAddress, Looper deviceLooper, boolean passiveExit)
	{
		super(context, name, deviceAddress, deviceLooper, passiveExit);
	}
	
	private void sendChangeTimer(TimerRequest timer)
	{
		AppLog.logDebug(getTag(), "changeTimer(" + timer.control.getIndex() + ")");
		// Drops a pending timer change, so only the latest request is sent.
		handler.removeMessages(1213);
		ValueStore bundle = new ValueStore();
		bundle.put("attachments.key.object", timer);
		handler.sendMessage(handler.obtainMessage(1213, bundle));
	}
	
	private void sendQueryTimer(int timerIndex)
	{
		AppLog.logDebug(getTag(), "queryTimer(" + timerIndex + ")");
		// Removes any pending query before posting, even one for another timer index, so at most
		// one query waits at a time.
		handler.removeMessages(1214);
		ValueStore bundle = new ValueStore();
		bundle.put("attachments.key.object", Integer.valueOf(timerIndex));
		handler.sendMessage(handler.obtainMessage(1214, bundle));
	}
	
	/**
	 * Must be set before timers load; without it refreshLinked and isValueLinked never create
	 * controls.
	 */
	public void setControlFactory(ControlFactory controlFactory)
	{
		this.controlFactory = controlFactory;
	}
	
	private List<Preset> collectSelectedPresets()
	{
		// Returns the presets whose setup flag changed on this refresh, not all presets that are
		// set up.
		List<Preset> havePresets = new ArrayList<>();
		
		for (Preset preset : presets)
		{
			if (preset.refreshSetup())
				havePresets.add(preset);
		}
		
		return havePresets;
	}
	
	private List<Preset> collectInUsePresets()
	{
		// Returns the presets whose in-use state changed on this refresh, normally the old and the
		// new current preset.
		List<Preset> inUsePresets = new ArrayList<>();
		
		for (Preset preset : presets)
		{
			if (preset.refreshInUse())
			{
				inUsePresets.add(preset);
			}
		}
		
		return inUsePresets;
	}
	
	private void updatePresetSetupState(final int presetIndex, boolean silent)
	{
		// Sets the preset's bit if it was clear and refreshes every preset's setup flag; a bit
		// that is already set changes nothing. Example: preset 10 sets 0x04 in byte 1.
		AppLog.logDebug(getTag(), "updatePresetSetupStateInternal(" + presetIndex + ", " + silent + ")");
		
		// update model first
		int flagsIndex = presetIndex / 8;
		if ((presetSetupFlags[flagsIndex] & 1 << presetIndex % 8) == 0)
		{
			presetSetupFlags[flagsIndex] |= 1 << presetIndex % 8;
			
			List<Preset> selectedPresets = collectSelectedPresets();
			
			if (!silent && selectedPresets.size() > 0)
			{
				notifyEvent(EVENT_PRESET_INFO_CHANGED, null);
			}
		}
	}
	
	private void updateWorkMode(int newWorkMode, boolean silent)
	{
		AppLog.logDebug(getTag(), "updateWorkModeInternal(" + newWorkMode + ", " + silent + ")");
		if (workMode != newWorkMode)
		{
			workMode = newWorkMode;
		}
	}
	
	private void cancelTimerTask(TimerTask task)
	{
		if (timer == null)
			return;
		
		// Locks on the timer object, so scheduling and cancelling from different threads do not
		// interleave.
		synchronized (timer)
		{
			task.cancel();
		}
	}
	
	private void scheduleTimerTask(TimerTask task)
	{
		if (timer == null)
			return;
		
		synchronized (timer)
		{
			// The first run comes one second after scheduling, then one every second.
			timer.schedule(task, 1000L, 1000L);
		}
	}
	
	protected void updateChannelName(SparseArray<String> channelNames, boolean silent)
	{
		// Stores changed names, refreshes every channel's name and sends one
		// EVENT_CHANNEL_NAME_CHANGED for each channel whose name changed.
		AppLog.logDebug(getTag(), "updateChannelNameInternal(., " + silent + ")");
		
		// update model first
		for (int i = 0; i < channelNames.size(); i++)
		{
			int channelIndex = channelNames.keyAt(i);
			String newChannelName = channelNames.valueAt(i);
			String channelName = this.channelNames.get(channelIndex);
			if (!TextUtils.equals(newChannelName, channelName))
			{
				this.channelNames.put(channelIndex, newChannelName);
			}
		}
		
		List<Channel> changedChannels = getChannelsForNameChanged();
		
		if (!silent)
		{
			for (Channel channel : changedChannels)
			{
				notifyEvent(EVENT_CHANNEL_NAME_CHANGED, channel);
			}
		}
	}
	
	/**
	 * Turns the posted message codes 1200 to 1219 into device tasks; results come back through
	 * handleTaskEvent and failures through handleTaskError.
	 */
	protected abstract class ConnectedHandler extends PasswordTask {

		public ConnectedHandler(final DeviceEngine host) {
			super(host);
		}

		@Override
		public boolean processMessage(final Message msg) {
			// Messages that the base class handles never reach the switch below.
			if (super.processMessage(msg))
				return true;

			switch (msg.what) {
			case 1200: // shut down all channels
			{
				ShutdownAllModulesTask task =
					new ShutdownAllModulesTask(channelCount);
				addTask(task);
				return true;
			}
			case 1201: // change relay
			{
				AbstractRelay.RelayChange relayChange = (AbstractRelay.RelayChange)((ValueStore)msg.obj)
					.get("attachments.key.object");
				
				ChangeRelayTask task = new ChangeRelayTask(relayChange);
				addTask(task);
				
				return true;
			}
			case 1202: // change screen value
			{
				AbstractScreen.ScreenValueChange dimmerValueChange = (AbstractScreen.ScreenValueChange) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				ChangeScrTask task = new ChangeScrTask(dimmerValueChange, channelCount);
				addTask(task);
				
				return true;
			}
			case 1203: // change sensor value
			{
				AbstractSensor.SensorValue sensorValue = (AbstractSensor.SensorValue) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				ChangeColdWarmLedTask task = new ChangeColdWarmLedTask(sensorValue);
				addTask(task);
				return true;
			}
			case 1204: // change color led
			{
				AbstractColorLed.ColorLedValue gbLedValue = (AbstractColorLed.ColorLedValue)((ValueStore)msg.obj)
					.get("attachments.key.object");
				
				ChangeColorLedTask task = new ChangeColorLedTask(gbLedValue);
				// Drops color tasks still queued, so only the latest color is written.
				removeTasksOfSameType(task);
				addTask(task);
				return true;
			}
			case 1205: // rename channel
			{
				AbstractNamedChannel.ChannelNameChange nameChange = (AbstractNamedChannel.ChannelNameChange)((ValueStore)msg.obj)
					.get("attachments.key.object");
				
				RenameModuleTask task = new RenameModuleTask();
				task.setRenameInfo(nameChange);
				addTask(task);
				return true;
			}
			case 1206: // save group
			{
				AbstractGroup.GroupValueBuilder groupValue = (AbstractGroup.GroupValueBuilder) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				SaveGroupValueTask task = new SaveGroupValueTask();
				task.setGroup(groupValue, channelCount);
				addTask(task);
				return true;
			}
			case 1207: // switch group
			{
				AbstractGroup.GroupChange groupChange = (AbstractGroup.GroupChange) ((ValueStore) msg.obj)
						.get("attachments.key.object");
					
				ChangeGroupOnOffTask task = new ChangeGroupOnOffTask();
				task.setConfig(groupChange, channelCount);
				addTask(task);
				return true;
			}
			case 1208: // save preset
			{
				int presetIndex = (Integer)((ValueStore)msg.obj).get("attachments.key.object");
				
				SavePresetValueTask task = new SavePresetValueTask(presetIndex, channelCount);
				addTask(task);
				return true;
			}
			case 1209: // apply preset
			{
				int presetIndex = (Integer)((ValueStore)msg.obj).get("attachments.key.object");
				
				ApplyPresetValueTask task = new ApplyPresetValueTask();
				task.setChannelRange(presetIndex, channelCount);
				addTask(task);
				
				return true;
			}
			case 1210: // cancel preset in use
			{
				CancelPresetInUseTask task = new CancelPresetInUseTask();
				task.setChannelCount(channelCount);
				addTask(task);
				return true;
			}
			case 1211: // rename preset
			{
				AbstractPreset.PresetNameChange nameChange = (AbstractPreset.PresetNameChange)((ValueStore)msg.obj)
						.get("attachments.key.object");
					
				RenamePresetTask task = new RenamePresetTask();
				task.setInfo(nameChange);
				addTask(task);
				return true;
			}
			case 1212: // change group value
			{
				AbstractGroup.GroupValueRef groupIndex = (AbstractGroup.GroupValueRef) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				ChangeGroupValueTask task = new ChangeGroupValueTask();
				task.setConfig(groupIndex, channelCount);
				addTask(task);
				return true;
			}
			case 1213: // change timer
			{
				final TimerRequest timer =
					(TimerRequest)((ValueStore)msg.obj).get("attachments.key.object");
				
				ChangeTimerTask task = new ChangeTimerTask();
				task.setTimerConfig(timer);
				addTask(task);
				return true;
			}
			case 1214: // query timer
			{
				final int timerIndex = (Integer)((ValueStore)msg.obj).get("attachments.key.object");
				
				// 获取定时状态
				GetTimerValueTask task = new GetTimerValueTask(timerIndex);
				addTask(task);
				return true;
			}
			case 1215: // pending channel value timed out, read all values again
			{
				// Acts only while a fragment is still pending; a successful join removes this
				// message first.
				if (pendingChannelValue != null)
				{
					pendingChannelValue = null;
					wrongDataReceived = false;
					
					ChannelValueTask task = new ChannelValueTask();
					// Re-reads the full range 0 to channelCount - 1.
					task.setRange(0, channelCount - 1);
					addTask(task);
				}
				return true;
			}
			case 1216: // change group channel value
			{
				AbstractGroup.GroupChannelRef groupChannelRef = (AbstractGroup.GroupChannelRef) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				ChangeGroupChannelValueTask task = new ChangeGroupChannelValueTask();
				task.setChannelValues(groupChannelRef, channelCount);
				addTask(task);
				return true;
			}
			case 1217: // save several groups
			{
				@SuppressWarnings("all")
				List<AbstractGroup.GroupValueBuilder> groups = (List<AbstractGroup.GroupValueBuilder>)msg.obj;
				SaveGroupValuesTask task = new SaveGroupValuesTask();
				task.setGroups(groups, channelCount);
				addTask(task);
				return true;
			}
			case 1218: { // clear preset
				final int presetIndex = (Integer) ((ValueStore) msg.obj)
						.get("attachments.key.object");
				
				// set preset values to FF
				byte[] values = new byte[channelCount];
				for (int i = 0; i < values.length; i++)
					values[i] = (byte) 0xFF;
				// Only this one preset slot is written, with an array channelCount long.
				SparseArray<byte[]> presetValues = new SparseArray<>();
				presetValues.put(presetIndex, values);
				SetPresetValuesTask task = new SetPresetValuesTask();
				task.setPresetValues(presetValues);
				addTask(task);
				return true;
			}
			case 1219: // change brightness
			{
				AbstractColorLed.ColorBrightnessChange colorBrightnessChange = (AbstractColorLed.ColorBrightnessChange)((ValueStore)msg.obj)
					.get("attachments.key.object");
				
				SetColorLedBrightnessTask task = new SetColorLedBrightnessTask();
				task.setBrightness(colorBrightnessChange);
				addTask(task);
				return true;
			}
			default:
				break;
			}

			return false;
		}

		@Override
		protected String getTag() {
			return "ConnectedTaskHandler";
		}
		
		@Override
		public void reset() {
			super.reset();
			
			// Stops all running countdowns; the next ConnectingHandler.start creates a new Timer.
			timer.cancel();
			
			// clear the received ChannelValue
			pendingChannelValue = null;
			wrongDataReceived = false;
		}
	}
	
	/**
	 * Runs the connection sequence in the order getStateMap gives; applyState configures each step
	 * before it executes, and loadControls builds the item objects once all steps finish.
	 */
	protected class ConnectingHandler extends TaskSequence {
		public ConnectingHandler(DeviceEngine host) {
			super(host);
		}
		
		@Override
		protected void executePredefinedTask(final OadTask task, final Class type) {
			applyState(task, type);
			super.executePredefinedTask(task, type);
		}
		
		@Override
		protected LinkedHashMap<Class, Class> createBaseTransitions() {
			return getStateMap();
		}
		
		@Override
		public void start() {
			// A fresh Timer and an empty model must exist before the first task runs, because task
			// results write into them.
			timer = new Timer();
			resetState();
			super.start();
		}
		
		@Override
		protected void onAllTasksDone() {
			loadControls();
		}
		
		@Override
		protected String getTag() {
			return "ConnectingTaskHandler";
		}
	}
	
	protected void applyState(final OadTask task, final Class type) {
		// Fills each predefined task with its range or index list; channelCount is already known
		// here because ReadBasicInformationTask comes before these tasks in getStateMap.
		if (task instanceof ChannelValueTask) {
			((ChannelValueTask) task).setRange(0, channelCount - 1);
		} else if (task instanceof GetChannelNamesTask) {
			List<Integer> channelNameIndexes = getChannelNameIndexes();
			((GetChannelNamesTask) task).addChannelIndices(channelNameIndexes);
		} else if (task instanceof AllPresetValuesTask) {
			List<Integer> presetValueIndexes = getPresetValueIndexes();
			((AllPresetValuesTask) task).addPresetIndexes(presetValueIndexes, channelCount);
		} else if (task instanceof PresetNamesTask) {
			((PresetNamesTask) task).addPresetIndexes(getPresetIndexes());
		} else if (task instanceof GroupValuesTask) {
			((GroupValuesTask) task).addGroupIndexes(getGroupIndexes());
		} else if (task instanceof GroupNamesTask) {
			((GroupNamesTask) task).addGroupIndexes(getGroupNameIndexes());
		} else if (task instanceof GetTimerValuesTask) {
			((GetTimerValuesTask) task).addTimers(getTimerIndexes());
		}
	}
	
	/**
	 * Index lists default to empty; subclasses override them to choose which names, presets,
	 * groups and timers are read while connecting.
	 */
	protected List<Integer> getChannelNameIndexes() {
		return new ArrayList<>();
	}
	
	protected List<Integer> getPresetValueIndexes() {
		return new ArrayList<>();
	}
	
	protected List<Integer> getGroupNameIndexes() {
		return new ArrayList<>();
	}
	
	protected List<Integer> getPresetIndexes() {
		return new ArrayList<>();
	}
	
	protected List<Integer> getGroupIndexes() {
		return new ArrayList<>();
	}
	
	protected List<Integer> getTimerIndexes() {
		return new ArrayList<>();
	}

	@Override
	protected void handleTaskEvent(final OadTaskController controller,
			final OadTask task) {
		// While the controller is still running its sequence, updates are silent and send no
		// events.
		boolean silent = !controller.isDone();
		if (task instanceof ReadBasicInformationTask) {
			BasicInformationCharacteristic info = ((ReadBasicInformationTask) task)
					.getResult();
			
			deviceType = info.getVersion();
			channelCount = info.getChannelCount();
			presetCount = info.getPresetCount();
			groupCount = info.getGroupCount();
			timerCount = info.getTimerCount();
			workModeIndex = info.getWorkModeIndex();
			sceneCount = info.getSceneCount();
			sensorCount = info.getSensorCount();
			screenCount = info.getScreenCount();
			
			// Allocated here so later channel updates have somewhere to write; its length bounds
			// every range that updateChannelValue accepts.
			channelValues = new byte[channelCount];
		} else if (task instanceof ChannelValueTask) {
			byte[] value = ((ChannelValueTask) task).getResult().getValue();
			updateChannelValue(value, silent);
		} else if (task instanceof GetChannelNamesTask) {
			updateChannelName(
					((GetChannelNamesTask) task).getChannelNames(), silent);
		} else if (task instanceof PresetConfigurationTask) {
			IndexedData configuration = ((PresetConfigurationTask) task).getConfiguration();
			updatePresetConfiguration(configuration, silent);
		} else if (task instanceof AllPresetValuesTask) {
			SparseArray<byte[]> newPresetValues = ((AllPresetValuesTask) task).getValues();
			updatePresetValue(newPresetValues, silent);
		} else if (task instanceof PresetNamesTask) {
			SparseArray<String> presetNames = ((PresetNamesTask) task).getNames();
			updatePresetName(presetNames, silent);
		} else if (task instanceof GroupValuesTask) {
			SparseArray<byte[]> newGroupValues = ((GroupValuesTask) task).getValues();
			updateGroupValue(newGroupValues, silent);
		} else if (task instanceof GroupNamesTask) {
			SparseArray<String> groupNames = ((GroupNamesTask) task).getNames();
			updateGroupName(groupNames, silent);
		} else if (task instanceof GetTimerValuesTask) {
			SparseArray<byte[]> timerValues = ((GetTimerValuesTask)task).getValues();
			updateTimerValue(timerValues, silent);
		} else if (task instanceof GetSensorDataTask) {
			GetSensorDataTask sensorDataTask = (GetSensorDataTask)task;
			if (sensorDataTask.hasRange()) {
				updateSensor(sensorDataTask.getResult(), silent);
			}
		} else if (task instanceof ShutdownAllModulesTask) {
			byte[] value = ((ShutdownAllModulesTask)task).getResult().getValue();
			updateChannelValue(value, silent);
		} else if (task instanceof ChangeRelayTask) {
			byte[] value = ((ChangeRelayTask)task).getResult().getValue();
			// Updates silently and then sends one EVENT_CHANNEL_CHANGED with no item, however many
			// channels changed.
			updateChannelValue(value, true);
			if (!silent) {
				notifyEvent(EVENT_CHANNEL_CHANGED, null);
			}
		} else if (task instanceof ChangeScrTask) {
			byte[] value = ((ChangeScrTask)task).getResult().getValue();
			updateChannelValue(value, true);
			if (!silent) {
				notifyEvent(EVENT_CHANNEL_CHANGED, null);
			}
		} else if (task instanceof ChangeColdWarmLedTask) {
			byte[] value = ((ChangeColdWarmLedTask)task).getResult().getValue();
			updateChannelValue(value, true);
			if (!silent) {
				notifyEvent(EVENT_CHANNEL_CHANGED, null);
			}
		} else if (task instanceof ChangeColorLedTask) {
			ChangeColorLedTask task2 = (ChangeColorLedTask)task;
			byte[] value = task2.getResult().getValue();
			updateChannelValue(value, true);
			// Runs after updateChannelValue, so getColor already holds the value the device
			// returned.
			AbstractColorLed led = task2.getColorConfig().led;
			led.updateBrightestColor(led.getColor());
			if (!silent) {
				notifyEvent(EVENT_CHANNEL_CHANGED, null);
			}
		} else if (task instanceof RenameModuleTask) {
			SparseArray<String> channelNames = new SparseArray<>();
			RenameModuleTask rename = (RenameModuleTask)task;
			channelNames.put(rename.getResult().getChannel(), rename.getResult().getName());
			updateChannelName(channelNames, silent);
		} else if (task instanceof SaveGroupValueTask) {
			SaveGroupValueTask saveTask = (SaveGroupValueTask)task;
			ChannelValueCharacteristic channelChar = saveTask.getWrittenValue();
			if (channelChar != null)
				updateChannelValue(channelChar.getValue(), silent);
			
			PresetValueCharacteristic presetChar = saveTask.getPresetValue();
			if (presetChar != null) {
				SparseArray<byte[]> presetValues = new SparseArray<>();
				presetValues.put(presetChar.getPresetId(), presetChar.getValues());
				updatePresetValue(presetValues, silent);
			}
			
			SparseArray<byte[]> groupValues = new SparseArray<>();
			groupValues.put(saveTask.getReadValue().getGroupId(), saveTask.getReadValue().getValues());
			updateGroupValue(groupValues, silent);
		} else if (task instanceof SaveGroupValuesTask) {
			SaveGroupValuesTask saveTask = (SaveGroupValuesTask)task;
			ChannelValueCharacteristic channelChar = saveTask.getResult();
			if (channelChar != null)
				updateChannelValue(channelChar.getValue(), silent);
			
			updatePresetValue(saveTask.getPresetValues(), silent);
			updateGroupValue(saveTask.getGroupValues(), silent);
			
			if (!silent)
				notifyEvent(EVENT_MULTIPLE_GROUP_SAVED, null);
		} else if (task instanceof ChangeGroupOnOffTask) {
			byte[] channelValue = ((ChangeGroupOnOffTask)task).getResult().getValue();
			updateChannelValue(channelValue, silent);
			
			// A group switch can change many LEDs, so every color LED recomputes its brightest
			// color.
			for (Channel channel : getChannelList())
			{
				if (channel instanceof AbstractColorLed)
				{
					AbstractColorLed led = (AbstractColorLed)channel;
					led.updateBrightestColor(led.getColor());
				}
			}
		} else if (task instanceof SavePresetValueTask) {
			SavePresetValueTask task2 = (SavePresetValueTask)task;
			// Marks the preset as set up before storing its value.
			updatePresetSetupState(task2.getResult().getPresetId(), silent);
			SparseArray<byte[]> presetValues = new SparseArray<>();
			presetValues.put(task2.getResult().getPresetId(), task2.getResult().getValues());
			updatePresetValue(presetValues, silent);
		} else if (task instanceof ApplyPresetValueTask) {
			ApplyPresetValueTask task2 = (ApplyPresetValueTask)task;
			// Sets the preset in use before the channel update; updateChannelValue then compares
			// the channels with that preset's stored value.
			updatePresetInUse(task2.getPresetIndex(), silent);
			
			byte[] value = task2.getResult().getValue();
			updateChannelValue(value, silent);
		} else if (task instanceof CancelPresetInUseTask) {
			byte[] value = ((CancelPresetInUseTask)task).getPresetData();
			updateChannelValue(value, silent);
		} else if (task instanceof RenamePresetTask) {
			SparseArray<String> presetNames = new SparseArray<>();
			RenamePresetTask rename = (RenamePresetTask)task;
			presetNames.put(rename.getResult().getPresetId(), rename.getResult().getName());
			updatePresetName(presetNames, silent);
		} else if (task instanceof ChangeGroupValueTask) {
			byte[] channelValue = ((ChangeGroupValueTask)task).getResult().getValue();
			updateChannelValue(channelValue, silent);
		} else if (task instanceof ChangeTimerTask) {
			SparseArray<byte[]> timerValues = new SparseArray<>();
			ChangeTimerTask task2 = (ChangeTimerTask)task;
			timerValues.put(task2.getTimerResult().getTimerValue(), task2.getTimerResult().getData());
			updateTimerValue(timerValues, silent);
		} else if (task instanceof GetTimerValueTask) {
			SparseArray<byte[]> timerValues = new SparseArray<>();
			GetTimerValueTask task2 = (GetTimerValueTask)task;
			timerValues.put(task2.getResult().getTimerValue(), task2.getResult().getData());
			updateTimerValue(timerValues, silent);
		} else if (task instanceof ChangeGroupChannelValueTask) {
			byte[] channelValue = ((ChangeGroupChannelValueTask)task).getResult().getValue();
			updateChannelValue(channelValue, silent);
		} else if (task instanceof SetPresetValuesTask) {
			SparseArray<byte[]> presetValues = ((SetPresetValuesTask)task).getSavedValues();
			updatePresetValue(presetValues, silent);
		} else if (task instanceof SetColorLedBrightnessTask) {
			SetColorLedBrightnessTask task2 = (SetColorLedBrightnessTask)task;
			// Stores the brightness the task computed, then the channel bytes it wrote.
			task2.getBrightnessInfo().led.updateBrightness(task2.getBrightness());
			updateChannelValue(task2.getResult().getValue(), silent);
		} else if (task instanceof ReadWorkModeTask) {
			int workMode = ((ReadWorkModeTask)task).getResult().getWorkMode();
			updateWorkMode(workMode, silent);
		} else {
			super.handleTaskEvent(controller, task);
		}
	}
	
	@Override
	protected void handleTaskError(final OadTaskController controller,
			final OadTask task, int statusCode) {
		// Each write task maps to one error code, and notifyError runs once at the end unless
		// needEvent was cleared.
		int event = 0;
		boolean needEvent = true;
		if (task instanceof ShutdownAllModulesTask) {
			event = ERROR_TURN_OFF_ALL_CHANNELS;
		} else if (task instanceof ChangeRelayTask) {
			event = ERROR_CHANGE_RELAY;
		} else if (task instanceof ChangeScrTask) {
			event = ERROR_CHANGE_DIMMER;
		} else if (task instanceof ChangeColdWarmLedTask) {
			event = ERROR_CHANGE_LED;
		} else if (task instanceof ChangeColorLedTask) {
			event = ERROR_CHANGE_GB_LED;
		} else if (task instanceof RenameModuleTask) {
			event = ERROR_RENAME_CHANNEL;
		} else if (task instanceof SaveGroupValueTask) {
			event = ERROR_SAVE_GROUP;
		} else if (task instanceof SaveGroupValuesTask) {
			event = ERROR_SAVE_GROUP_VALUES;
		} else if (task instanceof ChangeGroupOnOffTask) {
			event = ERROR_CHANGE_SCENE;
		} else if (task instanceof SavePresetValueTask) {
			event = ERROR_SAVE_PRESET;
		} else if (task instanceof ApplyPresetValueTask) {
			event = ERROR_APPLY_PRESET;
		} else if (task instanceof CancelPresetInUseTask) {
			event = ERROR_CANCEL_PRESET;
		} else if (task instanceof RenamePresetTask) {
			event = ERROR_RENAME_PRESET;
		} else if (task instanceof ChangeGroupValueTask) {
			event = ERROR_CHANGE_GROUP_VALUE;
		} else if (task instanceof ChangeTimerTask) {
			event = ERROR_CHANGE_TIMER;
		} else if (task instanceof GetTimerValueTask) {
			// A failed timer query is only logged.
			event = 0;
			needEvent = false;
			AppLog.logDebug(getTag(), "fail to query timer");
		} else if (task instanceof ChangeGroupChannelValueTask) {
			event = ERROR_CHANGE_GROUP_VALUE;
		} else if (task instanceof SetPresetValuesTask) {
			event = ERROR_SET_PRESET_VALUES;
		} else if (task instanceof SetColorLedBrightnessTask) {
			// Only status 100218 is reported; other brightness failures send no error.
			switch (statusCode) {
			case 100218:
				event = ERROR_SET_BRIGHTNESS;
				break;
				
			default:
				needEvent = false;
				break;
			}
		} else {
			// Other tasks go to the base class and send no error from here.
			super.handleTaskError(controller, task, statusCode);
			needEvent = false;
		}
		
		if (needEvent)
			notifyError(event, false);
	}
	
	@Override
	protected void handleTaskGattEvent(final OadTaskController controller, final CharacteristicData data) {
		boolean silent = !controller.isDone();
		
		if (NotificationCharacteristic.CHARACTERISTIC_UUID.equals(data.characteristicUuid)) {
			// Empty notifications are dropped before the first byte is read.
			if (data.value == null || data.value.length == 0) {
				AppLog.logWarn(getTag(), "receive empty notification, ignore");
				return;
			}
			// A first byte other than 2 is parsed as a typed payload; 2 marks channel values,
			// which can arrive in two fragments.
			if (data.value[0] != 2) {
				Characteristic ch = protocol.createCharacteristic(data);
				if (ch instanceof NotificationCharacteristic) {
					Characteristic ch2 = ((NotificationCharacteristic)ch).getPayload();
					if (ch2 instanceof PresetValueCharacteristic) {
						PresetValueCharacteristic ch3 = (PresetValueCharacteristic) ch2;
						// Only operation 32 changes the in-use preset; other preset operations are
						// ignored.
						if (ch3.getOperation() == 32) {
							updatePresetInUse(ch3.getPresetId(), silent);
						}
					} else if (ch2 instanceof TimerCharacteristic) {
						SparseArray<byte[]> timerValues = new SparseArray<>();
						TimerCharacteristic ch3 = (TimerCharacteristic)ch2;
						timerValues.put(ch3.getTimerValue(), ch3.getData());
						updateTimerValue(timerValues, silent);
					} else if (ch2 instanceof SensorCharacteristic) {
						SensorCharacteristic ch3 = (SensorCharacteristic)ch2;
						updateSensor(ch3, silent);
					} else if (ch2 instanceof GroupValueCharacteristic) {
						GroupValueCharacteristic ch3 = (GroupValueCharacteristic) ch2;
						int operation = ch3.getOperation();
						// Operation 0 stores the group mask, operation 32 goes to the subclass's
						// updateRelay, and any other operation is ignored.
						if (operation != 0) {
							if (operation == 32) {
								updateRelay(ch3, silent);
							}
						} else {
							SparseArray<byte[]> groupValues = new SparseArray<>();
							groupValues.put(ch3.getGroupId(), ch3.getValues());
							updateGroupValue(groupValues, silent);
						}
					}
				}
			} else {
				// Channel values that arrive before ReadBasicInformationTask has sized
				// channelValues are dropped.
				if (channelValues == null) {
					AppLog.logWarn(getTag(), "receive channel value notification before init, ignore");
					return;
				}
				CharacteristicData fullData = handleChannelValue(data);
				if (fullData != null) {
					Characteristic ch2 = ((NotificationCharacteristic)protocol
						.createCharacteristic(fullData)).getPayload();
					if (ch2 instanceof ChannelValueCharacteristic) {
						// Updates silently and sends one generic EVENT_CHANNEL_CHANGED, unless the
						// controller is still busy.
						updateChannelValue(ch2.getValue(), true);
						if (!silent)
							notifyEvent(EVENT_CHANNEL_CHANGED, null);
					}
				}
			}
		}
	}
	
	// channel values may arrive split over two notifications; joins them or returns null while waiting
	private CharacteristicData handleChannelValue(CharacteristicData charValue) {
		AppLog.logDebug(getTag(), "handleChannelValue()");
		// Layout: byte 0 type, byte 1 fragment index, bytes 2-3 the first and last value index,
		// then the payload.
		if (charValue.value.length < 4) {
			AppLog.logWarn(getTag(), "channel value notification too short, ignore");
			return null;
		}
		byte index = charValue.value[1];
		byte start = charValue.value[2];
		byte end = charValue.value[3];
		AppLog.logDebug(getTag(), "mPendingChannelValue is " + (pendingChannelValue == null ? "" : "not null, index is " + index));
		if (pendingChannelValue == null) {
			// With nothing pending, a nonzero index is still cached and timed. An index-0 fragment
			// whose payload covers start..end is complete. Example: start 0 and end 7 need 8
			// payload bytes, so a total length of 12.
			if (index != 0) {
				pendingChannelValue = charValue;
				// If no matching second half arrives within one second, message 1215 drops the
				// fragment and re-reads all channel values.
				handler.sendEmptyMessageDelayed(1215, 1000L);
				AppLog.logDebug(getTag(), "wrong data which index is " + index + ", still try to check");
				return null;
			} else if (end - start + 1 == charValue.value.length - 4) {
				AppLog.logDebug(getTag(), "complete data, return directly");
				return charValue;
			} else {
				pendingChannelValue = charValue;
				handler.sendEmptyMessageDelayed(1215, 1000L);
				AppLog.logDebug(getTag(), "incomplete message which index is 0, cached");
				return null;
			}
		} else {
			// A second fragment must have a nonzero index and the same start and end, and both
			// payloads together must cover the range. Example: 5 payload bytes plus 3 for start 0
			// and end 7 join into 12 bytes.
			if (index == 0){
				AppLog.logDebug(getTag(), "wrong data which index is " + index + ", ignore");
				wrongDataReceived = true;
				return null;
			} else if (wrongDataReceived) {
				AppLog.logDebug(getTag(), "since wrong data has been received before, ignore");
				return null;
			} else if (start != pendingChannelValue.value[2] ||
					end != pendingChannelValue.value[3] ||
					end - start + 1 != (charValue.value.length - 4 +
					pendingChannelValue.value.length - 4)) {
				wrongDataReceived = true;
				AppLog.logDebug(getTag(), "wrong data which index is " + index + ", ignore");
				return null;
			} else {
				// Rebuilds one complete notification with index 0, so it parses like an unsplit
				// one; the timeout is removed because nothing is pending any more.
				byte[] value = new byte[end + 4 - start + 1];
				value[0] = 2;
				value[1] = 0;
				value[2] = start;
				value[3] = end;
				System.arraycopy(pendingChannelValue.value, 4, value, 4, pendingChannelValue.value.length - 4);
				System.arraycopy(charValue.value, 4, value, pendingChannelValue.value.length + 4 - 4, charValue.value.length - 4);
				pendingChannelValue = null;
				handler.removeMessages(1215);
				return new CharacteristicData(CharacteristicService.SERVICE_UUID,
					NotificationCharacteristic.CHARACTERISTIC_UUID, value);
			}
		}
	}
	
	protected void updateSensor(SensorCharacteristic groupValueResult, boolean silent) {
		// The default only logs; subclasses with sensors override it.
		AppLog.logDebug(getTag(), "updateSensorValueInternal(., " + silent + ")");
	}
	
	protected abstract void updateRelay(GroupValueCharacteristic groupValueResult, boolean silent);
	
	protected void updatePresetConfiguration(IndexedData configuration, boolean silent) {
		// Replaces the setup bits and the current preset together and sends one
		// EVENT_PRESET_INFO_CHANGED; preset objects are not refreshed here.
		AppLog.logDebug(getTag(), "updatePresetConfigurationInternal(., " + silent + ")");
		
		// update model first
		if (!AndroidUtils.arrayEquals(presetSetupFlags, configuration.data) ||
			currentPresetIndex != configuration.index)
		{
			presetSetupFlags = configuration.data;
			currentPresetIndex = configuration.index;
			
			if (!silent)
			{
				notifyEvent(EVENT_PRESET_INFO_CHANGED, null);
			}
		}
	}
	
	protected void updateChannelValue(byte[] channelValue, boolean silent) {
		AppLog.logDebug(getTag(), "updateChannelValueInternal(" + AndroidUtils.bytesToHex(channelValue) + ", " + silent + ")");
		if (channelValue == null || channelValue.length < 2) {
			AppLog.logWarn(getTag(), "channel value too short, ignore");
			return;
		}
		// Byte 0 is the first index and byte 1 the last, followed by one byte per index. Example:
		// start 1 and end 3 need at least 5 bytes and write channelValues[1..3] from bytes 2..4. A
		// last index below the first writes nothing.
		int startIndex = channelValue[0];
		int endIndex = channelValue[1];
		if (startIndex < 0 || (endIndex >= startIndex &&
				(endIndex >= channelValues.length || endIndex - startIndex + 2 >= channelValue.length))) {
			AppLog.logWarn(getTag(), "channel value range " + startIndex + "-" + endIndex + " out of bounds, ignore");
			return;
		}
		
		// update model first
		for (int i = startIndex; i <= endIndex; i++)
		{
			byte oldValue = channelValues[i];
			byte newValue = channelValue[i - startIndex + 2];
			if (oldValue != newValue)
			{
				channelValues[i] = newValue;
			}
		}
		
		// Refreshes every channel even if no byte changed; one changed channel is named in the
		// event, and several give a null item.
		List<Channel> changedChannels = getChannelsForValueChanged();
		
		if (!silent)
		{
			if (changedChannels.size() == 1) {
				notifyEvent(EVENT_CHANNEL_CHANGED, changedChannels.get(0));
			} else if (changedChannels.size() > 1) {
				notifyEvent(EVENT_CHANNEL_CHANGED, null);
			}
		}
		
		// Once the live channels no longer equal the stored value of the in-use preset, that
		// preset stops being in use; silent updates skip this check.
		if (currentPresetIndex >=0 && !silent && !AndroidUtils.arrayEquals(channelValues, presetValues.get(currentPresetIndex))) {
			updatePresetInUse(-1, silent);
		}
	}
	
	private void updatePresetInUse(final int presetIndex, boolean silent)
	{
		// Sends EVENT_PRESET_INFO_CHANGED once when any preset's in-use state flipped; -1 clears
		// the current preset.
		AppLog.logDebug(getTag(), "updatePresetInUseInternal(" + presetIndex + ", " + silent + ")");
		
		// update model first
		if (currentPresetIndex != presetIndex)
		{
			currentPresetIndex = presetIndex;
			
			List<Preset> inUsePresets = collectInUsePresets();
			
			if (!silent && inUsePresets.size() > 0)
			{
				notifyEvent(EVENT_PRESET_INFO_CHANGED, null);
			}
		}
	}
	
	protected void updatePresetValue(SparseArray<byte[]> presetValues, boolean silent) {
		// Stores changed arrays by reference, refreshes every preset's value and sends one
		// EVENT_PRESET_VALUE_CHANGED for each changed preset.
		AppLog.logDebug(getTag(), "updatePresetValueInternal(., " + silent + ")");
		
		// update model first
		for (int i = 0; i < presetValues.size(); i++)
		{
			int presetIndex = presetValues.keyAt(i);
			byte[] oldPresetValue = this.presetValues.get(presetIndex);
			byte[] newPresetValue = presetValues.valueAt(i);
			if (!AndroidUtils.arrayEquals(newPresetValue, oldPresetValue))
			{
				this.presetValues.put(presetIndex, newPresetValue);
			}
		}
		
		List<Preset> changedPresets = getPresetsForValueChanged();
		
		if (!silent)
		{
			for (Preset preset : changedPresets)
			{
				notifyEvent(EVENT_PRESET_VALUE_CHANGED, preset);
			}
		}
	}
	
	private List<Preset> getPresetsForValueChanged()
	{
		List<Preset> presets = new ArrayList<>();
		
		for (int i = 0; i < this.presets.size(); i++)
		{
			Preset preset = this.presets.get(i);
			boolean value = preset.refreshValue();
			if (value)
			{
				presets.add(preset);
			}
		}
		
		return presets;
	}
	
	protected void updatePresetName(SparseArray<String> presetNames, boolean silent) {
		// Stores changed names, refreshes every preset's name and sends one
		// EVENT_PRESET_NAME_CHANGED for each preset whose name changed.
		AppLog.logDebug(getTag(), "updatePresetNameInternal(., " + silent + ")");
		
		// update model first
		for (int i = 0; i < presetNames.size(); i++)
		{
			int presetIndex = presetNames.keyAt(i);
			String newPresetName = presetNames.valueAt(i);
			String oldPresetName = this.presetNames.get(presetIndex);
			if (!TextUtils.equals(newPresetName, oldPresetName))
			{
				this.presetNames.put(presetIndex, newPresetName);
			}
		}
		
		List<Preset> changedPresets = getPresetsForNameChanged();
		
		if (!silent)
		{
			for (Preset preset : changedPresets)
			{
				notifyEvent(EVENT_PRESET_NAME_CHANGED, preset);
			}
		}
	}
	
	protected List<Preset> getPresetsForNameChanged()
	{
		List<Preset> presets = new ArrayList<>();
		
		for (int i = 0; i < this.presets.size(); i++)
		{
			Preset preset = this.presets.get(i);
			boolean name = preset.refreshName();
			if (name)
			{
				presets.add(preset);
			}
		}
		
		return presets;
	}
	
	protected void updateGroupValue(SparseArray<byte[]> groupValues, boolean silent) {
		// Stores changed masks, recomputes every group's membership and sends one
		// EVENT_GROUP_VALUE_CHANGED for each group whose channel list changed.
		AppLog.logDebug(getTag(), "updateGroupValueInternal(., " + silent + ")");
		
		// update model first
		for (int i = 0; i < groupValues.size(); i++)
		{
			int groupIndex = groupValues.keyAt(i);
			byte[] newGroupValue = groupValues.valueAt(i);
			byte[] oldGroupValue = this.groupValues.get(groupIndex);
			if (!AndroidUtils.arrayEquals(newGroupValue, oldGroupValue))
			{
				this.groupValues.put(groupIndex, newGroupValue);
			}
		}
		
		List<Group> changedGroups = getChangedGroups();
		
		if (!silent)
		{
			for (Group group : changedGroups)
			{
				notifyEvent(EVENT_GROUP_VALUE_CHANGED, group);
			}
		}
	}
	
	/**
	 * Group names are not kept by this class; the default ignores them.
	 */
	protected void updateGroupName(SparseArray<String> groupNames, boolean silent) {
	}
	
	protected void updateTimerValue(SparseArray<byte[]> timerValues, boolean silent) {
		// Stores changed timer bytes, then refreshes every channel's and group's timer control,
		// and sends each control that changed with EVENT_TIMER_TYPE1_CHANGED.
		AppLog.logDebug(getTag(), "updateTimerInternal(., " + silent + ")");
		
		// update model first
		for (int i = 0; i < timerValues.size(); i++)
		{
			int timerIndex = timerValues.keyAt(i);
			byte[] timerValue = timerValues.valueAt(i);
			byte[] oldTimerCharacter = this.timerValues.get(timerIndex);
			if (!AndroidUtils.arrayEquals(timerValue, oldTimerCharacter))
			{
				this.timerValues.put(timerIndex, timerValue);
			}
		}
		
		List<Channel> changedChannels = getTimerChannels();
		List<Group> changedGroups = getTimerGroups();
		
		if (!silent)
		{
			for (Channel channel : changedChannels)
			{
				notifyEvent(EVENT_TIMER_TYPE1_CHANGED, channel.getValueHolder());
			}
			
			for (Group group : changedGroups)
			{
				notifyEvent(EVENT_TIMER_TYPE1_CHANGED, group.getValueHolder());
			}
		}
	}
	
	protected abstract List<Group> loadGroups();
	
	protected abstract List<Preset> loadPresets();

	protected abstract List<Channel> loadChannels();
	
	/**
	 * Order matters: channels are refreshed, sorted and given offsets before groups load, because
	 * group membership is computed from channel offsets.
	 */
	protected void loadControls() {
		channels.addAll(loadChannels());
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			channel.refreshAll();
		}
		sortChannels();
		assignChannelOffsets();

		groups.addAll(loadGroups());
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			group.refreshGroup();
		}

		presets.addAll(loadPresets());
		for (int i = 0; i < presets.size(); i++) {
			Preset preset = presets.get(i);
			preset.refresh();
		}
	}
	
	/**
	 * Channel refresh returns true only on a change, so the list holds exactly the channels that
	 * changed.
	 */
	protected List<Channel> getChannelsForValueChanged()
	{
		List<Channel> channels = new ArrayList<>();
		
		for (int i = 0; i < this.channels.size(); i++)
		{
			Channel channel = this.channels.get(i);
			boolean channelValueRelated = channel.refresh();
			if (channelValueRelated)
			{
				channels.add(channel);
			}
		}
		
		return channels;
	}
	
	protected List<Channel> getChannelsForNameChanged()
	{
		List<Channel> channels = new ArrayList<>();
		
		for (int i = 0; i < this.channels.size(); i++)
		{
			Channel channel = this.channels.get(i);
			boolean channelValueRelated = channel.refreshName();
			if (channelValueRelated)
			{
				channels.add(channel);
			}
		}
		
		return channels;
	}
	
	/**
	 * Uses refresh only, so it finds membership changes; timer changes are found by
	 * getTimerGroups.
	 */
	protected List<Group> getChangedGroups()
	{
		List<Group> groups = new ArrayList<>();
		
		for (int i = 0; i < this.groups.size(); i++)
		{
			Group group = this.groups.get(i);
			boolean changed = group.refresh();
			if (changed)
			{
				groups.add(group);
			}
		}
		
		return groups;
	}
	
	protected List<Channel> getTimerChannels()
	{
		List<Channel> channels = new ArrayList<>();
		
		for (int i = 0; i < this.channels.size(); i++)
		{
			Channel channel = this.channels.get(i);
			boolean timerChanged = channel.refreshLinked();
			if (timerChanged)
			{
				channels.add(channel);
			}
		}
		
		return channels;
	}
	
	protected List<Group> getTimerGroups()
	{
		List<Group> groups = new ArrayList<>();
		
		for (int i = 0; i < this.groups.size(); i++)
		{
			Group group = this.groups.get(i);
			boolean linked = group.isValueLinked();
			if (linked)
			{
				groups.add(group);
			}
		}
		
		return groups;
	}
	
	/**
	 * Bubble sort by indexValue, ascending; relays sharing a byte are ordered by bitIndex,
	 * ascending. Two relays with the same bit, or two non-relays with the same index value, throw
	 * a RuntimeException, so each channel needs its own slot.
	 */
	@SuppressWarnings("all")
	protected void sortChannels() {
		for (int i = channels.size() - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				AbstractNamedChannel channel1 = (AbstractNamedChannel)channels.get(j);
				AbstractNamedChannel channel2 = (AbstractNamedChannel)channels.get(j + 1);
				if (channel1.getIndexValue() <= channel2.getIndexValue()) {
					// same index value are indicated by same byte
					if (channel1.getIndexValue() == channel2.getIndexValue()) {
						if (channel1 instanceof Relay && channel2 instanceof Relay) {
							int offset1 = ((Relay)channel1).getBitIndex();
							int offset2 = ((Relay)channel2).getBitIndex();
							if (offset1 > offset2) {
								// move on
							} else if (offset1 == offset2) {
								throw new RuntimeException("why " + channel1 + " and " + channel2 +
										" have same offset of value " + offset1);
							} else {
								continue;
							}
						} else {
							throw new RuntimeException("why " + channel1 + " and " + channel2 +
									" have same index of value " + channel1.getIndexValue());
						}
					} else {
						continue;
					}
				}
					
				channels.set(j, channel2);
				channels.set(j + 1, channel1);
			}
		}
	}
	
	/**
	 * Relays take one bit each and pack into the same byte, and other channels take channelWeight
	 * bits; a switch between a relay and another kind moves to a byte boundary. Example: relays at
	 * 0, 1 and 2, then a screen at 8, an LED at 9, and a relay at 16, because 13 rounds up.
	 */
	protected void assignChannelOffsets() {
		if (channels.size() == 0)
			return;
		
		AbstractNamedChannel lastChannel = (AbstractNamedChannel)channels.get(0);
		lastChannel.setOffset(0);
		
		int offset = 0;
		for (int i = 1; i < channels.size(); i++) {
			AbstractNamedChannel c1 = (AbstractNamedChannel)channels.get(i - 1);
			AbstractNamedChannel c2 = (AbstractNamedChannel)channels.get(i);
			if (c1 instanceof Relay) {
				if (c2 instanceof Relay) {
					offset = offset + 1;
				} else {
					// Always moves to the start of the next byte. Example: a relay at bit 7 and
					// one at bit 0 both lead to 8.
					offset = ((offset) / 8 + 1) * 8;
				}
			} else {
				offset += channelWeight(c1);
				if (c2 instanceof Relay) {
					// The decrement keeps an offset that is already on a byte boundary where it
					// is: 16 stays 16, and 13 becomes 16.
					offset--;
					offset = (offset / 8 + 1) * 8;
				}
			}
			c2.setOffset(offset);
		}
	}
	
	/**
	 * Number of group-mask bits a channel uses; kinds not listed give -1.
	 */
	private int channelWeight(Channel channel) {
		if (channel instanceof Relay || channel instanceof Screen) {
			return 1;
		} else if (channel instanceof Sensor) {
			return 2;
		} else if (channel instanceof ColorLed) {
			return 4;
		} else {
			return -1;
		}
	}
	
	/**
	 * Clears the loaded model for a new connection. presetValues, presetNames, presetSetupFlags
	 * and currentPresetIndex are not cleared here.
	 */
	protected void resetState() {
		channelNames.clear();
		channelValues = null; 
		groupValues.clear();
		timerValues.clear();
		channels.clear();
		groups.clear();
		presets.clear();
		workMode = 0;
	}
	
	/**
	 * Order of the connecting sequence, where each key task is followed by its value;
	 * ConnectingHandler reads it through createBaseTransitions.
	 */
	protected LinkedHashMap<Class, Class> getStateMap() {
		LinkedHashMap<Class, Class> states = new LinkedHashMap<>();
		states.put(CloseEngineerModeIfNeedTask.class,
				EnablePowerControlNotificationTask.class);
		states.put(EnablePowerControlNotificationTask.class,
				ReadBasicInformationTask.class);
		states.put(ReadBasicInformationTask.class,
				ChannelValueTask.class);
		states.put(ChannelValueTask.class,
				GetChannelNamesTask.class);
		states.put(GetChannelNamesTask.class,
				PresetConfigurationTask.class);
		states.put(PresetConfigurationTask.class,
				AllPresetValuesTask.class);
		states.put(AllPresetValuesTask.class,
				PresetNamesTask.class);
		states.put(PresetNamesTask.class,
				GroupValuesTask.class);
		states.put(GroupValuesTask.class,
				GroupNamesTask.class);
		states.put(GroupNamesTask.class,
				GetTimerValuesTask.class);
		states.put(GetTimerValuesTask.class,
				GetSensorDataTask.class);
		return states;
	}
	
	public byte[] getChannelValues() {
		// Returns the model's own array, not a copy.
		return channelValues;
	}
	
	public List<Channel> getChannelList() {
		// Returns a new list, so callers cannot change the model's own lists.
		List<Channel> channels = new ArrayList<>();
		channels.addAll(this.channels);
		return channels;
	}
	
	public List<Group> getGroupList() {
		List<Group> groups = new ArrayList<>();
		groups.addAll(this.groups);
		return groups;
	}
	
	public List<Preset> getPresetList() {
		List<Preset> presets = new ArrayList<>();
		presets.addAll(this.presets);
		return presets;
	}
	
	public int getChannelCount() {
		return channelCount;
	}
	
	public int getWorkMode() {
		return workMode;
	}
	
	@Override
	public CompatibilityProfile getCompatibilityProfile() {
		return protocol;
	}
	
	/**
	 * index is the timer slot; controller stays null until attachController, and ChannelTimer
	 * needs it before any countdown can be scheduled.
	 */
	public abstract static class ControlBase implements Control {
		protected AbstractDeviceController controller = null;
		protected final int index;
		
		public ControlBase(int indexOfTimer) {
			this.index = indexOfTimer;
		}
		
		@Override
		public int getIndex() {
			return index;
		}
		
		@Override
		public void attachController(AbstractDeviceController controller) {
			this.controller = controller;
		}
	}

	public static interface ControlFactory {
		Control create(int index, byte[] bytes);
	}
	
	/**
	 * Decodes four timer bytes into a ChannelTimer, reading the layout that ChannelTimer.toBytes
	 * writes. Bit 7 of byte 1 means CHANNEL_VALUE; otherwise bits 6-7 of byte 2 select the other
	 * triggers. The pattern 0xC0 leaves CHANNEL_VALUE with threshold and delay at -1.
	 */
	public static class ControlDecoder implements ControlFactory {
		@Override
		public Control create(int index, byte[] bytes) {
			// Example: bytes 0x2C and 0x01 give value 300; the 0x3F mask drops bits 6-7 of byte 1.
			int value = AndroidUtils.toUnsigned(bytes[0]) | (bytes[1] & 0x3F) << 8;
			ChannelTimer.TimerTrigger trigger = ChannelTimer.TimerTrigger.CHANNEL_VALUE;
			int threshold = -1, delay = -1;
			if ((bytes[1] & 0x80) > 0) {
				trigger = ChannelTimer.TimerTrigger.CHANNEL_VALUE;
				delay = AndroidUtils.toUnsigned(bytes[2]);
				threshold = AndroidUtils.toUnsigned(bytes[3]);
			} else {
				switch (bytes[2] & 0xC0) {
				case 0x00:
					trigger = ChannelTimer.TimerTrigger.CHANNEL_PRESET;
					delay = bytes[2] & 0x1F;
					threshold = AndroidUtils.toUnsigned(bytes[3]);
					break;
				case 0x40:
					trigger = ChannelTimer.TimerTrigger.GROUP_VALUE;
					threshold = bytes[2] & 0x1F;
					delay = AndroidUtils.toUnsigned(bytes[3]);
					break;
				case 0x80:
					trigger = ChannelTimer.TimerTrigger.GROUP_PRESET;
					threshold = bytes[2] & 0x1F;
					delay = AndroidUtils.toUnsigned(bytes[3]);
					break;
				}
			}
			
			return new ChannelTimer(index, value, trigger,
					threshold, delay);
		}
	}
	
	/**
	 * A timer item shared by channels and groups: a ControlFactory builds it, it is attached once,
	 * later data reaches it through mergeFrom, and toBytes gives its four-byte form.
	 */
	public static interface Control {
		int getIndex();
		void attachController(AbstractDeviceController controller);
		boolean mergeFrom(Control other);
		byte[] toBytes();
	}
}
