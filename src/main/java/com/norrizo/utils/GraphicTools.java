/*
 * Combines two bitmaps side by side into a new ARGB_8888 bitmap, with the first against the right
 * edge and the second at or past the left edge. Both methods replace the array entries with the
 * scaled bitmaps.
 */
package com.norrizo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;

public class GraphicTools {
	public static Bitmap mergeTwoImagesForDimmer(Bitmap[] bitmaps) {
		// The canvas is a third wider than the first image and as tall: for 300x90 it is 400x90,
		// the first image scales to 240x72 and is drawn at left 160, top 9.
		Bitmap bmOverlay = Bitmap.createBitmap(bitmaps[0].getWidth() + bitmaps[0].getWidth() / 3, bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();

		bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], (int) (bitmaps[0].getWidth() * 0.8), (int) (bitmaps[0].getHeight() * 0.8), true);
		bitmaps[1] = Bitmap.createScaledBitmap(bitmaps[1], (int) (bitmaps[1].getWidth() * 0.8), (int) (bitmaps[1].getHeight() * 0.8), true);

		int left = (bmOverlay.getWidth() - bitmaps[0].getWidth());
		int top = (bmOverlay.getHeight() - bitmaps[0].getHeight()) / 2;

		final int xMargin = bitmaps[0].getWidth() / 10;
		canvas.drawBitmap(bitmaps[0], left, top, paint);
		// The second image starts two tenths of the scaled first width left of the origin, -48 in
		// that example, so part of it is clipped.
		canvas.drawBitmap(bitmaps[1], -(xMargin) * 2, top, paint);

		return bmOverlay;

	}

	/**
	 * merge two images in to one wide image
	 *
	 * @param bitmaps
	 * @return merged bitmap
	 */
	public static Bitmap mergeTwoImagesForSocket(Bitmap[] bitmaps) {
		int newSize = (int) NorriZoApp.app.getApplicationContext().getResources().getDimension(R.dimen.ring);

		// Fits two first-image widths into the dimension: newSize 200 with width 150 gives
		// 200/300, so 150 scales to 100. The canvas height stays unscaled.
		double newRatio = (double) newSize / (double) (bitmaps[0].getWidth() * 2);

		Bitmap bmOverlay = Bitmap.createBitmap(newSize, bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();

		bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], (int) (bitmaps[0].getWidth() * newRatio), (int) (bitmaps[0].getHeight() * newRatio), true);
		bitmaps[1] = Bitmap.createScaledBitmap(bitmaps[1], (int) (bitmaps[1].getWidth() * newRatio), (int) (bitmaps[1].getHeight() * newRatio), true);

		int left = (bmOverlay.getWidth() - bitmaps[0].getWidth());
		int top = (bmOverlay.getHeight() - bitmaps[1].getHeight()) / 2;

		// With newSize 200, xMargin is 12, so the first image is drawn at 88 and overlaps the
		// second, which spans 0 to 100, by 12 pixels.
		final int xMargin = newSize >> 4;

		canvas.drawBitmap(bitmaps[0], left + (-xMargin), top, paint);
		canvas.drawBitmap(bitmaps[1], 0, top, paint);

		return bmOverlay;

	}
}
