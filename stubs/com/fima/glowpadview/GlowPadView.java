/*
 * Stand-in for the GlowPadView widget library, which no registry serves. Instead of a drag ring it
 * shows one tappable target per drawable of the layout's targetDrawables array, labelled with the
 * matching targetDescriptions entry; tapping target i calls OnTriggerListener.onTrigger(view, i),
 * and getResourceIdForTarget(i) is that drawable's resource id. Only the members the ring screens
 * call are here; the animations are not.
 */
package com.fima.glowpadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.garbenia.simplyalarmholo.R;

public class GlowPadView extends LinearLayout {

	/**
	 * In this stub only onTrigger is ever called. The library also reports grabs, releases and the
	 * end of its animation.
	 */
	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private final int[] targetResourceIds;
	private OnTriggerListener onTriggerListener;

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowPadView);
		TypedArray targets = getResources().obtainTypedArray(
				a.getResourceId(R.styleable.GlowPadView_targetDrawables, 0));
		CharSequence[] descriptions = a.getTextArray(R.styleable.GlowPadView_targetDescriptions);
		a.recycle();
		targetResourceIds = new int[targets.length()];
		for (int i = 0; i < targetResourceIds.length; i++) {
			targetResourceIds[i] = targets.getResourceId(i, 0);
			final int target = i;
			TextView targetView = new TextView(context);
			targetView.setCompoundDrawablesWithIntrinsicBounds(0, targetResourceIds[i], 0, 0);
			targetView.setGravity(Gravity.CENTER);
			targetView.setText(descriptions[i]);
			targetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTriggerListener != null) {
						onTriggerListener.onTrigger(GlowPadView.this, target);
					}
				}
			});
			addView(targetView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		targets.recycle();
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		onTriggerListener = listener;
	}

	public void setShowTargetsOnIdle(boolean show) {
		// The targets are always shown: there is no idle handle to hide them behind.
	}

	public void ping() {
		// No animation to play.
	}

	public int getResourceIdForTarget(int index) {
		return targetResourceIds[index];
	}
}
