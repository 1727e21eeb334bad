package com.lorsato.events.listener;

/**
 * This interface is used to get the ok callback from our info dialog.
 **/
public interface InfoDialogListener {
	/**
	 * Called when the button is clicked.
	 **/
	public void onConfirm();
}
