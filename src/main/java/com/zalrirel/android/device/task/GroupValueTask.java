/*
 * Reads one group's value bytes through the CharacteristicTask flow. createRequest encodes the
 * group index into the group-value characteristic, matches accepts only a reply for that group,
 * and getResult returns it, which GroupValuesTask uses once per index.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.GroupValueCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Get the value of a group.
 */
public class GroupValueTask extends CharacteristicTask {
	private int groupIndex;

	public GroupValueTask(int groupIndex) {
		setGroupIndex(groupIndex);
	}

	@Override
	protected String getTaskName() {
		return "GetGroupValueTask";
	}

	@Override
	protected int getErrorCode() {
		return 100208;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	@Override
	protected boolean matches(Characteristic characteristic) {
		// Replies of other types are rejected silently. A group-value reply carrying another group
		// id is logged and rejected.
		if (characteristic instanceof GroupValueCharacteristic) {
			int index = ((GroupValueCharacteristic) characteristic)
					.getGroupId();
			if (index == groupIndex) {
				return true;
			} else {
				AppLog.logWarn("GetGroupValueTask", "expected index is "
						+ groupIndex + ", but received index is "
						+ index);
			}
		}
		return false;
	}

	@Override
	protected Characteristic createRequest() {
		// Looks up the group-value characteristic in the compatibility profile's service and
		// encodes the group index as the request.
		GroupValueCharacteristic c = (GroupValueCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
				.getCharacteristic(GroupValueCharacteristic.CHARACTERISTIC_UUID);
		c.encodeGroup(groupIndex);
		return c;
	}

	/**
	 * Casts the reply that matches accepted.
	 */
	public GroupValueCharacteristic getResult() {
		return (GroupValueCharacteristic) result;
	}
}
