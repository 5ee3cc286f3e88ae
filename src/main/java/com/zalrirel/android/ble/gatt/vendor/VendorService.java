/*
 * Declares the f000ccc0 service UUID only; unlike the other services here, it registers no
 * characteristic classes.
 */
package com.zalrirel.android.ble.gatt.vendor;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class VendorService extends BaseService {
	public static final UUID uuid = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
	@Override
	public UUID getUuid() {
		return uuid;
	}
	
}
