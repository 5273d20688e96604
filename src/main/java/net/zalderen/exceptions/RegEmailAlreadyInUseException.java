/*
 * Bare checked exception; callers catch it by type to handle this case.
 */
package net.zalderen.exceptions;

public class RegEmailAlreadyInUseException extends Exception
{
    private static final long serialVersionUID = 1967381497842197275L;
}
