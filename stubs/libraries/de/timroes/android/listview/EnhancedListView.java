// Stand-in for EnhancedListView (the library is not served by a Maven registry): a ListView with
// swipe-to-dismiss and one Undo popup; no slide-out animation.
// A run swipes a row by sending MotionEvents to the laid-out list's dispatchTouchEvent (or
// onTouchEvent): ACTION_DOWN at a point inside the row (the row is found with pointToPosition),
// optional ACTION_MOVEs, then ACTION_UP at the same y and an x more than a third of the row's
// width away. Leftwards is START and rightwards END (left-to-right layout); BOTH allows either.
// The row follows the finger while moving. The dismissal calls OnDismissCallback.onDismiss with
// the row's adapter position (headers not counted). When that returns an Undoable, an "Undo"
// Button is offered in a PopupWindow at the bottom of the list (shown when the list is attached
// to a window); getUndoButton() gives that Button and isUndoShowing() tells whether an undo is on
// offer. Clicking it calls undo() once and hides the popup. Every style behaves as SINGLE_POPUP:
// a new dismissal replaces the undo on offer.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

public class EnhancedListView extends ListView {

	public enum SwipeDirection {
		BOTH, START, END
	}

	public enum UndoStyle {
		SINGLE_POPUP, MULTILEVEL_POPUP, COLLAPSED_POPUP
	}

	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	public static abstract class Undoable {
		public abstract void undo();
	}

	private OnDismissCallback mDismissCallback = null;
	private boolean mSwipeEnabled = false;
	private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
	private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;

	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mDownView = null;
	private boolean mSwiping = false;

	private Button mUndoButton;
	private PopupWindow mUndoPopup;
	private Undoable mPendingUndo = null;

	public EnhancedListView(Context context) {
		super(context);
		init(context);
	}

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mUndoButton = new Button(context);
		mUndoButton.setText("Undo");
		mUndoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				undo();
			}
		});
		mUndoPopup = new PopupWindow(mUndoButton, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setDismissCallback(OnDismissCallback dismissCallback) {
		mDismissCallback = dismissCallback;
	}

	public void enableSwipeToDismiss() {
		// No check here; the real library throws IllegalStateException when swipe-to-dismiss is
		// enabled before a dismiss callback is set.
		mSwipeEnabled = true;
	}

	public void setSwipeDirection(SwipeDirection direction) {
		mSwipeDirection = direction;
	}

	public void setUndoStyle(UndoStyle undoStyle) {
		mUndoStyle = undoStyle;
	}

	/** The Undo control; clicking it undoes the last dismissal on offer. */
	public Button getUndoButton() {
		return mUndoButton;
	}

	/** Whether an undo is on offer (the Undo popup is up). */
	public boolean isUndoShowing() {
		return mPendingUndo != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mSwipeEnabled) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				startTracking(ev);
			} else if (action == MotionEvent.ACTION_MOVE && trackMove(ev)) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwipeEnabled) {
			return super.onTouchEvent(ev);
		}
		boolean wasSwiping = mSwiping;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (trackMove(ev)) {
					if (!wasSwiping) {
						cancelListTouch(ev);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (trackMove(ev)) {
					if (!wasSwiping) {
						cancelListTouch(ev);
					}
					finishSwipe(ev);
					return true;
				}
				stopTracking();
				break;
			case MotionEvent.ACTION_CANCEL:
				stopTracking();
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void startTracking(MotionEvent ev) {
		stopTracking();
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION || position < getHeaderViewsCount()
				|| position >= getCount() - getFooterViewsCount()) {
			return;
		}
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownPosition = position;
		mDownView = getChildAt(position - getFirstVisiblePosition());
	}

	/** Follows the finger; returns whether a horizontal swipe is under way. */
	private boolean trackMove(MotionEvent ev) {
		if (mDownPosition == INVALID_POSITION) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mSwiping = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		if (mSwiping && mDownView != null) {
			mDownView.setTranslationX(isAllowed(dx) ? dx : 0.0f);
		}
		return mSwiping;
	}

	private void finishSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		int width = mDownView != null && mDownView.getWidth() > 0 ? mDownView.getWidth() : getWidth();
		int position = mDownPosition;
		stopTracking();
		// A third of the width, with no fling check; the real library dismisses past half the
		// row's width or on a fast enough fling.
		if (isAllowed(dx) && Math.abs(dx) > width / 3.0f) {
			// Called at once on ACTION_UP; the real library calls onDismiss only after the row's
			// slide-out animation ends.
			dismiss(position - getHeaderViewsCount());
		}
	}

	private void stopTracking() {
		if (mDownView != null) {
			mDownView.setTranslationX(0.0f);
		}
		mDownView = null;
		mDownPosition = INVALID_POSITION;
		mSwiping = false;
	}

	private boolean isAllowed(float dx) {
		switch (mSwipeDirection) {
			case START:
				return dx < 0;
			case END:
				return dx > 0;
			default:
				return dx != 0;
		}
	}

	/** Lets the ListView forget the press, so the swipe is not taken for a click. */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void dismiss(int position) {
		if (mDismissCallback == null) {
			return;
		}
		Undoable undoable = mDismissCallback.onDismiss(this, position);
		if (undoable != null) {
			mPendingUndo = undoable;
			if (!mUndoPopup.isShowing() && getWindowToken() != null) {
				try {
					// The popup stays up until it is clicked or the list is detached; the real
					// library also hides it after a delay.
					mUndoPopup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
				} catch (WindowManager.BadTokenException e) {
					// The window is going away; the Undo button stays usable.
				}
			}
		}
	}

	private void undo() {
		Undoable undoable = mPendingUndo;
		mPendingUndo = null;
		if (mUndoPopup.isShowing()) {
			mUndoPopup.dismiss();
		}
		if (undoable != null) {
			undoable.undo();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mPendingUndo = null;
		if (mUndoPopup.isShowing()) {
			mUndoPopup.dismiss();
		}
		super.onDetachedFromWindow();
	}
}
