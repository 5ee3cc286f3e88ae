/*
 * Lets the user pick a color by touching a background image, and shows the result in an indicator.
 * Each touch is mapped through the inverse of the image matrix into bitmap pixel coordinates. The
 * pixel there is sampled, each channel is snapped, and the color is painted into the indicator's
 * "color" layer. User picks are reported to the listener at most once per 250 ms during a drag,
 * and the final ACTION_UP is always reported. Calls to set only repaint and never notify.
 */
package com.zalrirel.android.app.base.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrirel.android.app.base.app.R;
import com.zalrirel.android.util.AppLog;

public class ColorPicker extends FrameLayout implements View.OnTouchListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private ImageView backgroundView;
	private View indicatorLayout;
	private ImageView indicatorView;
	private long lastColorChangeTime;
	private OnColorChangedListener listener;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		AppLog.addMutedTag("ColorPicker");
		LayoutInflater inflater = LayoutInflater.from(context);
		View container = inflater.inflate(R.layout.widget_color_picker, this, true);
		backgroundView = (ImageView) container.findViewById(R.id.color_picker_background);
		backgroundView.setOnTouchListener(this);
		indicatorView = (ImageView) container.findViewById(R.id.color_picker_indicator);
		indicatorLayout = container.findViewById(R.id.layout_indicator);
	}

	/**
	 * Channels below 40 become 0, those from 40 to 99 become 100, and 100 or more pass through
	 * unchanged; e.g. 35 -> 0, 70 -> 100, 180 -> 180.
	 */
	private int snapChannel(int color) {
		if (color < 40)
			return 0;
		if (color < 100)
			return 100;
		return color;
	}

	private void updateColor(int color, boolean byUser) {
		updateColorAndNotify(color, byUser, false);
	}

	private void updateColorAndNotify(int color, boolean byUser, boolean forceNotify) {
		// User picks of pure black are dropped before any repaint or notification; this covers
		// touches outside the bitmap and pixels whose channels all snap to 0.
		if (byUser)
			if (Color.red(color) == 0 && Color.green(color) == 0 && Color.blue(color) == 0)
				return;
		((GradientDrawable) ((LayerDrawable) indicatorView.getDrawable())
				.findDrawableByLayerId(R.id.color)).setColor(color);
		if (byUser && listener != null) {
			long currentTime = System.currentTimeMillis();
			// During a drag a change is reported only if more than 250 ms have passed since the
			// last report; e.g. with the last report at 1000, a touch at 1200 is skipped and one
			// at 1251 is reported. forceNotify skips this check.
			if (forceNotify || currentTime > lastColorChangeTime && currentTime - lastColorChangeTime > 250) {
				lastColorChangeTime = currentTime;
				listener.onColorChanged(color);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AppLog.logDebug("ColorPicker", "onTouch(" + v + ", " + event + ")");
		float[] coordinate = { event.getX(), event.getY() };
		Matrix matrix = new Matrix();
		ImageView view = (ImageView) v;
		// Inverting the image matrix turns view-space touch coordinates into bitmap pixel
		// coordinates, which accounts for the ImageView's scaling and offset.
		view.getImageMatrix().invert(matrix);
		matrix.mapPoints(coordinate);
		int x = (int) coordinate[0];
		int y = (int) coordinate[1];
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final int color;
		// Rect.contains excludes the right and bottom edges, so getPixel only receives x in [0,
		// width) and y in [0, height).
		if (bounds.contains(x, y)) {
			int pixel = bitmap.getPixel(x, y);
			int r = snapChannel(Color.red(pixel));
			int g = snapChannel(Color.green(pixel));
			int b = snapChannel(Color.blue(pixel));
			color = Color.rgb(r, g, b);
		} else {
			color = Color.BLACK;
		}
		// Forcing the notification on ACTION_UP makes sure the final color is reported, even when
		// the throttle skipped the last move.
		if (event.getActionMasked() == MotionEvent.ACTION_UP)
			updateColorAndNotify(color, true, true);
		else
			updateColor(color, true);
		// Consuming every event keeps move and up events arriving for the rest of the gesture.
		return true;
	}

	/**
	 * Programmatic colors skip the black filter and are never sent to the listener.
	 */
	public void set(int color) {
		updateColor(color, false);
	}

	public void setIndicatorShown(boolean shown) {
		indicatorLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

}
