package com.lorsato.events.view.layout;

import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

/**
 * A fragment that lives in another fragment's child FragmentManager. On detach it drops its own
 * child manager, as DateTimeDialog does, so it can be attached again.
 */
public class NestedFragment extends Fragment {

	/**
	 * Stays null if the support library has no such field; onDetach then skips the reset.
	 */
	private static final Field sChildFragmentManagerField;

	static {
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		sChildFragmentManagerField = f;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (sChildFragmentManagerField != null) {
			try {
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
