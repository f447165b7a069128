/*
 * Fills one fixed eight-point outline in a single opaque colour. Every point is given in tenths of
 * the view's width and height, so the shape stretches with the view.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class Polygon extends View {

	public Polygon(Context context) {
		super(context);

	}

	public Polygon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(2);

		paint.setColor(0xFF097286);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		int vWidth = getWidth();
		int vHeight = getHeight();

		float tenthOfWidth = vWidth / 10.0f;
		float tenthOfHeight = vHeight / 10.0f;

		// The side points sit on the view edges.
		Path path = new Path();

		// In a 200 by 100 view the outline starts at (0, 45), runs along the top from (56, 0) to
		// (144, 0), and along the bottom from (120, 100) to (80, 100).
		path.moveTo(0, tenthOfHeight * 4.5F);
		path.lineTo(tenthOfWidth * 0.5F, tenthOfHeight * 2.3F);
		path.lineTo(tenthOfWidth * 2.8F, tenthOfHeight * 0.0F);
		path.lineTo(tenthOfWidth * 7.2F, tenthOfHeight * 0.0F);
		path.lineTo(tenthOfWidth * 9.4F, tenthOfHeight * 2.3F);
		path.lineTo(vWidth, tenthOfHeight * 4.5F);

		path.lineTo(tenthOfWidth * 6.0F, vHeight);
		path.lineTo(tenthOfWidth * 4.0F, vHeight);

		path.lineTo(0, tenthOfHeight * 4.5F);

		canvas.drawPath(path, paint);
	}

}
