package com.gartefen.Sharma;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Used when the attribute is not set in XML.
	 */
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;
	
	// For handling animation events
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);
	
	/**
	 * Sliding panel
	 */
    public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// getInt(0, ...) reads the first attribute of StyleableResources.SlidingPanel, so
		// reordering that array changes what is read.
		TypedArray a = context.obtainStyledAttributes(attrs,
			    											StyleableResources.SlidingPanel, 0, 0);
		
		// Get data from attributes if defined
		animationDuration = a.getInt(0, 300);
		
		// The TypedArray must not be used after recycle.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, 
												   R.anim.fade);  		
	
		String message = "SlidingPanel construct isOpen: " + isOpen;
    }
		
}
