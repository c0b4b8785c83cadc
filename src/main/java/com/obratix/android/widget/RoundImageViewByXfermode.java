/*
 * Shape and radius are read once in the constructor. Every onDraw then masks the picture with
 * those stored values, and each drawing pass uses one freshly saved layer.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.obratix.android.utils.R;

/**
 * An ImageView whose picture is cut to a circle (type circle, the default) or to a rectangle
 * with rounded corners of borderRadius (type round). The picture is drawn into a layer, then a
 * mask of that shape is drawn over it with DST_IN, which keeps only the picture inside the mask.
 */
public class RoundImageViewByXfermode extends ImageView {

	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;
	private static final int DEFAULT_BORDER_RADIUS_DP = 10;

	private int type;
	private int mBorderRadius;
	private Paint mMaskPaint;

	public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// 10 dp turned into pixels for the current screen density; used only when the layout sets
		// no borderRadius.
		int defaultRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_BORDER_RADIUS_DP, getResources().getDisplayMetrics());
		// Indices in the array follow this attribute order: 0 is borderRadius, 1 is type.
		TypedArray array = context.obtainStyledAttributes(attrs, new int[]{R.attr.borderRadius, R.attr.type});
		mBorderRadius = array.getDimensionPixelSize(0, defaultRadius);
		// Any value other than TYPE_ROUND, unknown ones included, draws the circle mask.
		type = array.getInt(1, TYPE_CIRCLE);
		// Returns the TypedArray to the system, so both reads must come before this line.
		array.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// With no picture, or before the view has a size, there is nothing to mask, so the plain
		// ImageView drawing runs.
		if (getDrawable() == null || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		// The offscreen layer holds only the picture, so DST_IN clears pixels of this layer and
		// not of whatever lies beneath the view.
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		if (type == TYPE_ROUND) {
			canvas.drawRoundRect(new RectF(0, 0, width, height), mBorderRadius, mBorderRadius, mMaskPaint);
		} else {
			// Circle centred on the view with half the shorter side as radius: a 200 by 100 view
			// gets radius 50 at (100, 50), and its side strips become transparent.
			canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, mMaskPaint);
		}
		// Composites the masked layer back onto the canvas and balances the saveLayer above.
		canvas.restoreToCount(layer);
	}
}
