/*
 * Hosts a ViewPager with a sliding tab strip, one page per adapter and titles taken from the
 * titles array. Each page is an anonymous AbstractFriendList that returns its adapter and the
 * shared item click listener. newInstance sets the titles, adapters, listener and page callback as
 * plain fields. When a page is selected, the callback receives its index and that page's adapter
 * is refreshed.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.lorsato.events.R;
import com.lorsato.events.adapter.friends.FriendBaseAdapter;
import com.lorsato.events.interfaces.CountCallback;

import java.util.ArrayList;
import java.util.List;

public class FriendsPagerFragment extends Fragment {
	// This class is used to create my horizontal swipable tab screen.

	Context context;

	/**
	 * The page count comes from this array, so it must not be longer than the adapters array, and
	 * the two are expected to line up by index.
	 */
	String[] titles;

	FriendBaseAdapter[] adapters;
	AdapterView.OnItemClickListener listener;
	/**
	 * Gets the selected page index as its count, with a null second argument.
	 */
	CountCallback viewPagerCallback;

	ViewPager pager;
	PagerSlidingTabStrip titleTabs;

	public static FriendsPagerFragment newInstance(String[] titles, FriendBaseAdapter[] adapters,
			AdapterView.OnItemClickListener listener, CountCallback viewPagerCallback) {
		FriendsPagerFragment fragment = new FriendsPagerFragment();

		fragment.titles = titles;
		fragment.adapters = adapters;
		fragment.listener = listener;
		fragment.viewPagerCallback = viewPagerCallback;

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.friend_list_fragment, container, false);

		// Built again on each onCreateView. FragmentPagerAdapter calls getItem only for pages it
		// does not already hold.
		final List<AbstractFriendList> fragments = new ArrayList<AbstractFriendList>(titles.length);
		createFragments(fragments);


		pager = (ViewPager) rootView.findViewById(R.id.list_pager);
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});

		titleTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.sliding_tab);
		titleTabs.setViewPager(pager);
		// The tab strip passes the pager's page changes on to this listener.
		titleTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				if(viewPagerCallback != null) {
					viewPagerCallback.done(position, null);
				}
				// Refreshes the newly shown page's list so it reflects changes made elsewhere.
				fragments.get(position).getAdapter().notifyDataSetChanged();
			}
		});

        return rootView;
	}


	private void createFragments(List<AbstractFriendList> fragments) {
		for (int i = 0; i < adapters.length; i++) {
			// An effectively final copy, so each anonymous page captures its own index.
			final int index = i;
			fragments.add(new AbstractFriendList() {

				@Override
				public FriendBaseAdapter getAdapter() {
					return adapters[index];
				}

				@Override
				public AdapterView.OnItemClickListener getItemClickListener() {
					return listener;
				}
			});
		}
	}

}
