package com.brimeria.client.servlets;

/**
 * 
 *         This class is used for encoding name so they can be used in 
 *         Mediasurface. The name must conform to a set of rules in order to be used in Mediasurface.
 *         For example, when you create an index, the name of this index must be converted to a Mediasurface
 *         compliant index name which follow a set of rules (characters that Medisurface look for in a name.
 *         For instance, the presence of a space in the name is not a valid name).
 * 
 */

public class NameEncoder 
{

	/**
	 * Make the encoded name of an index/group/view less abstract by
	 * changing all other characters to underscores.  The characters kept
	 * are letters, digits and hyphens.
	 * 
	 * @param src  The string to be encoded
	 */
	public static String encode (String src) {
		// Null gives an empty string rather than an exception.
		if (src == null)
			return "";
		// TODO:  We might want to make sure that it starts with an underscore or 
		// a letter before returning it.
		char[] buff = src.toCharArray();		
		// Only ASCII letters, digits and hyphens are kept. Everything else, including spaces and
		// non-ASCII letters, becomes "_" and the length is unchanged. For example, "My Index.v2"
		// becomes "My_Index_v2".
		for (int ct=0, num=buff.length; ct < num; ct++) {
			char c = buff[ct];
			//  Allow digits
			if (('0' <= c && c <= '9') || 
				// or hyphens
				'-' == c)
				continue;
			// Also allow words
			if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') )
				continue;
			// Change to an underscore if it's not allowed
			buff[ct] = '_';
		}
		// The result may still start with a digit or a hyphen.
		return (new String(buff));
	}
}
