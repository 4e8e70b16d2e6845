package com.homework.widgets;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses the view it is given: its height shrinks from the measured height to nothing.
 */
public class FadeUpAnimation extends Animation {

	private View view;
	private int height;

	public FadeUpAnimation(View view) {
		this.view = view;
		height = view.getMeasuredHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		view.getLayoutParams().height = (int) (height * (1 - interpolatedTime));
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
