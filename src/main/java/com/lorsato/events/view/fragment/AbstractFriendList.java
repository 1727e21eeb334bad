/*
 * Lists friends in a ListView and preloads profile images just past the visible rows, following
 * the scroll direction. Subclasses supply the adapter and item-click listener; onAttach starts the
 * adapter's load and onCreateView wires the list. As the list scrolls, the adapter returns people
 * IDs for a four-row window above or below the visible rows, and each ID's 100-pixel profile image
 * URL is handed to the shared image loader for preloading.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.friends.FriendBaseAdapter;
import com.lorsato.events.helper.NetworkManager;

public abstract class AbstractFriendList extends Fragment {


    /**
     * Set in onAttach and used later by the scroll listener to reach the NetworkManager image
     * loader.
     */
    Context context;
    ListView listView;
    /**
     * Position of the first visible row at the last scroll-state change; it starts at 0, the top
     * of the list.
     */
    private int mLastFirstVisibleItem = 0;
    /**
     * Starts false, so before the first scroll-state change the preload window lies below the
     * visible rows.
     */
    private boolean mIsScrollingUp = false;

    public abstract FriendBaseAdapter getAdapter();
    public abstract AdapterView.OnItemClickListener getItemClickListener();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Loading starts at attach, before onCreateView binds the same adapter to the list.
        getAdapter().load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friend_list_viewpager, container, false);
        listView = (ListView) rootView.findViewById(R.id.friend_layout_listview);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(getItemClickListener());
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The direction is compared only when the scroll state changes, not on every
                // onScroll frame; equal positions keep the previous direction.
                if (absListView.getId() == listView.getId()) {
                    final int currentFirstVisibleItem = listView.getFirstVisiblePosition();
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) { mIsScrollingUp = false; }
                    else if (currentFirstVisibleItem < mLastFirstVisibleItem) { mIsScrollingUp = true; }
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 6 rows visible from position 10, scrolling down preloads 16 to 22
                // and scrolling up preloads 6 to 10; near the top, scrolling up can give a from
                // value below zero, such as -2 when row 2 is first.
                int from = mIsScrollingUp ? firstVisibleItem-4 : (firstVisibleItem+visibleItemCount);
                int to = mIsScrollingUp ? firstVisibleItem : (firstVisibleItem+visibleItemCount+4);

                for (String uid : getAdapter().getPeople(from, to, mIsScrollingUp)) {
                    // Null URLs are skipped, so a person without an image adds nothing to the
                    // preload queue.
                    String url = LorsaTo.theApp.getApi().getPersonProfileImageUrl(uid, 100, true);
                    if (url != null)
                        NetworkManager.getInstance(context).getImageLoader().preload(url);
                }
            }
        });
        getAdapter().notifyDataSetChanged();
        // The adapter gets the layout's progress view, which it can use to show loading state.
        getAdapter().setLoading(rootView.findViewById(R.id.friend_layout_progress));

        return rootView;
    }
}
