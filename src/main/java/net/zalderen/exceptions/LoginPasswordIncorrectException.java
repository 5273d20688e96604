/*
 * Message-less checked exception; its type alone names the failure case.
 */
package net.zalderen.exceptions;

public class LoginPasswordIncorrectException extends Exception {

	private static final long serialVersionUID = -6177566870958090691L;

}
