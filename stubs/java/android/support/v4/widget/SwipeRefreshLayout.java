// A plain stand-in for the support-library class of the same name used by this app (support-v4 r7 lacks it),
// not the real library. It holds one scrolling child; a pull down of 64dp or more while the child is at
// its top, then release, sets refreshing and calls the listener's onRefresh(). It draws no spinner.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout
{
	public interface OnRefreshListener
	{
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean bRefreshing;
	private boolean bBeingDragged;
	private float mInitialY;
	private final int mTouchSlop;
	private final float mRefreshDistance;

	public SwipeRefreshLayout(Context context)
	{
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = 64 * getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing)
	{
		bRefreshing = refreshing;
	}

	public boolean isRefreshing()
	{
		return bRefreshing;
	}

	private boolean canChildScrollUp()
	{
		View child = getChildAt(0);
		return child != null && child.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Takes the gesture over once it is a pull down at the top; until then the child gets it
		return onTouchEvent(ev) && bBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!isEnabled() || bRefreshing || canChildScrollUp())
		{
			return false;
		}
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mInitialY = ev.getY();
				bBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (ev.getY() - mInitialY > mTouchSlop)
					bBeingDragged = true;
				break;
			case MotionEvent.ACTION_UP:
				if (bBeingDragged && ev.getY() - mInitialY > mRefreshDistance)
				{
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
