/*
 * Single hook the implementer runs for a back action.
 */
package com.lorsato.events.interfaces;

public interface OnBackPressedListener {
	public void doBack();
}
