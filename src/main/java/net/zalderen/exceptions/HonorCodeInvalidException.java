package net.zalderen.exceptions;

/**
 * Invalid code while trying to honor customer
 *
 */
public class HonorCodeInvalidException extends Exception
{
	private static final long serialVersionUID = -3396408937950837488L;
}
