package com.lorsato.events.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsato.events.interfaces.SelectCallback;

/**
 * One on/off row of the settings screen; its label is the text given in the layout. Turning it
 * on or off calls onSelect or onUnselect.
 */
public class SelectableSetting extends CheckBox {

	public SelectableSetting(Context context) {
		super(context);
	}

	public SelectableSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectableSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(final SelectCallback callback) {
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					callback.onSelect();
				} else {
					callback.onUnselect();
				}
			}
		});
	}
}
