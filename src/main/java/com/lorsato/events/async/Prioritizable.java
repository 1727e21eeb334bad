package com.lorsato.events.async;

/**
 * Interface for classes that implements priority
 */
public interface Prioritizable {

	/**
	 * Types of priority
	 */
	public enum Priority {
		/**
		 * Declared order fixes ordinal() and compareTo, so reordering changes any ordering by
		 * priority.
		 */
		NOW,
		HIGH,
		NORMAL
	}

	public abstract Priority getPriority();
}
