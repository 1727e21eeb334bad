/*
 * Paired callbacks, one run on select and one on unselect.
 */
package com.lorsato.events.interfaces;

public interface SelectCallback {
	public void onSelect();
	public void onUnselect();
}
