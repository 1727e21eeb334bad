package com.lorsato.events.view.layout;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lorsato.events.adapter.DrawerMenuAdapter;
import com.lorsato.events.menu.DrawerItem;
import com.lorsato.events.menu.MenuGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The drawer layout of the events screen: the navigation menu on the left, the notifications on
 * the right. It fills the menu list, runs the entries' listeners and keeps the chosen entry
 * highlighted.
 */
public class NavigationDrawer extends DrawerLayout {

	/**
	 * Set while DrawerActivity.openDrawer blinks an entry, cleared when the drawer closes.
	 */
	public static boolean isShowingAnimation = false;

	private ExpandableListView navList;
	private LinkedHashMap<String, MenuGroup> menu;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerMenuAdapter adapter;
	private int selectedGroup = -1;
	private int selectedChild = -1;

	public NavigationDrawer(Context context) {
		super(context);
	}

	public NavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setupDrawerConfiguration(ExpandableListView navList, LinkedHashMap<String, MenuGroup> menu,
			ActionBarDrawerToggle drawerToggle) {
		this.navList = navList;
		this.menu = menu;
		this.drawerToggle = drawerToggle;

		adapter = new DrawerMenuAdapter(getContext(), menu);
		navList.setAdapter(adapter);
		navList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDrawerListener(drawerToggle);

		ActionBar actionBar = ((Activity) getContext()).getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		navList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				DrawerItem item = (DrawerItem) adapter.getGroup(groupPosition);
				switch (item.getType()) {
					case LIST_GROUP:
						// The list expands or collapses the group itself.
						return false;
					case LIST_ITEM:
						itemClicked(item, v, groupPosition, -1);
						return true;
					default:
						// Headers do nothing.
						return true;
				}
			}
		});

		navList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				itemClicked((DrawerItem) adapter.getChild(groupPosition, childPosition), v, groupPosition, childPosition);
				return true;
			}
		});

		// Rows move when a group opens or closes, so the highlight is set again.
		navList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				highlight();
			}
		});
		navList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				highlight();
			}
		});
	}

	/**
	 * The listener runs while the drawer is still open (it tells drawer clicks from the spinner's
	 * by that), then the drawer closes.
	 */
	private void itemClicked(DrawerItem item, View view, int groupPosition, int childPosition) {
		if (item.getClickListener() != null) {
			item.getClickListener().onClick(view);
		}
		if (item.isHighlightable()) {
			select(groupPosition, childPosition);
		}
		closeDrawer(navList);
	}

	private void select(int groupPosition, int childPosition) {
		selectedGroup = groupPosition;
		selectedChild = childPosition;
		if (childPosition >= 0) {
			navList.expandGroup(groupPosition);
		}
		highlight();
	}

	private void highlight() {
		if (navList == null || selectedGroup < 0) {
			return;
		}
		long packed = selectedChild < 0 ? ExpandableListView.getPackedPositionForGroup(selectedGroup)
				: ExpandableListView.getPackedPositionForChild(selectedGroup, selectedChild);
		int position = navList.getFlatListPosition(packed);
		if (position >= 0) {
			navList.setItemChecked(position, true);
		}
	}

	public void collapseAllExceptSelected() {
		if (navList == null) {
			return;
		}
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (i != selectedGroup) {
				navList.collapseGroup(i);
			}
		}
		highlight();
	}

	public void refreshData() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			highlight();
		}
	}

	/**
	 * Highlights the top entry stored under this key; an unknown key changes nothing.
	 */
	public void selectItem(String groupKey) {
		int groupPosition = groupPosition(groupKey);
		if (groupPosition >= 0) {
			select(groupPosition, -1);
		}
	}

	/**
	 * Highlights an entry of a group and returns the text it shows, or "" if there is none.
	 */
	public String selectItem(String groupKey, String subKey) {
		int groupPosition = groupPosition(groupKey);
		if (groupPosition < 0 || subKey == null) {
			return "";
		}
		List<String> subKeys = new ArrayList<String>(menu.get(groupKey).getSubItems().keySet());
		int childPosition = subKeys.indexOf(subKey);
		if (childPosition < 0) {
			return "";
		}
		select(groupPosition, childPosition);
		return menu.get(groupKey).getSubItems().get(subKey).getText();
	}

	private int groupPosition(String groupKey) {
		if (menu == null) {
			return -1;
		}
		return new ArrayList<String>(menu.keySet()).indexOf(groupKey);
	}

	public boolean isNavDrawerOpen() {
		return navList != null && isDrawerOpen(navList);
	}

	public boolean isNotifDrawerOpen() {
		return isDrawerOpen(GravityCompat.END);
	}

	public boolean isDrawerOpen() {
		return isNavDrawerOpen() || isNotifDrawerOpen();
	}

	public void setTitle(CharSequence title) {
		ActionBar actionBar = ((Activity) getContext()).getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * With the up caret shown, home means back instead of opening the drawer.
	 */
	public void displayUpCaret(boolean displayed) {
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(!displayed);
		}
	}

	public void syncState() {
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
	}
}
