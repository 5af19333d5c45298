/*
 * Runs a countdown on the handler of the thread that built it. start resets the count and posts
 * mCountDown, which shows the current number, replays the animation and reposts itself a second
 * later. When the count reaches 0 it calls the listener once.
 */
package com.zendavex.iworldphone.utils;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Shows a count from startCount down to 1, one number a second, then tells its listener.
 */
public class CountDownAnimation {

	public interface CountDownListener {
		void onCountDownEnd(CountDownAnimation animation);
	}

	private TextView mTextView;
	private int mStartCount;
	private int mCurrentCount;
	private Animation mAnimation = null;
	private CountDownListener mListener = null;
	private Handler mHandler = new Handler();

	private final Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			// A start of 3 shows 3, 2 and 1 a second apart, and the listener fires one second
			// after 1. A start of 0 calls the listener at once.
			if (mCurrentCount > 0) {
				mTextView.setText(String.valueOf(mCurrentCount));
				if (mAnimation != null) {
					mTextView.startAnimation(mAnimation);
				}
				mCurrentCount--;
				mHandler.postDelayed(this, 1000);
			} else if (mListener != null) {
				mListener.onCountDownEnd(CountDownAnimation.this);
			}
		}
	};

	public CountDownAnimation(TextView textView, int startCount) {
		mTextView = textView;
		mStartCount = startCount;
	}

	public void setAnimation(Animation animation) {
		mAnimation = animation;
	}

	public void setCountDownListener(CountDownListener listener) {
		mListener = listener;
	}

	public void start() {
		// Pending runs are removed first, so a restart never runs two chains at once.
		mHandler.removeCallbacks(mCountDown);
		mCurrentCount = mStartCount;
		mHandler.post(mCountDown);
	}
}
