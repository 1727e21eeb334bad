package com.lorsato.events.util;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UuidFactory {

	private static UUID uuid = null;

	/**
	 * The UUID is cached for the process after the first call. The same ANDROID_ID always gives
	 * the same name-based UUID. A random one is used only if the utf8 encoding is unsupported.
	 */
	public static UUID getUuid(Context context) {
		if (uuid != null) {
			return uuid;
		} else {
			final String id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Derive the id from the Android ID, falling back on a random one
			try {
				uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				uuid = UUID.randomUUID();
			}
			return uuid;
		}

	}
}
