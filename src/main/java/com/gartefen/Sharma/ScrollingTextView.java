package com.gartefen.Sharma;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Textview subclass that pretends to be focused so that {@code TextView} marquee
 * scrolling works.  Focused is normally required.
 */

public class ScrollingTextView extends TextView {

	/**
	 * Constructor
	 */
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	/**
	 * Constructor
	 */
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 */
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	public boolean isFocused() {
		// Always reporting focus lets the marquee run without real focus.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is not passed on, so losing focus does not stop the marquee.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Window focus loss is ignored for the same reason.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
