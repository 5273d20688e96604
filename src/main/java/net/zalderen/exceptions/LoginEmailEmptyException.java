/*
 * Bare checked exception type with no state and no custom constructor.
 */
package net.zalderen.exceptions;

public class LoginEmailEmptyException extends Exception {

	private static final long serialVersionUID = -3547703474795320518L;

}
