// Stand-in for ActionBar-PullToRefresh: uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when a pull on view starts a refresh. */
    void onRefreshStarted(View view);
}
