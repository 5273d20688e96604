/*
 * Checked exception with no message; callers identify it by type.
 */
package net.zalderen.exceptions;

public class ScanCodeInvalidException extends Exception {

	private static final long serialVersionUID = 7990528375302201933L;

}
