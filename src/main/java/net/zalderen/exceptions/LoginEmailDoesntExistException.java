/*
 * Checked exception carrying no message, distinguished from the others by type alone.
 */
package net.zalderen.exceptions;

public class LoginEmailDoesntExistException extends Exception {

	private static final long serialVersionUID = -4055268077884258263L;

}
