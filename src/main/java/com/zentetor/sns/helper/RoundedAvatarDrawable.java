/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, which makes a circle when
 * the bounds are square. The bitmap is painted through a clamped shader. onBoundsChange maps the
 * whole bitmap onto the bounds with a matrix, so draw needs only one drawOval call.
 */
package com.zentetor.sns.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// draws a bitmap as a circle
public class RoundedAvatarDrawable extends Drawable {

	private Bitmap mBitmap;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRect.set(bounds);
		Matrix matrix = new Matrix();
		// FILL scales each axis separately. For example, a 200x100 bitmap in 50x50 bounds is
		// scaled by 0.25 and 0.5, so the picture is stretched rather than cropped.
		matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect, Matrix.ScaleToFit.FILL);
		mPaint.getShader().setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// The result is translucent because the corners outside the oval are left transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
