/*
 * Subclasses the platform SlidingDrawer so callers register listeners of the two nested interfaces
 * declared here. Each setter wraps the given listener in the platform listener type and forwards
 * the callback. Both inflation constructors pass straight to the platform class.
 */
package com.jaltaren.dordatix.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * android.widget.SlidingDrawer with the app's own listener types.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each call replaces the previous open listener. The wrapper calls the listener with no null
	 * check, so pass a non-null one.
	 */
	public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
		super.setOnDrawerOpenListener(new android.widget.SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				listener.onDrawerOpened();
			}
		});
	}

	public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
		super.setOnDrawerCloseListener(new android.widget.SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				listener.onDrawerClosed();
			}
		});
	}
}
