/*
 * Draws a filled black pie over the view's bounds on top of the image the superclass draws. The
 * wedge starts at twelve o'clock, shifted clockwise by the angle given to setDraw, and sweeps the
 * rest of the circle. Touch handling is reduced to a flag: dispatchTouchEvent returns mCapturing
 * without passing the event on.
 */
package com.zendavex.iworldphone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class ArcImageView extends ImageView {
    /**
     * Static, so one path is shared by every instance; each constructor's init resets it and clear
     * rewinds it.
     */
    public static Path mPath = new Path();

    // Variables
    private static final boolean GESTURE_RENDERING_ANTIALIAS = true;
    private static final boolean DITHER_FLAG = true;

    // Signature
    private float mSignatureWidth = 30.0f;
    private int mSignatureColor = Color.BLACK;
    private boolean mCapturing = true;

    private Paint mPaint = new Paint();

    public static ArrayList<String> mValuex = new ArrayList<String>();
    public static ArrayList<String> mValuey = new ArrayList<String>();
    public static String mNameString = null;
    public static int mNumber = 0;
    public static Bitmap mBitmap;

    public int mWidth = 0;
    public int mHeight = 0;
    public int mMaxX = 0;
    public int mMaxY = 0;
    public int mMinX = 0;
    public int mMinY = 0;

    int Q = 0;

    public ArcImageView(Context context) {
        super(context);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);

        mPaint.setAntiAlias(GESTURE_RENDERING_ANTIALIAS);
        mPaint.setColor(mSignatureColor);
        // FILL together with useCenter in onDraw gives a solid wedge; the stroke width has no
        // effect on filled shapes.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mSignatureWidth);

        mPath.reset();
        invalidate();
    }
    private float target = 0;

    public void setDraw(float degrees) {

        target = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF oval = new RectF(0, 0, getWidth(), getHeight());
        // With setDraw(90) the arc starts at three o'clock and sweeps 270 degrees back to twelve,
        // leaving the top-right quarter empty; 0 fills the whole oval.
        canvas.drawArc(oval, -90 + target, 360 - target, true, mPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes every event without delivering it to listeners or children;
        // false reports it as unhandled to the parent.
        return mCapturing;
    }

    public void refresh() {
        invalidate();
    }

    private double getPointx(double x) {
        // e.g. x of 0.5 gives 112 + 330 = 442.
        return (112 + 6.6 * (100 * x));
    }

    private double getPointy(double y) {
        // e.g. y of 0.5 gives 693 − 308.26 = 384.74, so a larger y maps to a smaller value.
        return 693 - 6.1652 * (100 * y);
    }

    private void DrawPoint() {

    }

    public void clear() {
        mPath.rewind();
        invalidate();
    }

    public boolean isCapturing() {
        return mCapturing;
    }

    public void setIsCapturing(boolean isCapturing) {
        mCapturing = isCapturing;
    }

}
