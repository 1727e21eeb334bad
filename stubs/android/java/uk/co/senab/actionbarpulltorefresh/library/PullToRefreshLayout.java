// Stand-in for ActionBar-PullToRefresh: uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout. A small
// working replacement: it takes a downward drag that starts on a pullable child scrolled to its top once the drag passes
// the touch slop (before a list claims it), and when the drag goes further than a quarter of this layout's height it
// starts a refresh and calls the listener once. No further refresh starts until setRefreshComplete(). There is no
// header or progress bar.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private int[] pullableIds = new int[0];
    private OnRefreshListener listener;
    private boolean refreshing;
    private View pulledView;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(int[] pullableIds, OnRefreshListener listener) {
        this.pullableIds = pullableIds;
        this.listener = listener;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulledView = findPullableAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulledView != null && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && !pulledView.canScrollVertically(-1)) {
                    pull(event);
                    return true;
                }
                break;
            default:
                pulledView = null;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pulledView == null) {
            return super.onTouchEvent(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            pull(event);
        } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            pulledView = null;
        }
        return true;
    }

    /** Starts the refresh once the drag is longer than a quarter of this layout's height. */
    private void pull(MotionEvent event) {
        if (!refreshing && event.getY() - downY > getHeight() / 4) {
            refreshing = true;
            listener.onRefreshStarted(pulledView);
        }
    }

    /** The pullable child under the point (x, y) of this layout, or null. */
    private View findPullableAt(float x, float y) {
        for (int id : pullableIds) {
            View view = findViewById(id);
            if (view != null && view.isShown()) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                offsetDescendantRectToMyCoords(view, rect);
                if (rect.contains((int) x, (int) y)) {
                    return view;
                }
            }
        }
        return null;
    }
}
