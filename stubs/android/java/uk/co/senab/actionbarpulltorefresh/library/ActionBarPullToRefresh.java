// Stand-in for ActionBar-PullToRefresh: uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh, the
// set-up chain that names the pullable children and the listener of a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * from() ignores its activity, unlike the library, which uses it to add the pull header.
 */
public final class ActionBarPullToRefresh {
    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private int[] pullableIds = new int[0];
        private OnRefreshListener listener;

        private SetupWizard() {
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            pullableIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(pullableIds, listener);
        }
    }
}
