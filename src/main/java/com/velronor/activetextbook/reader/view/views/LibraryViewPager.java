/*
 * Adds a switch to the support ViewPager that turns swiping off. While the switch is off, both
 * touch handlers return false without calling ViewPager, so the pager neither intercepts nor
 * consumes touches.
 */
package com.velronor.activetextbook.reader.view.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryViewPager extends ViewPager {

    public LibraryViewPager(Context context) {
		super(context);
	}

	public LibraryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts enabled, so the pager swipes normally until setEnableScroll(false) is called.
	 */
	private AtomicBoolean mIsEnableScroll = new AtomicBoolean( true);

	@Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
    	return mIsEnableScroll.get() ? super.onInterceptTouchEvent(arg0) : false;
    }

	@Override
    public boolean onTouchEvent(MotionEvent arg0) {
    	return mIsEnableScroll.get() ? super.onTouchEvent(arg0) : false;
    }

	public void setEnableScroll(boolean enable) {
		// compareAndSet writes only when the current value is the opposite of enable, so the
		// result matches a plain set: disabling an enabled pager flips it, and a repeated false
		// changes nothing.
		mIsEnableScroll.compareAndSet(!enable, enable);
	}
}
