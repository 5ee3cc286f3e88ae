/*
 * Drives a message-based state machine: messages handled on the given Looper's thread reach
 * dispatchMessage, which passes each to the current state, and transitionTo swaps states, calling
 * exit then enter. Both hold the instance lock, so a dispatch and a transition never interleave.
 */
package com.zalrirel.android.state;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.zalrirel.android.util.AppLog;

public abstract class StateMachine {

	protected State currentState;
	protected State previousState;
	protected Handler handler;

	/**
	 * Leaves handler null unless the subclass assigns it.
	 */
	protected StateMachine() {
	}

	public StateMachine(Looper looper) {
		handler = new MessageHandler(looper);
	}

	protected abstract String getTag();

	protected synchronized void dispatchMessage(Message msg) {
		if (isLoggingEnabled()) {
			AppLog.logVerbose(getTag(),
					"handleMessage(" + msg
							+ (getMessageName(msg.what) != null ? "["
									+ getMessageName(msg.what) + "]" : "")
							+ ")");
		}
		// A state must be set through transitionTo before the first message arrives.
		currentState.processMessage(msg);
	}

	protected synchronized void transitionTo(State newState) {
		// Compares references, so moving to the current state again calls neither exit nor enter.
		if (currentState != newState) {
			if (isLoggingEnabled()) {
				AppLog.logDebug(getTag(), "move state from " + currentState
						+ " to " + newState);
			}

			if (currentState != null) {
				currentState.exit();
			}
			previousState = currentState;
			currentState = newState;
			currentState.enter();
		}
	}

	protected boolean isLoggingEnabled() {
		return true;
	}

	protected String getMessageName(int what) {
		return null;
	}

	protected class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Qualified so it does not resolve to Handler.dispatchMessage
			StateMachine.this.dispatchMessage(msg);
		}
	}

}
