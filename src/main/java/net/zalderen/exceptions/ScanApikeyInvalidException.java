/*
 * Bare checked exception, told apart from the others by its type.
 */
package net.zalderen.exceptions;

public class ScanApikeyInvalidException extends Exception {

	private static final long serialVersionUID = 6607303206810514541L;

}
