/*
 * Checked exception with no fields; its class is its only information.
 */
package net.zalderen.exceptions;

public class RegPasswordTooShortException extends Exception
{
	private static final long serialVersionUID = 3282377224803998061L;
}
