package com.zalrirel.android.app.heater.appbase2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base for a seek bar with one thumb per id, each with a progress of 0 to 100, plus a mode in
 * which a single "all" thumb stands for every thumb; subclasses supply the drawing and touch.
 */
public abstract class GuideView extends RelativeLayout {

    protected boolean allSelected;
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

    public abstract void removeAllThumbs();
    public abstract void removeThumb(int id);
    public abstract void addThumb(int id, int progress);
    public abstract void selectAll();
    public abstract void selectThumb(int id);
    public abstract void setThumbProgress(int id, int progress);
    public abstract void deselectAll();

    /**
     * Holds a single listener; a later call replaces the earlier one, and null clears it.
     */
    public void setListener(GuideListener listener){
        this.listener = listener;
    }

    public interface GuideListener{
        void onProgressChanged(int thumbId, int progress);
        void onThumbSelected(int thumbId);
    }
}
