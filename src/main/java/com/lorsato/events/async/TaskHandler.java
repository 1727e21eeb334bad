package com.lorsato.events.async;

import android.os.Handler;
import android.os.Message;

/**
 * Special handler class to reduce boilerplate and beast formatting for callbacks.
 *
 * @param <T>
 *          Type of result to be handled
 */

public class TaskHandler<T> extends Handler {

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so create this on the thread
	 * where the handle methods should run.
	 */
	public TaskHandler() {
		super();
	}

	/**
	 * Send success message
	 * @param oject object to be forwarded
	 */
	public void sendSucessMessage(T oject) {
		// The message's what holds the Status ordinal. Status.from maps 0 and 1 back, so the enum
		// order and those cases must stay in step.
		Message message = obtainMessage(Status.SUCCESS.ordinal(), oject);
		sendMessage(message);
	}

	/**
	 * Send failure message
	 * @param ex
	 */
	public void sendFailureMessage(Exception ex) {
		Message message = obtainMessage(Status.FAILURE.ordinal(), ex);
		sendMessage(message);
	}

	/**
	 * Types of status
	 */
	public enum Status {
		SUCCESS,
		FAILURE;

		/**
		 * @return enum value from integer value
		 */
		public static Status from(int what) {
			Status retVal;
			switch (what) {
				case 0:
					retVal = SUCCESS;
					break;
				case 1:
					retVal = FAILURE;
					break;
				default:
					// Any other what value throws here, inside handleMessage.
					throw new IllegalArgumentException("Unhandled type: " + what);
			}
			return retVal;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		Status status = Status.from(msg.what);
		switch (status) {
			case SUCCESS:
				// Unchecked cast: an object of the wrong type fails only where handleSuccess uses
				// it.
				@SuppressWarnings("unchecked")
				T obj = (T) msg.obj;
				handleSuccess(obj);
				break;
			case FAILURE:
			// Unreachable in practice, since Status.from throws for anything but SUCCESS or
			// FAILURE.
			default:
				// for failures, we always get an Exception type
				Exception exception = (Exception) msg.obj;
				handleFailure(exception);
		}
	}

	/**
	 * Override this to make it do something on success
	 */
	public void handleSuccess(T obj) {
	}

	/**
	 * Override this to make it do something on failure
	 */
	public void handleFailure(Exception exception) {
	}
}
