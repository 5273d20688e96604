/*
 * Bare checked exception that adds nothing to Exception except its distinct type.
 */
package net.zalderen.exceptions;

public class HonorNotLoggedInException extends Exception
{
	private static final long serialVersionUID = 641502825146220129L;
}
