// Stand-in for ActionBar-PullToRefresh: uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout. A small
// working replacement: a downward drag that starts on a pullable child scrolled to its top, and goes further than a
// quarter of this layout's height (at least the touch slop), starts a refresh and calls the listener once. No
// further refresh starts until setRefreshComplete(). There is no header or progress bar.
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
                int threshold = Math.max(ViewConfiguration.get(getContext()).getScaledTouchSlop(), getHeight() / 4);
                if (pulledView != null && event.getY() - downY > threshold && !pulledView.canScrollVertically(-1)) {
                    refreshing = true;
                    listener.onRefreshStarted(pulledView);
                    return true;
                }
                break;
            default:
                pulledView = null;
                break;
        }
        return false;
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
