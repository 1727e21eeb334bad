/*
 * Checked exception whose four constructors pass any message and cause straight to Exception.
 */
package com.lorsato.events.async;

public class FailedException extends Exception {
	public FailedException() {
		super();
	}

	public FailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FailedException(String detailMessage) {
		super(detailMessage);
	}

	public FailedException(Throwable throwable) {
		super(throwable);
	}

}
