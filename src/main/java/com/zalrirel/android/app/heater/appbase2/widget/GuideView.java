package com.zalrirel.android.app.heater.appbase2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base for overlay views that highlight parts of the screen either by step index or by x/y
 * coordinates; subclasses supply the drawing and the start, stop and reset behaviour.
 */
public abstract class GuideView extends RelativeLayout {

    protected boolean enabled;
    protected GuideListener listener;

    public GuideView(Context context) {
        this(context, null);
    }

    public GuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void start();
    public abstract void highlightStep(int step);
    public abstract void highlightAt(int x, int y);
    public abstract void stop();
    public abstract void hideStep(int step);
    public abstract void hideAt(int x, int y);
    public abstract void reset();

    /**
     * Holds a single listener; a later call replaces the earlier one, and null clears it.
     */
    public void setListener(GuideListener listener){
        this.listener = listener;
    }

    public interface GuideListener{
        void onPositionChanged(int x, int y);
        void onStepSelected(int step);
    }
}
