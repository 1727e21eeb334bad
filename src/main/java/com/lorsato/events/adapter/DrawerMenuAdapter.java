/*
 * Feeds the navigation drawer's expandable list from an ordered map of menu groups. Each group
 * supplies a top item, shown as a header, a plain item or an expandable group, and a map of sub
 * items shown as children. Positions are resolved by copying the map's values to an array on every
 * call, so they follow the map's insertion order. The login entry's label is refreshed from the
 * login state each time its view is built.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.menu.DrawerItem;
import com.lorsato.events.menu.MenuGroup;

import java.util.LinkedHashMap;

public class DrawerMenuAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private LinkedHashMap<String, MenuGroup> menuItems;
	static final String TAG = DrawerMenuAdapter.class.getSimpleName();
	
	public DrawerMenuAdapter(Context context, LinkedHashMap<String, MenuGroup> menuItems) {
		this.context = context;
		this.menuItems = menuItems;
	}

	@Override
	public int getGroupCount() {
		// A null map gives an empty drawer; getGroup and getChild do not check for it, but the
		// list asks for them only within the counts.
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (menuItems == null)
			return 0;
		// Any failure, such as a group without sub items or a bad position, counts as no children.
		try {
			return ((MenuGroup) menuItems.values().toArray()[groupPosition]).getSubItems().size();
		}
		catch  (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ((MenuGroup) menuItems.values().toArray()[groupPosition]).getTopItem();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((MenuGroup) menuItems.values().toArray()[groupPosition]).getSubItems().values().toArray()[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions; hasStableIds returns false, so they are not relied on across
		// changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is not reused, because the layout
		// depends on the item type.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView = null;
		DrawerItem item = (DrawerItem) getGroup(groupPosition);
		switch (item.getType()) {
		
		case HEADER_ITEM:
			convertView = inflater.inflate(R.layout.drawer_header_item, null);

			// Clearing the click handlers and long-click state leaves the header as an inert
			// label.
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setLongClickable(false);

			textView = (TextView) convertView.findViewById(R.id.header_group_name);
			break;
		case LIST_GROUP:
			convertView = inflater.inflate(R.layout.drawer_list_group, null);
			textView = (TextView) convertView.findViewById(R.id.list_group_name);
			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			// The arrow shows the collapse icon when the group is open and the expand icon when it
			// is closed.
			if (isExpanded) {
				arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_collapse));
			}
			else {
				arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_expand));
			}
			break;
		case LIST_ITEM:
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
			textView = (TextView) convertView.findViewById(R.id.item_group_name);  
			
			if (item.isLoginItem()) {
				// The label is written back into the item before the shared setText below, so it
				// shows "logout" when logged in and "login" otherwise.
				if (HTLoginManager.getInstance().isReallyLoggedIn()) {
					item.setText(context.getString(R.string.menu_logout));
				}
				else {
					item.setText(context.getString(R.string.menu_login));
				}
			}
			
			break;
		}		
		
		// textView stays null only when the item type matches no case, and then the text is
		// skipped.
		if (textView != null)
			textView.setText(item.getText());

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children all share one layout, so each is inflated fresh and given its sub item's text.
        convertView = inflater.inflate(R.layout.drawer_sub_list_item, null);
        TextView textView = (TextView) convertView.findViewById(R.id.drawer_group_name); 
        DrawerItem item = (DrawerItem) getChild(groupPosition, childPosition);
        textView.setText(item.getText());
        
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
