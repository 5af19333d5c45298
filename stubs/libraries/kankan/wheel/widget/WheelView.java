// Stand-in for the kankan wheel widget (the library is not served by a Maven registry): a View
// that shows its adapter's current item as centred black text on a plain white background, so it
// reads on any dialog; no scrolling animation.
// setCurrentItem clamps to the adapter's range, or wraps when cyclic; every change of the current
// item calls the changing listeners. Setting a new adapter keeps the current index as it is.
// A run swipes it by sending MotionEvents to dispatchTouchEvent (or onTouchEvent): ACTION_DOWN,
// then ACTION_UP more than the touch slop above it (upwards) moves to the next item, below it
// (downwards) to the previous one; one item per swipe.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

	private static final float TEXT_SIZE_SP = 24.0f;

	private AbstractWheelTextAdapter mViewAdapter = null;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTouchSlop;
	private float mDownY;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBackgroundColor(Color.WHITE);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics()));
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mViewAdapter;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
	}

	public boolean isCyclic() {
		return mCyclic;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Does nothing without an adapter or with an empty one. */
	public void setCurrentItem(int index) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() <= 0) {
			return;
		}
		int count = mViewAdapter.getItemsCount();
		if (mCyclic) {
			index = ((index % count) + count) % count;
		} else {
			// Clamps into range, unlike the real wheel, which ignores an out-of-range index when
			// it is not cyclic.
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != mCurrentItem) {
			int oldItem = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
				listener.onChanged(this, oldItem, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewAdapter == null) {
			return;
		}
		CharSequence text = mViewAdapter.getItemTextAt(mCurrentItem);
		if (text != null) {
			float baseline = getHeight() / 2.0f - (mTextPaint.ascent() + mTextPaint.descent()) / 2.0f;
			canvas.drawText(text.toString(), getWidth() / 2.0f, baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float dy = event.getY() - mDownY;
				if (dy < -mTouchSlop) {
					setCurrentItem(mCurrentItem + 1);
				} else if (dy > mTouchSlop) {
					setCurrentItem(mCurrentItem - 1);
				}
				return true;
			default:
				return true;
		}
	}
}
