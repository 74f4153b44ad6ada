/*
 * Draws a number as a round badge. Each draw fits the circle to the current bounds and sizes the
 * text from that circle's radius, so one drawable scales to any bounds. Alpha and colour filter
 * are applied to both paints alike.
 */
package com.jaltaren.dordatix.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of labelColor with the number centred on it in textColor, sized to its bounds.
 */
public class TextDrawable extends Drawable {

	private final String text;
	private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextDrawable(int number, int labelColor, int textColor) {
		text = String.valueOf(number);
		label.setColor(labelColor);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Half the shorter side. For example, 40x30 bounds give r = 15, and the circle touches the
		// top and bottom edges.
		float r = Math.min(b.width(), b.height()) / 2f;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, label);
		// Size is r, shrunk for long numbers. With r = 15, "7" and "42" keep 15 (2.6*15/2 = 19.5
		// exceeds 15), while "1234" gets 2.6*15/4 = 9.75.
		paint.setTextSize(Math.min(r, 2.6f * r / text.length()));
		// ascent is negative and descent positive. Subtracting half their sum lowers the baseline
		// so the glyphs' vertical middle lands on the centre.
		canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		label.setAlpha(alpha);
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		label.setColorFilter(cf);
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle are left undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
