/*
 * Checked exception with no message or state beyond its type.
 */
package net.zalderen.exceptions;

public class RegEmailInvalidException extends Exception
{
	private static final long serialVersionUID = -5638736364786683963L;
}
