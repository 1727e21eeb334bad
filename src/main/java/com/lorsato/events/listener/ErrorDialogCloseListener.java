/*
 * Single callback the implementer runs when an error dialog closes.
 */
package com.lorsato.events.listener;

public interface ErrorDialogCloseListener {
	public void onClose();
}
