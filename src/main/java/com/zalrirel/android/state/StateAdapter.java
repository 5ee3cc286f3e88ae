/*
 * Lets subclasses implement only processMessage, with no-op enter and exit.
 */
package com.zalrirel.android.state;

public abstract class StateAdapter implements State {

	@Override
	public void enter() {
	}

	@Override
	public void exit() {
	}

}
