/*
 * Lets queued requests run one at a time, oldest first, on the handler's looper thread.
 * enqueueRequest and cancelRequest only post messages. handleMessage assigns ids, edits the map
 * and calls checkRequest, so all state is touched on that one thread. A request stays current
 * until its own id is cancelled; only then does the next one get onRequestAllowed.
 */
package com.zalrirel.android.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.util.AppLog;

import java.util.LinkedHashMap;

public class DefaultRequestHandler extends Handler implements RequestQueue
{
	/**
	 * Insertion order makes the first value the oldest pending request; the current request stays
	 * in the map until it is cancelled.
	 */
	private LinkedHashMap<Long, RequestCallback> pendingRequests;
	private RequestCallback currentRequest;

	private long nextRequestId;

	public DefaultRequestHandler(Looper looper)
	{
		super(looper);

		pendingRequests = new LinkedHashMap<Long, RequestCallback>();
		nextRequestId = 0;
	}

	private void checkRequest()
	{
		AppLog.logDebug("DefaultRequestHandler", "checkRequest()");

		if (currentRequest == null)
		{
			currentRequest = pendingRequests.size() > 0 ? pendingRequests.values().iterator().next() : null;

			if (currentRequest != null)
			{
				AppLog.logDebug("DefaultRequestHandler", "allow next request");
				currentRequest.onRequestAllowed();
			}
		}
		else
		{
			AppLog.logDebug("DefaultRequestHandler", "there's a request on hold");
		}
	}

	@Override
	public void cancelRequest(long requestId)
	{
		this.sendMessage(this.obtainMessage(1, requestId));
	}
	
	@Override
	public void enqueueRequest(RequestCallback request)
	{
		this.sendMessage(this.obtainMessage(0, request));
	}

	@Override
	public void handleMessage(Message msg)
	{
		long requestId;

		switch (msg.what)
		{
			case 0:
				requestId = nextRequestId++;

				RequestCallback newRequest = (RequestCallback) msg.obj;
				pendingRequests.put(requestId, newRequest);
				newRequest.setRequestId(requestId);

				break;
			case 1:
				requestId = (Long) msg.obj;

				RequestCallback request = pendingRequests.remove(requestId);

				// only the cancellation of the current request lets the next one through
				if (request == null || request != currentRequest)
				{
					return;
				}

				currentRequest = null;
				break;
			default:
				return;
		}

		// Runs after every enqueue, so a request added while nothing is current is allowed at
		// once.
		checkRequest();
	}
}
