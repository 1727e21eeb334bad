/*
 * Holds one compile-time constant, DEBUG, which is set to true.
 */
package com.lorsato.events.util;

public class HTConfig {
	public static final boolean DEBUG = true;
}
