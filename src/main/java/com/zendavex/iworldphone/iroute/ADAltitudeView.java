/*
 * Draws a filled elevation profile scaled to the view. setAltitudeList copies the samples and
 * finds their min and max, getMinValue and getRange turn those into whole-metre bounds, and onDraw
 * maps distance to x and elevation to y. setCurrentDistance moves the red dot and keeps the
 * previous distance, so getAltitude and getPrevAltitude give the interpolated elevation now and
 * one step back. Both elevationAt and the path walk the samples in list order, by rising distance.
 */
package com.zendavex.iworldphone.iroute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Elevation chart of a route, with a dot at the current distance.
 */
public class ADAltitudeView extends View {

	private List<ADElevationPoint> mPoints = new ArrayList<ADElevationPoint>();
	private double mMaxElevation = 0;
	private double mMinElevation = 0;
	private double mCurrentDistance = 0;
	private double mPrevDistance = 0;
	private String mUnit = "m";
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ADAltitudeView(Context context) {
		super(context);
	}

	public ADAltitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAltitudeList(List<ADElevationPoint> points) {
		// The list is copied, so later changes to the caller's list do not alter the chart. An
		// empty list leaves both bounds at 0.
		mPoints = new ArrayList<ADElevationPoint>(points);
		mMaxElevation = 0;
		mMinElevation = 0;
		for (int i = 0; i < mPoints.size(); i++) {
			double elevation = mPoints.get(i).getElevation();
			// The first sample seeds both bounds, so a route lying wholly below or above 0 is not
			// clamped to 0.
			if (i == 0 || elevation > mMaxElevation) {
				mMaxElevation = elevation;
			}
			if (i == 0 || elevation < mMinElevation) {
				mMinElevation = elevation;
			}
		}
		invalidate();
	}

	/**
	 * Only the points are dropped; the old min and max stay.
	 */
	public void clearList() {
		mPoints = new ArrayList<ADElevationPoint>();
		invalidate();
	}

	public int getListSize() {
		return mPoints.size();
	}

	public double getMaxElevation() {
		return mMaxElevation;
	}

	public double getMinElevation() {
		return mMinElevation;
	}

	/**
	 * The chart's lower bound: the lowest elevation rounded down to whole metres.
	 */
	public int getMinValue() {
		return (int) Math.floor(mMinElevation);
	}

	/**
	 * The chart's span above getMinValue, at least one metre.
	 */
	public int getRange() {
		// Elevations from 12.4 to 30.2 give a min of 12 and a range of 31 - 12 = 19. A flat route
		// gives 0, which is raised to 1 so y never divides by zero.
		return Math.max(1, (int) Math.ceil(mMaxElevation) - getMinValue());
	}

	public void setUnit(String unit) {
		mUnit = unit;
		invalidate();
	}

	public void setCurrentDistance(double metres) {
		// The last distance moves into mPrevDistance first, so getAltitude minus getPrevAltitude
		// is the climb over the last step.
		mPrevDistance = mCurrentDistance;
		mCurrentDistance = metres;
		invalidate();
	}

	public int getAltitude() {
		return (int) Math.round(elevationAt(mCurrentDistance));
	}

	public int getPrevAltitude() {
		return (int) Math.round(elevationAt(mPrevDistance));
	}

	/**
	 * Linear between the samples around the distance; the end samples hold beyond the route.
	 */
	private double elevationAt(double distance) {
		if (mPoints.isEmpty()) {
			return 0;
		}
		ADElevationPoint prev = mPoints.get(0);
		if (distance <= prev.getDistance()) {
			return prev.getElevation();
		}
		for (ADElevationPoint point : mPoints) {
			// The first sample at or past the target closes the segment. With samples (0 m, 10)
			// and (100 m, 20), a distance of 50 m gives 15.
			if (point.getDistance() >= distance) {
				double span = point.getDistance() - prev.getDistance();
				// Two samples at the same distance: the later one's elevation is used instead of
				// dividing by zero.
				if (span <= 0) {
					return point.getElevation();
				}
				return prev.getElevation() + (point.getElevation() - prev.getElevation()) * (distance - prev.getDistance()) / span;
			}
			prev = point;
		}
		// Past the last sample, its elevation holds.
		return prev.getElevation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A path needs at least two samples. The last sample's distance spans the full width.
		if (mPoints.size() < 2) {
			return;
		}
		float width = getWidth();
		float height = getHeight();
		double total = mPoints.get(mPoints.size() - 1).getDistance();
		if (total <= 0 || width <= 0 || height <= 0) {
			return;
		}
		Path path = new Path();
		// The path starts and ends on the bottom edge, so closing it fills the area under the
		// line.
		path.moveTo(0, height);
		for (ADElevationPoint point : mPoints) {
			path.lineTo(x(point.getDistance(), total, width), y(point.getElevation(), height));
		}
		path.lineTo(width, height);
		path.close();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xaa1e90ff);
		canvas.drawPath(path, mPaint);

		mPaint.setColor(Color.RED);
		canvas.drawCircle(x(mCurrentDistance, total, width), y(elevationAt(mCurrentDistance), height), 8, mPaint);

		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(20);
		canvas.drawText(String.format("%d-%d %s", getMinValue(), getMinValue() + getRange(), mUnit), 4, 22, mPaint);
	}

	private float x(double distance, double total, float width) {
		// The distance is clamped to total, so the dot stays on the chart after the route's end.
		return (float) (Math.min(distance, total) / total * width);
	}

	private float y(double elevation, float height) {
		// Only 80% of the height is used. With a height of 100, the lower bound is drawn at 100
		// and the upper bound at 20, leaving the top fifth free.
		return (float) (height - (elevation - getMinValue()) / getRange() * height * 0.8);
	}
}
