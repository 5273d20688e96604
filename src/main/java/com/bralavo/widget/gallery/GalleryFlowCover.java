/*
 * Draws a Gallery as a cover flow. getChildStaticTransformation turns each child by its distance
 * from the centre, and drawChild paints the child and then, while reflected, a flipped copy that
 * fades out below it. The camera and paint fields are reused for every child.
 */
package com.bralavo.widget.gallery;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A cover flow: a Gallery whose off-centre items are turned about the vertical axis. While
 * reflected, which is the default, a fading mirror copy is drawn under each item.
 */
@SuppressWarnings("deprecation")
public class GalleryFlowCover extends Gallery {

	/** Angle of an item one item width or more off the centre */
	private static final float MAX_ROTATION = 50;
	/** Share of an item's height its mirror copy takes */
	private static final float REFLECTION_SHARE = 0.4f;

	private final Camera camera = new Camera();
	private final Paint fadePaint = new Paint();
	private boolean reflected = true;

	public GalleryFlowCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this the Gallery never calls getChildStaticTransformation, and no item would
		// turn.
		setStaticTransformationsEnabled(true);
		fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setReflected(boolean reflected) {
		this.reflected = reflected;
		invalidate();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		int height = child.getHeight();
		float offset = 0;
		if (width > 0) {
			// -1 .. 1: how far the item's centre is from the gallery's centre, in item widths
			offset = (getWidth() / 2f - (child.getLeft() + width / 2f)) / width;
			// Example: a gallery 600 wide and an item 100 wide at left 400 give (300 − 450) / 100
			// = −1.5, clamped to −1, so rotateY gets −50; a centred item gets 0.
			offset = Math.max(-1, Math.min(1, offset));
		}

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// Save and restore keep one child's rotation from piling onto the shared camera's next
		// use.
		camera.save();
		camera.rotateY(offset * MAX_ROTATION);
		camera.getMatrix(t.getMatrix());
		camera.restore();
		// turn about the item's centre
		t.getMatrix().preTranslate(-width / 2f, -height / 2f);
		t.getMatrix().postTranslate(width / 2f, height / 2f);
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (reflected && child.getHeight() > 0) {
			float top = child.getBottom();
			float bottom = top + child.getHeight() * REFLECTION_SHARE;
			// The layer covers only the reflection strip, which clips the mirror copy to its top
			// share; an item 200 high ending at y 300 gets the strip from 300 to 380.
			int layer = canvas.saveLayer(child.getLeft(), top, child.getRight(), bottom, null);

			// mirror the item about its bottom edge
			canvas.save();
			// Together these two steps map y to 2·top − y, so the bottom edge stays put and the
			// item's top lands one item height below it; the copy also gets the item's static
			// turn.
			canvas.translate(0, 2 * top);
			canvas.scale(1, -1);
			super.drawChild(canvas, child, drawingTime);
			canvas.restore();

			// fade the mirror copy out downwards
			fadePaint.setShader(new LinearGradient(0, top, 0, bottom, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(child.getLeft(), top, child.getRight(), bottom, fadePaint);
			canvas.restoreToCount(layer);
		}
		return more;
	}
}
