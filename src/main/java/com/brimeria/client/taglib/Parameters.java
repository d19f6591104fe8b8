package com.brimeria.client.taglib;

import java.util.Locale;

/**
 * This class provides access to the message.properties resource.
 */
abstract class Parameters {
	/**
	 * Messages are looked up relative to this class; keys are built by joining the given parts
	 * with dots.
	 */
	private static final MessageMap MESSAGES_MAP = new MessageMap(Parameters.class);
	/**
	 * Gets the part of the message.properties resource with the specified name.
	 */
	public static String getName(String category, String nameKey) {
		return MESSAGES_MAP.getMessage(category + "." + nameKey, Locale.US);
	}
	/**
	 * Gets the part of the message.properties resource with the specified value.
	 */
	public static String getValue(String category, String nameKey, String valueKey) {
		// For example getValue("a", "b", "c") reads the key "a.b.value.c". Both lookups always use
		// Locale.US, whatever the request locale.
		return MESSAGES_MAP.getMessage(category + "." + nameKey + ".value." + valueKey, Locale.US);
	}

	// Prevent the creation of instances of this class.
	private Parameters() {
	}
}
