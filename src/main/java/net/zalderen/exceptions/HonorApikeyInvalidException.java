/*
 * Message-less checked exception; callers tell this case apart by its type alone.
 */
package net.zalderen.exceptions;

public class HonorApikeyInvalidException extends Exception{

	private static final long serialVersionUID = -6263380529932262393L;

}
