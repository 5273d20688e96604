/*
 * A plain HashMap of string keys to string values, adding no behavior.
 */
package net.zalderen.util;

import java.util.HashMap;

public class MemoryStringCache extends HashMap<String, String>
{
	private static final long serialVersionUID = 3309606941232282065L;

}
