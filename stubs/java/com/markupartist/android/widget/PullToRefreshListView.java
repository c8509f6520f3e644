/*
 * Stand-in for the markupartist pull-to-refresh library (not served by any registry): a ListView
 * that calls its OnRefreshListener when the user drags the list down from its first row and lets go.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    // How far, in pixels, the finger has to travel downwards for a pull to count.
    private static final float PULL_DISTANCE = 50f;

    private OnRefreshListener mOnRefreshListener;
    private float mDownY = -1;
    private boolean mRefreshing = false;

    /**
     * No header row is added here; the library's list puts a pull-to-refresh header with an arrow
     * and a progress bar above the items.
     */
    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    // Ends the refresh that the last pull started, so the next pull counts again.
    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (mDownY >= 0 && event.getY() - mDownY >= PULL_DISTANCE && getFirstVisiblePosition() == 0
                        && !mRefreshing && mOnRefreshListener != null) {
                    mRefreshing = true;
                    mOnRefreshListener.onRefresh();
                }
                mDownY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
