/*
 * Stores a duration as minutes plus seconds. Both constructors and sub go through total seconds,
 * so 1 minute 75 seconds becomes 02:15 (135 seconds).
 */
package com.cynovia.cyapi;

/**
 * A time in minutes and seconds.
 */
public class ADMinSec {

	private int mMinutes;
	private int mSeconds;

	public ADMinSec(int minutes, int seconds) {
		this(minutes * 60 + seconds);
	}

	public ADMinSec(int totalSeconds) {
		mMinutes = totalSeconds / 60;
		mSeconds = totalSeconds % 60;
	}

	public void sub(int minutes, int seconds) {
		int total = toSeconds() - (minutes * 60 + seconds);
		mMinutes = total / 60;
		mSeconds = total % 60;
	}

	public int toSeconds() {
		return mMinutes * 60 + mSeconds;
	}

	/**
	 * "MM:SS", two digits each.
	 */
	@Override
	public String toString() {
		return String.format("%02d:%02d", mMinutes, mSeconds);
	}
}
