package com.lorsato.events.listener;

/**
 * This interface is used to get the confirm callback from our YesNo dialog. This
 *  dialog gives you the opportunity to ask user for accept or decline options.
 **/
public interface YesNoDialogListener {
	/**
	 * Invoked for the accept option; onClose covers the other outcome.
	 */
	public void onConfirm();
	public void onClose();
}
