/*
 * Checked exception with no fields, caught and told apart by type only.
 */
package net.zalderen.exceptions;

public class NotLoggedInException extends Exception{

	private static final long serialVersionUID = -6959797030589803102L;

}
