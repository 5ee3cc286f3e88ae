/*
 * Gate that lets one request run at a time; the holder frees its turn by cancelling its own id.
 */
package com.zalrirel.android.ble.gatt;

public interface RequestQueue
{
	public interface RequestCallback
	{
		public void setRequestId(long requestId);

		public void onRequestAllowed();
	}

	public void enqueueRequest(RequestCallback command);

	public void cancelRequest(long requestId);
}
