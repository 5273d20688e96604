/*
 * Empty checked exception type; no message is set by its constructor.
 */
package net.zalderen.exceptions;

public class RegApikeyInvalidException extends Exception {

	private static final long serialVersionUID = -397091501137244953L;

}
