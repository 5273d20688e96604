/*
 * Message-less checked exception, identified to callers only by its class.
 */
package net.zalderen.exceptions;

public class RegEmptyEmailException extends Exception
{
    private static final long serialVersionUID = -3168793035492648317L;
}
