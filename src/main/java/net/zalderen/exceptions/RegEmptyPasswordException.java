/*
 * Empty checked exception type with only the default constructor.
 */
package net.zalderen.exceptions;

public class RegEmptyPasswordException extends Exception
{
	private static final long serialVersionUID = 7391504006183620870L;
}
