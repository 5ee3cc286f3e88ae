/*
 * Configures the inherited splash screen with its own log tag and a getDelay value of 3000.
 */
package com.zalrirel.android.app.heater.appbase2;

import com.zalrirel.android.app.base.app.SplashFragment;

public class WelcomeFragment extends SplashFragment {

    @Override
    protected String getLogTag() {
        return "FragmentWelcome";
    }

    @Override
    protected long getDelay() {
        return 3000;
    }
}
