/*
 * ScrollView that reports when scrolling has settled and passes every scroll change to an optional
 * listener. startScrollerTask records the current Y offset and schedules scrollerTask after
 * newCheck milliseconds. The task reads the offset again and either fires OnScrollStoppedListener
 * or records the new offset and reschedules itself. Polling therefore continues until two readings
 * taken one interval apart agree.
 */
package com.fenraro.runningtrackforfingers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private OnScrollStoppedListener onScrollStoppedListener;
	private int initialPosition;
	private int newCheck = 1000;

	
	
	private Runnable scrollerTask = new Runnable() {
		public void run() {

			int newPosition = getScrollY();
			// A zero difference means no movement during the last interval: 400 then 400 a second
			// later fires the listener, while 400 then 650 starts another one-second wait.
			if (initialPosition - newPosition == 0) {
				if (onScrollStoppedListener != null) {
					onScrollStoppedListener.onScrollStopped();
				}
			} else {
				initialPosition = getScrollY();
				postDelayed(scrollerTask, newCheck);
			}
		}
	};

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnScrollStoppedListener {
		void onScrollStopped();
	}

	public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
		onScrollStoppedListener = listener;
	}

	public void startScrollerTask() {

		initialPosition = getScrollY();
		Log.d("speed", String.valueOf(initialPosition));
		
		// Removing any pending check first keeps a single polling chain alive when this is called
		// repeatedly.
		removeCallbacks(scrollerTask);
		postDelayed(scrollerTask, newCheck);
	}

	private OnScrollChangedListener mOnScrollChangedListener;
	public interface OnScrollChangedListener {
	    void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
	    mOnScrollChangedListener = listener;
	}

	
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);
	    if (mOnScrollChangedListener != null) {
	        mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
	    }
	}
}
