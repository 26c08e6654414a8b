/*
 * A LinearLayout that reads its animation duration from the SlidingPanel styled attributes (300 ms
 * if not given) and loads the fade animation when it is built. The nested SavedState writes a
 * single int to a Parcel after the superclass state and reads it back in the same order.
 */
package com.gartefen.Sharma;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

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
		
		// The TypedArray is recycled right after the duration is read.
		TypedArray a = context.obtainStyledAttributes(attrs,
			    											R.styleable.SlidingPanel, 0, 0);
		
		// Get data from attributes if defined
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		
		a.recycle();

		// Loaded once per panel at construction.
		fadeAnimation = AnimationUtils.loadAnimation(context, 
												   R.anim.fade);  		
    }

	/**
	 * Saved state of a sliding panel, holding a single int value
	 */
	static class SavedState extends View.BaseSavedState {
		/**
		 * Android looks up this static CREATOR field to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int value;

		SavedState(Parcel in) {
			super(in);
			// Read after the superclass state, in the same order writeToParcel writes it.
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}
	}
}
