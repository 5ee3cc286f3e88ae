package com.zalrirel.android.state;

import android.os.Message;

/**
 * Contract for one state of a StateMachine; enter and exit bracket every processMessage call.
 */
public interface State {

	/**
	 * Process message
	 */
	void processMessage(Message msg);

	/**
	 * Enter this state, called when state changed
	 */
	void enter();

	/**
	 * Exit this state, called when state changed
	 */
	void exit();
}
