/*
 * A circular seek bar that holds several numbered thumbs on a 298-degree arc, each with a progress
 * from 0 to 100. Thumbs are image views placed by layout margins on a circle around (centerX,
 * centerY). A thumb's ACTION_DOWN marks it pressed and selected, and the container's own
 * onTouchEvent then turns each move into a clockwise or counter-clockwise step for that thumb.
 * Only the selected thumb drives the shared progress field, which ProgressBackground paints as a
 * filled arc and PercentView shows as a number. On release the pressed thumb reports its whole
 * progress to listener if it changed since the press, and selectAll swaps the numbered thumbs for
 * one "ALL" thumb until deselectAll.
 */
package com.zalrirel.android.app.heater.appbase2_4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrirel.android.app.heater.appbase2.widget.GuideView;
import com.zalrirel.android.app.heater.appbase2_4.R;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

/**
 * Children stack in the order they are added: background, shadow, footer and percent view first,
 * then thumbs, with the selected thumb re-added last so it draws on top.
 */
public class PowerSeekBar4 extends GuideView {
    private static final String TAG = "PowerSeekBar";
    /**
     * Center and radius of the thumb circle in pixels, read from dimension resources in the
     * constructor; updatePosition and ProgressBackground.drawArc both place points with these.
     */
    private final int centerX;
    private final int centerY;
    private final int radius;

    /**
     * One draggable marker on the arc, showing a text label inside its image; its position comes
     * from progress through getAngle and updatePosition.
     */
    private class Thumb extends AppCompatImageView {

        /**
         * Key in the thumbs map, or -100 for the ALL thumb; onDraw compares it with
         * selectedColorKey to pick the label colour.
         */
        private int thumbId;
        private String text;
        private float textX;
        private float textY;
        // progress of thumb position on the arc
        private double progress;
        /**
         * Whole progress captured by saveProgress at the press; notifyProgress compares against
         * it, so a drag that ends on the same whole value reports nothing.
         */
        private int reportedProgress;
        // some dimens of thumb image
        private int lastWidth = -1;
        /**
         * -1 never equals a real image size or a progress in 0..100, so the first updatePosition
         * always computes margins.
         */
        private int lastHeight = -1;
        private double lastProgress = -1;
        private Paint textPaint;
        /**
         * Set by updatePosition and cleared by adjustTextSize, so the label size is measured again
         * only after the image or position changed.
         */
        private boolean sizeChanged;
        private boolean chosen;

        public Thumb(Context context) {
            this(context, null);
        }

        public Thumb(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Thumb(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Margins start at the circle center until updatePosition moves the thumb onto the
            // arc.
            initLayout();
            setWillNotDraw(false);
        }

        /**
         * Needs an image set by setup first, because updatePosition reads getDrawable(). An equal
         * value is ignored, so repeated drags against a clamp limit of 0 or 100 cause no relayout.
         */
        private void setProgress(double value) {
            AppLog.logDebug(TAG, "setProgress(" + value + ")");
            if (value != progress) {
                progress = value;
                // The outer progress is truncated to int and shared with the background arc, which
                // follows the selected thumb only.
                if (selectedThumb == this) {
                    PowerSeekBar4.this.progress = (int) progress;
                    progressBackground.setProgress(PowerSeekBar4.this.progress);
                }
                updatePosition();
                // The margins changed in updatePosition only take effect after a new layout pass.
                requestLayout();

                // update percent view also
                if (selectedThumb == this) {
                    percentView.updateValue(this);
                }
            }
        }

        /**
         * changePercent is a fraction of the arc span, so times 100 it is in progress units;
         * 0.0192 lowers progress by 1.92.
         */
        private void moveToLeft(double changePercent) {
            AppLog.logDebug(TAG, "moveToLeft(" + changePercent + ")");
            double newProgress = progress - changePercent * 100;
            // Clamped to 0; moveToRight clamps at 100, so progress stays within 0..100.
            if (newProgress < 0) {
                newProgress = 0;
            }
            setProgress(newProgress);
        }

        private void moveToRight(double changePercent) {
            AppLog.logDebug(TAG, "moveToRight(" + changePercent + ")");
            double newProgress = progress + changePercent * 100;
            AppLog.logDebug(TAG, "newProgress=" + newProgress);
            if (newProgress > 100) {
                newProgress = 100;
            }
            setProgress(newProgress);
        }

        /**
         * Aligning to the parent's top-left lets leftMargin and topMargin act as absolute
         * coordinates inside the parent.
         */
        private void initLayout() {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.leftMargin = centerX;
            layoutParams.topMargin = centerY;
            setLayoutParams(layoutParams);
        }

        private void showNormalImage() {
            AppLog.logDebug(TAG, "setNormalImage()");
            setImageResource(R.drawable.power_seekbar_thumb_ic);
            updatePosition();
        }

        private void showSelectedImage() {
            AppLog.logDebug(TAG, "setSelectedImage()");
            // Recording this id makes onDraw paint this thumb's label white.
            selectedColorKey = thumbId;
            setImageResource(R.drawable.power_seekbar_thumb_selected_ic);
            updatePosition();
        }

        /**
         * Does nothing unless the image size or progress changed since the last run. The angle
         * becomes a point on the circle with the sine subtracted because screen y grows downward,
         * and half the image size is taken off so the image center sits on that point. For
         * progress 50 the angle is 90, giving x = centerX and y = centerY - radius, the top of the
         * circle.
         */
        private void updatePosition() {
            AppLog.logDebug(TAG, "updatePositionIfNeed()");
            // set layout position
            int width = getDrawable().getIntrinsicWidth();
            int height = getDrawable().getIntrinsicHeight();
            AppLog.logDebug(TAG, "width=" + width + ", height=" + height);

            // Need update?
            if (width != lastWidth || height != lastHeight
                    || lastProgress != progress) {
                // Tells adjustTextSize to measure the label again on the next draw.
                sizeChanged = true;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // calculate the layout position
                double progressAngle = getAngle();

                AppLog.logDebug(TAG, "xm=" + centerX + ", ym=" + centerY
                        + ", r=" + radius + ", angle=" + progressAngle);
                int x = (int) (centerX + radius
                        * Math.cos(Math.toRadians(progressAngle)));
                int y = (int) (centerY - radius
                        * Math.sin(Math.toRadians(progressAngle)));
                AppLog.logDebug(TAG, "x=" + x + ", y=" + y);
                layoutParams.leftMargin = x - width / 2;
                layoutParams.topMargin = y - height / 2;
                AppLog.logDebug(TAG, "leftMargin=" + layoutParams.leftMargin
                        + ", topMargin=" + layoutParams.topMargin);
                lastWidth = width;
                lastHeight = height;
                lastProgress = progress;
            }
        }

        // the arc starts at 239 degrees and spans 298 degrees
        private double getAngle() {
            // Progress 0 gives 239, 50 gives 90 and 100 gives -59, so rising progress moves the
            // thumb clockwise on screen.
            return 239.0
                    - progress * 298.0 / 100.0;
        }

        /**
         * Created lazily on the first draw and reused afterwards.
         */
        private void initTextPaint() {
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        /**
         * Grows the size one unit at a time until the text bounds exceed a third of the image
         * width or height, then steps back one, giving the largest whole size that fits. Empty
         * text returns before measuring, leaving sizeChanged set and the text position unchanged,
         * zero at first.
         */
        private void adjustTextSize() {
            AppLog.logDebug(TAG, "adjustTextSizeIfNeed");

            if (sizeChanged) {
                AppLog.logDebug(TAG, "width=" + lastWidth + ", height="
                        + lastHeight);
                int textMaxWidth = (int) (lastWidth / 3.0);
                int textMaxHeight = (int) (lastHeight / 3.0);
                AppLog.logDebug(TAG, "textMaxWidth=" + textMaxWidth
                        + ", textMaxHeight=" + textMaxHeight);
                int textSize = 0;
                Rect bounds = new Rect();
                if (text.length() == 0) {
                    return;
                }

                // bounds starts empty, so the loop runs at least once.
                while (bounds.width() <= textMaxWidth
                        && bounds.height() <= textMaxHeight) {
                    textPaint.setTextSize(++textSize);
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                }
                textPaint.setTextSize(--textSize);
                textPaint.getTextBounds(text, 0, text.length(), bounds);

                AppLog.logDebug(TAG, "textSize=" + textSize);
                textX = getWidth() / 2;
                // drawText puts the baseline at textY, so moving it down by half the text height
                // centers the glyphs vertically.
                textY = getHeight() / 2 + bounds.height() / 2;
                sizeChanged = false;
            }
        }

        public void saveProgress() {
            reportedProgress = (int) progress;
        }

        /**
         * x and y are the drag since the previous event, with y positive upward. The length
         * becomes degrees of arc (length * 360 / circumference) and then a fraction of the
         * 298-degree span: with radius 100 a 10-pixel drag is about 5.73 degrees, or 0.0192,
         * moving progress by 1.92. The length sets the amount and the direction only sets the
         * sign.
         */
        public void move(float x, float y) {
            AppLog.logDebug(TAG, "move(" + x + ", " + y + ")");
            // get distance
            double distance = Math.sqrt(Math.pow((double) x, 2)
                    + Math.pow((double) y, 2));
            AppLog.logDebug(TAG, "distance=" + distance);

            // convert distance to percent
            double changePercent = distance * 360
                    / (Math.PI * 2 * radius) / 298.0;
            AppLog.logDebug(TAG, "changePercent=" + changePercent);
            // get direction angle
            double angle = Math.atan2(y, x);
            AppLog.logDebug(TAG, "atan2=" + angle);
            angle = Math.toDegrees(angle);
            AppLog.logDebug(TAG, "angle=" + angle);
            if (angle < 0) {
                angle += 360;
                AppLog.logDebug(TAG, "adjusted angle=" + angle);
            }
            // only move left or move right
            double thumbAngle = getAngle();
            // Above about 80 % the thumb angle is negative; it is normalised like the drag angle.
            if (thumbAngle < 0) {
                thumbAngle += 360;
            }
            AppLog.logDebug(TAG, "thumbAngle=" + thumbAngle + ", angle="
                    + angle);
            // The int cast drops drags within about one degree of the thumb's radial line, outward
            // or inward; with thumbAngle 90, a drag angle of 90.6 gives 0 and 270.4 gives 180.
            if ((int) Math.abs(thumbAngle - angle) % 180 == 0) {
                // movement along the thumb's radial direction is ignored
                AppLog.logDebug(TAG, "return");
                return;
            }

            double thumbAngleAdded180 = thumbAngle + 180;
            double thumbAngleMinus180 = thumbAngle - 180;
            // clockwise movement increases progress
            boolean clockwise;
            if (thumbAngle <= 180) {
                clockwise = !(angle > thumbAngle && angle < thumbAngleAdded180);
            } else {
                clockwise = angle > thumbAngleMinus180 && angle < thumbAngle;
            }
            if (clockwise) {
                moveToRight(changePercent);
            } else {
                moveToLeft(changePercent);
            }
        }

        /**
         * The label is the id written as a string.
         */
        public void setThumb(int id, int value) {
            setup(id, "" + id, value);
        }

        /**
         * Sets progress directly rather than through setProgress, so the shared progress and the
         * percent view stay as they are; showNormalImage then places the thumb.
         */
        public void setup(int id, String name, int value) {
            thumbId = id;
            text = name;
            progress = value;
            showNormalImage();
        }

        /**
         * A chosen thumb shows its value in the percent view; an unchosen one puts the icon back.
         */
        public void setChosen(boolean chosen) {
            this.chosen = chosen;
            if (this.chosen) {
                showSelectedImage();
                percentView.updateValue(this);
            } else {
                showNormalImage();
                percentView.showIcon();
            }
        }

        /**
         * Truncates before comparing: with 42 saved, a progress of 42.9 reports nothing.
         */
        public void notifyProgress() {
            int progress = (int) this.progress;

            if (progress != reportedProgress && listener != null) {
                listener.onProgressChanged(thumbId, progress);
            }
        }

        public double getProgress() {
            return progress;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            initTextPaint();
            adjustTextSize();
            textPaint.setColor(selectedColorKey == thumbId ? Color.WHITE
                    : Color.BLACK);
            canvas.drawText(text, textX, textY, textPaint);
        }

        /**
         * On ACTION_DOWN the thumb becomes pressed and selected through touchThumb; by returning
         * false it leaves the gesture to PowerSeekBar4.onTouchEvent, which returns true and then
         * receives the moves.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchThumb(this);
                    break;
            }

            // should pass on the Touch event to the parent view
            return false;
        }

    }

    /**
     * Numbered thumbs keyed by id; the ALL thumb is kept outside this map.
     */
    private SparseArray<Thumb> thumbs = new SparseArray<>();
    /**
     * Whole progress of the selected thumb, 0 when none is selected; ProgressBackground draws from
     * it.
     */
    private int progress;
    private Paint arcPaint;
    private int progressColor;
    /**
     * Pointer position at the previous event, so each move passes only the change since then.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * The selected thumb is highlighted and drives the arc and percent view; the pressed thumb is
     * the one being dragged and is null between gestures.
     */
    private Thumb selectedThumb;
    private Thumb pressedThumb;
    private Thumb allThumb;
    private int selectedColorKey;
    private PercentView percentView;
    private ProgressBackground progressBackground;

    /**
     * Time of the last accepted thumb press, used by touchThumb.
     */
    private long lastMoveTime;

    /**
     * Presses within 100 ms of the previous accepted one are ignored. The press is set before the
     * selection so a previously pressed thumb reports first, and the snapshot is saved so
     * notifyProgress can tell whether the drag changed anything.
     */
    private void touchThumb(Thumb thumb) {
        long now = System.currentTimeMillis();
        if (now - lastMoveTime < 100) {
            return;
        }

        setPressedThumb(thumb);
        setSelectedThumb(thumb);
        thumb.saveProgress();
        lastMoveTime = now;
    }

    /**
     * Shows either the initial icon or the selected thumb's whole progress with a percent label;
     * iconShown tracks which children are attached, so each switch rebuilds them only once.
     */
    private class PercentView extends RelativeLayout {

        private TextView percentText;
        private TextView valueText;
        private ImageView icon;
        private boolean iconShown;

        public PercentView(Context context) {
            this(context, null);
        }

        public PercentView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PercentView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            int marginTop = (int) getResources().getDimension(
                    R.dimen.power_seekbar_percent_margin_top);
            android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);

            icon = new ImageView(context);
            icon.setImageResource(R.drawable.power_seekbar_initial_percent_ic);

            valueText = new TextView(context);
            valueText.setTextSize(getResources().getDimension(
                    R.dimen.power_seekbar_number_font_size));
            valueText.setTextColor(getResources().getColor(
                    R.color.power_seekbar_text));

            percentText = new TextView(context);
            percentText.setTextSize(getResources().getDimension(
                    R.dimen.power_seekbar_percent_font_size));
            percentText.setText(R.string.percent);
            percentText.setTextColor(getResources().getColor(
                    R.color.power_seekbar_text));

            // Id 1 is what percentText's RIGHT_OF rule refers to, placing the percent label to the
            // right of the number and lower by marginTop.
            valueText.setId(1);
            LayoutParams layoutParams1 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(0, marginTop, 0, 0);
            layoutParams1.addRule(RelativeLayout.RIGHT_OF, 1);
            percentText.setLayoutParams(layoutParams1);

            showIcon();
        }

        public void showIcon() {
            if (!iconShown) {
                removeAllViews();
                addView(icon);
                iconShown = true;
            }
        }

        /**
         * The number is refreshed on every call, while the children are swapped only when coming
         * from the icon.
         */
        public void updateValue(Thumb thumb) {
            String text = getContext().getString(R.string.int_value,
                    (int) thumb.progress);
            valueText.setText(text);

            if (iconShown) {
                removeAllViews();
                addView(percentText);
                addView(valueText);
                iconShown = false;
            }
        }
    }

    /**
     * Centered image layer added between the progress background and the labels.
     */
    private class ShadowView extends AppCompatImageView {

        public ShadowView(Context context) {
            this(context, null);
        }

        public ShadowView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ShadowView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            setImageResource(R.drawable.power_seekbar_shadow_bg);

            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Fixed "0" and "100" percent labels shown side by side, centered in the seek bar.
     */
    private class PercentFooter extends RelativeLayout {
        public PercentFooter(Context context) {
            this(context, null);
        }

        public PercentFooter(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PercentFooter(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            TextView zeroText = new TextView(context);
            TextView hundredText = new TextView(context);

            int marginTop = (int) getResources()
                    .getDimension(
                            R.dimen.power_seekbar_percent_footer_margin_top);

            android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);

            zeroText.setText(R.string.zero_percent);
            zeroText.setTextColor(getResources().getColor(
                    R.color.power_seekbar_text));
            zeroText.setTextSize(getResources().getDimension(
                    R.dimen.power_seekbar_percent_footer_text_size));
            // The hundred label's RIGHT_OF rule finds the zero label through this id.
            zeroText.setId(1);
            LayoutParams layoutParams2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.topMargin = marginTop;
            zeroText.setLayoutParams(layoutParams2);

            hundredText.setText(R.string.hundred_percent);
            hundredText.setTextColor(getResources().getColor(
                    R.color.power_seekbar_text));
            hundredText.setTextSize(getResources().getDimension(
                    R.dimen.power_seekbar_percent_footer_text_size));
            LayoutParams layoutParams3 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.RIGHT_OF, 1);
            layoutParams3.leftMargin = (int) getResources().getDimension(
                    R.dimen.power_seekbar_percent_footer_margin_start);
            layoutParams3.topMargin = marginTop;
            hundredText.setLayoutParams(layoutParams3);

            addView(zeroText);
            addView(hundredText);
        }
    }

    /**
     * Paints the selected thumb's progress as a chain of dots over the background image, reading
     * the outer progress field.
     */
    private class ProgressBackground extends AppCompatImageView {

        /**
         * Dot radius, separate from the outer arc radius that places the dots.
         */
        private int radius;

        public ProgressBackground(Context context) {
            this(context, null);
        }

        public ProgressBackground(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ProgressBackground(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            initPaint();

            setImageResource(R.drawable.power_seekbar_bg);

            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(layoutParams);
        }

        /**
         * Same mapping as Thumb.getAngle but from the whole outer progress.
         */
        private double getAngle() {
            return 239.0F
                    - progress
                    * 298.0F
                    / 100.0F;
        }

        /**
         * Draws a dot every half degree from 240 down to the end angle; at progress 50 the end
         * angle is 90, so 300 dots run from 240 to 90.5. With progress 0 the colour is 0, which is
         * fully transparent, so nothing shows.
         */
        private void drawArc(Canvas canvas) {
            RectF rectF = new RectF();
            rectF.left = 0;
            rectF.top = 0;
            rectF.right = PowerSeekBar4.this.radius * 2 + this.radius * 2 + 0;
            rectF.bottom = PowerSeekBar4.this.radius * 2 + this.radius * 2 + 0;

            arcPaint.setColor(progress > 0 ? progressColor : 0);
            double endAngle = getAngle();
            for (double angle = 240.0; angle > endAngle; angle -= 0.5) {
                int x = (int) (centerX + PowerSeekBar4.this.radius * Math.cos(Math.toRadians(angle)));
                int y = (int) (centerY - PowerSeekBar4.this.radius * Math.sin(Math.toRadians(angle)));
                canvas.drawCircle(x, y, this.radius, arcPaint);
            }
        }

        /**
         * The dot radius is half the thumb image width less an offset, so the painted arc is a
         * little thinner than the thumbs.
         */
        private void initPaint() {
            progressColor = getResources().getColor(R.color.power_seekbar_progress);

            int offset = AndroidUtils.dpToPx((int) getResources().getDimension(
                    R.dimen.power_seekbar_circle_offset));
            Drawable drawable = getResources().getDrawable(R.drawable.power_seekbar_thumb_ic);
            radius = drawable.getIntrinsicWidth() / 2 - offset;

            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setStrokeWidth(radius);
        }

        /**
         * Updates the shared progress and asks for a redraw through postInvalidate rather than
         * drawing at once.
         */
        public void setProgress(int progress) {
            PowerSeekBar4.this.progress = progress;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawArc(canvas);
        }
    }

    public PowerSeekBar4(Context context) {
        this(context, null);
    }

    public PowerSeekBar4(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The add order fixes the stacking: background at the bottom, then shadow, footer and percent
     * view; thumbs come later through addThumb.
     */
    public PowerSeekBar4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AppLog.addMutedTag(TAG);
        centerX = getResources().getDimensionPixelSize(R.dimen.power_seekbar_x);
        centerY = getResources().getDimensionPixelSize(R.dimen.power_seekbar_y);
        radius = getResources().getDimensionPixelSize(R.dimen.power_seekbar_r);

        progressBackground = new ProgressBackground(context);
        addView(progressBackground);
        addView(new ShadowView(context));
        addView(new PercentFooter(context));
        percentView = new PercentView(context);
        addView(percentView);
    }

    /**
     * Removing and re-adding moves each thumb to the end of the child list, so the last array
     * element ends on top; a thumb that is not yet a child is simply added.
     */
    private void bringThumbsToFront(Thumb[] thumbs) {
        for (Thumb thumb : thumbs) {
            removeView(thumb);
            addView(thumb);
        }
    }

    /**
     * Only visibility changes, so hidden thumbs keep their progress and stay in the map.
     */
    private void hideThumbs() {
        for (int i = 0; i < thumbs.size(); i++) {
            thumbs.valueAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Id -100 is below the minimum of 1 that addThumb allows, so it cannot clash with a numbered
     * thumb. The ALL thumb is not added here; it becomes a child through bringThumbsToFront when
     * setSelectedThumb selects it.
     */
    private void showAllThumb() {
        if (allThumb == null) {
            allThumb = new Thumb(getContext());
            allThumb.setup(-100, "ALL", 50);
        }
        allThumb.setVisibility(View.VISIBLE);
        setSelectedThumb(allThumb);
    }

    /**
     * Relies on showAllThumb having run first, since allThumb is null until then.
     */
    private void hideAllThumb() {
        allThumb.setVisibility(View.GONE);
        setSelectedThumb(null);
    }

    private void showThumbs() {
        for (int i = 0; i < thumbs.size(); i++) {
            thumbs.valueAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The previous pressed thumb reports its progress before it is replaced; this is how a
     * finished drag reaches the listener.
     */
    private void setPressedThumb(Thumb thumb) {
        if (pressedThumb != null) {
            pressedThumb.notifyProgress();
        }
        pressedThumb = thumb;
    }

    /**
     * A null thumb zeroes the arc even if nothing was selected. The old thumb's setChosen(false)
     * shows the icon, and the new thumb's setChosen(true) then replaces it with its value. The
     * listener hears only real changes to a non-null thumb.
     */
    private void setSelectedThumb(Thumb thumb) {
        if (thumb == null) {
            progressBackground.setProgress(0);
        }
        if (selectedThumb == thumb) {
            return;
        }
        if (selectedThumb != null) {
            selectedThumb.setChosen(false);
        }
        selectedThumb = thumb;
        if (selectedThumb != null) {
            selectedThumb.setChosen(true);
            bringThumbsToFront(new Thumb[] { selectedThumb });

            progressBackground.setProgress((int) selectedThumb.progress);
            if (listener != null) {
                listener.onThumbSelected(thumb.thumbId);
            }
        }
    }

    /**
     * Clearing the selection zeroes the arc; clearing the press last lets a thumb pressed at that
     * moment still report its progress.
     */
    @Override
    public void removeAllThumbs() {
        for (int i = 0; i < thumbs.size(); i++) {
            removeView(thumbs.valueAt(i));
        }
        thumbs.clear();
        setSelectedThumb(null);
        setPressedThumb(null);
    }

    /**
     * Throws for an unknown id. The thumb leaves the map before selection and press are cleared,
     * so a pressed thumb still reports through setPressedThumb(null) before its view is removed.
     */
    @Override
    public void removeThumb(int id) {
        Thumb el = thumbs.get(id);
        if (el == null) {
            throw new RuntimeException("invalid id " + id);
        }

        thumbs.remove(id);
        if (selectedThumb == el) {
            setSelectedThumb(null);
        }
        if (pressedThumb == el) {
            setPressedThumb(null);
        }
        removeView(el);
    }

    /**
     * Ids must be 1 or more and unused, and progress must lie in 0..100, or a RuntimeException is
     * thrown. The new thumb is not selected; the selected thumb is re-added after it so it stays
     * topmost.
     */
    @Override
    public void addThumb(int id, int progress) {
        if (id < 1) {// ids below 1 are not allowed
            throw new RuntimeException("invalid id " + id);
        }
        if (progress > 100 || progress < 0) {
            throw new RuntimeException("invalid progress " + progress);
        }
        Thumb el = thumbs.get(id);
        if (el != null) {
            throw new RuntimeException("duplicated id " + id);
        }
        el = new Thumb(getContext());
        el.setThumb(id, progress);
        thumbs.put(id, el);
        if (selectedThumb != null) {
            bringThumbsToFront(new Thumb[] { el, selectedThumb });
        } else {
            bringThumbsToFront(new Thumb[] { el });
        }
    }

    @Override
    public void selectAll() {
        // Calling selectAll twice has no further effect; the normal thumbs are hidden and the single
        // "ALL" thumb, created once at 50, is shown and selected.
        if (allSelected) {
            return;
        }

        // The numbered thumbs keep their progress while hidden.
        hideThumbs();
        showAllThumb();
        allSelected = true;
    }

    /**
     * Silently ignored while a thumb is being dragged, before the id is checked, so a drag is
     * never interrupted and an unknown id only throws when no thumb is pressed.
     */
    @Override
    public void selectThumb(int id) {
        if (pressedThumb != null) {
            return;
        }

        Thumb el = thumbs.get(id);
        if (el == null) {
            throw new RuntimeException("invalid id " + id);
        }

        setSelectedThumb(el);
    }

    /**
     * Goes through Thumb.setProgress, so a selected thumb also moves the arc and the percent view;
     * the listener is not called, because only a released press reports.
     */
    @Override
    public void setThumbProgress(int id, int progress) {
        Thumb el = thumbs.get(id);
        if (el == null) {
            throw new RuntimeException("invalid id " + id);
        }

        if (progress < 0 || progress > 100) {
            throw new RuntimeException("invalid progress " + progress);
        }

        el.setProgress(progress);
    }

    @Override
    public void deselectAll() {
        // Only undoes selectAll: hides the "ALL" thumb, clears the selection and shows the normal
        // thumbs again.
        if (!allSelected) {
            return;
        }

        // hideAllThumb clears the selection and zeroes the arc, and no numbered thumb is selected
        // again.
        hideAllThumb();
        showThumbs();
        allSelected = false;
    }

    /**
     * Always returns true so the rest of the gesture keeps coming here. Moves apply only while a
     * thumb is pressed, which that thumb's own ACTION_DOWN sets up before this method sees the
     * same down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pressedThumb != null) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    AppLog.logDebug(TAG, "x=" + lastTouchX + ", y="
                            + lastTouchY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    float x = event.getX();
                    float y = event.getY();
                    AppLog.logDebug(TAG, "x=" + x + ", y=" + y);
                    // The y change is reversed so upward drags are positive, matching the
                    // counter-clockwise angles of atan2 and getAngle; storing the position
                    // afterwards makes each step relative to the last event.
                    pressedThumb.move(x - lastTouchX, lastTouchY - y);
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the press makes the thumb report its progress if it changed during the
                // drag.
                if (pressedThumb != null) {
                    setPressedThumb(null);
                }
                break;
            default:
                AppLog.logWarn(TAG, "not handle");
                break;
        }
        return true;
    }

}
