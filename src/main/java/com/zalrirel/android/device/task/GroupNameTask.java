/*
 * Reads one group's name through the CharacteristicTask flow. createRequest supplies the request
 * with the group index encoded, matches filters replies down to that group, and getResult exposes
 * the accepted reply.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.GroupNameCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Get the name of a group.
 */
public class GroupNameTask extends CharacteristicTask {
	private int groupIndex;

	public GroupNameTask(int groupIndex) {
		setGroupIndex(groupIndex);
	}

	@Override
	protected String getTaskName() {
		return "GetGroupNameTask";
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	@Override
	protected int getErrorCode() {
		return 100214;
	}

	@Override
	protected boolean matches(Characteristic characteristic) {
		// Replies of other types are rejected without logging. A group-name reply for a different
		// group is logged and rejected.
		if (characteristic instanceof GroupNameCharacteristic) {
			int index = ((GroupNameCharacteristic) characteristic).getGroupId();
			if (index == groupIndex) {
				return true;
			} else {
				AppLog.logWarn("GetGroupNameTask", "expected index is "
						+ groupIndex + ", but received index is "
						+ index);
			}
		}
		return false;
	}

	@Override
	protected Characteristic createRequest() {
		// Takes the group-name characteristic from the compatibility profile's service and writes
		// the group index into it before returning it as the request.
		GroupNameCharacteristic c = (GroupNameCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
				.getCharacteristic(GroupNameCharacteristic.CHARACTERISTIC_UUID);
		c.encodeGroupId(groupIndex);
		return c;
	}

	/**
	 * Casts the reply that matches accepted and CharacteristicTask holds.
	 */
	public GroupNameCharacteristic getResult() {
		return (GroupNameCharacteristic) result;
	}
}
