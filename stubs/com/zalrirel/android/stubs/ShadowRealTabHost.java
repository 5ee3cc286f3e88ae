package com.zalrirel.android.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost and TabSpec run: Robolectric's own ShadowTabHost keeps its tabs in a list and never
 * hides the other tabs' content, so every tab would show at once, as on no phone. Used by the
 * start command and StartTest (@Config shadows); the other tests still see every tab at once.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** The real TabSpec, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
