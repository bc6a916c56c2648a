// Plain stand-in for the support library's SwipeRefreshLayout, not the real one: a 64dp pull down at the top calls onRefresh().
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean bRefreshing;
	private boolean bBeingDragged;
	private float mInitialY;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		bRefreshing = refreshing;
	}

	public boolean isRefreshing() {
		return bRefreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture over once it is a pull down at the top; until then the child gets it
		return onTouchEvent(ev) && bBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (bRefreshing || (getChildAt(0) != null && getChildAt(0).canScrollVertically(-1))) {
			return false;
		}
		float distance = ev.getY() - mInitialY;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = ev.getY();
				bBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop())
					bBeingDragged = true;
				break;
			case MotionEvent.ACTION_UP:
				if (bBeingDragged && distance > 64 * getResources().getDisplayMetrics().density) {
					bRefreshing = true;
					if (mListener != null)
						mListener.onRefresh();
				}
				bBeingDragged = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				bBeingDragged = false;
				break;
		}
		return true;
	}
}
