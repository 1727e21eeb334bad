/*
 * A cancelable dialog that lists the toString() of each object in a list. Clicking a row forwards
 * the click to the given listener and then dismisses. The shorter constructor uses the default
 * layout and list view id.
 */
package com.lorsato.events.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsato.events.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleListDialog extends Dialog {
	public <T> SimpleListDialog(final Context context, final String title, final List<T> objects,
			final AdapterView.OnItemClickListener onItemClickListener) {
		// Uses the default list layout and the list view id inside it.
		this(context, title, objects, R.layout.simple_listview, R.id.listview, onItemClickListener);
	}
	
	public <T> SimpleListDialog(final Context context, final String title, final List<T> objects, final int layoutId,
			final int listViewId, final AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutId, null, false);
		// The content must be set before findViewById below, which searches the dialog's content.
		setContentView(v);
		setTitle(title);
		setCancelable(true);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position equals the index in objects, because values is built in list
				// order. The listener must not be null.
				onItemClickListener.onItemClick(parent, view, position, id);
				dismiss();
			}
		};
		
		ListView list = (ListView) findViewById(listViewId);
		list.setOnItemClickListener(listener);
		
		List<String> values = new ArrayList<String>();
		// A null or empty list gives an empty list view.
		if (objects != null && !objects.isEmpty()) {
			for (final T object : objects) {
				values.add(object.toString());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, values));
	}
}
